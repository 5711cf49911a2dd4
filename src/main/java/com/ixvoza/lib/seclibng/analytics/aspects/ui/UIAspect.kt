/*
 * Turns intercepted Android UI callbacks into analytics events. Each handler reads the widget and
 * its values out of an AspectJ join point's arguments. It builds an Event through createUIEvent,
 * with a type, an element label, a description and a sub-page name, and passes it to sendEvent.
 * Element labels usually take the form "SimpleClassName:resourceEntryName", falling back to the
 * numeric id, then the view tag, then the class name alone. The sub-page name is the intercepted
 * method's declaring class cut at its first "$". The only shared state is dragItemView: onTouch
 * records it on a non-ACTION_UP touch, and the drag-drop path reads it on ACTION_DROP, so a drop
 * is reported only after such a touch has happened. Most handlers catch exceptions and log them
 * under TAGMETRICASPECT instead of letting them reach the intercepted app code.
 */
package com.ixvoza.lib.seclibng.analytics.aspects.ui

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.RingtonePreference
import android.preference.SwitchPreference
import android.view.DragEvent
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CalendarView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton

import com.google.android.material.tabs.TabLayout
import com.ixvoza.lib.seclibng.analytics.aspects.BaseAspect
import com.ixvoza.lib.seclibng.analytics.enums.EventType
import com.ixvoza.lib.seclibng.analytics.models.Event

import java.util.StringTokenizer

import org.aspectj.lang.JoinPoint

/**
 * Calls logException, logVerbose and sendEvent without declaring them; every event built here goes
 * out through sendEvent.
 */
class UIAspect: BaseAspect() {

    /**
     * The view that most recently got a touch other than ACTION_UP in onTouch, used as the dragged
     * item when a drop arrives. Nothing here resets it, so it keeps pointing at the last such view
     * for every later drop.
     */
    private var dragItemView: View? = null

    /**
     * Reports a drop, with the dragged view as the element and the drop target in the description.
     * For example, an ImageView with id "photo" dropped on a LinearLayout with id "bin" gives the
     * element "ImageView:photo" and the description "Dropped on LinearLayout:bin". No event is
     * sent unless onTouch has set dragItemView first.
     */
    private fun addToSecLibForDragDropEvent(view: View, className: String = "NA"){
        var objectRIdName = ""
        var dragItemRIdName = ""

        var ex: Exception? = null

        // Both lookups share one try, so if the target's id has no resource entry, the dragged
        // view's lookup is skipped too and its name stays empty.
        try {
            objectRIdName = view.resources.getResourceEntryName(view.id)
            if(dragItemView != null) {
                dragItemRIdName = dragItemView!!.resources.getResourceEntryName(dragItemView!!.id)
            }
        } catch (e: Exception) {
            ex = e
        }

        if(ex != null)
            logException(TAGMETRICASPECT, "Error in dragItemView:$ex")

        try
        {
            if(dragItemView != null) {
                // An empty resource name leaves the element as the bare class name, with no
                // trailing colon.
                val eventElement = if ("".equals(dragItemRIdName, ignoreCase = true)) {
                    dragItemView!!.javaClass.simpleName
                }else
                    dragItemView!!.javaClass.simpleName + ":" + dragItemRIdName

                // The target name may be empty here, which yields a description ending in a bare
                // colon, such as "Dropped on LinearLayout:".
                val eventDesc = DROPPEDON + view.javaClass.simpleName + ":" + objectRIdName

                createUIEvent(
                    eventType = EventType.UI_CLICKS,
                    eventElement = eventElement,
                    eventDesc = eventDesc,
                    subPageName = className
                ).also { sendEvent(it) }
            }
        }catch (e: Exception)
        {
            logException(TAGMETRICASPECT, "Exception while adding object: " + e.message)
        }
    }
    /**
     * Builds an event for an item moved between positions in a list. The label falls back from the
     * resource name to the numeric id, then to the class name alone. Positions are reported as
     * given, with no +1 shift: source 2 and destination 5 give " Dragged from position 2 - Dropped
     * to position 5", with a leading space. A source of -1 leaves the description as "NA".
     */
    fun addToSecLibForMoveEvent(view: View, source: Int, destination: Int, className: String = "NA")
    {
        var objectRIdName: String
        try
        {
            objectRIdName = view.resources.getResourceEntryName(view.id)
        }
        catch (e: Exception)
        {
            // View.NO_ID maps to an empty name, which the next block turns into the class name
            // alone.
            objectRIdName = if (view.id != View.NO_ID) view.id.toString() else ""
        }
        try
        {
            objectRIdName = if ("".equals(objectRIdName, ignoreCase = true)) {
                view.javaClass.simpleName
            } else
            {
                view.javaClass.simpleName + ":" + objectRIdName
            }

            var eventDesc = "NA"

            if (source != -1)
            {
                eventDesc = " Dragged from position " + source +
                        " - Dropped to position " + destination
            }

            createUIEvent(
                eventType = EventType.UI_CLICKS,
                eventElement = objectRIdName,
                eventDesc = eventDesc,
                subPageName = className
            ).also { sendEvent(it) }
        }
        catch (e: Exception)
        {
            logException(TAGMETRICASPECT, "Exception while adding object: " + e.message)
        }
    }

    /**
     * Only writes a verbose log line; no analytics event is built for lambda clicks.
     */
    fun onClickLambda(joinPoint: JoinPoint) {
        logVerbose("UIAspect", "onClickLambda")
    }

    /**
     * The four key handlers differ only in name; all of them go through keyEvent with the join
     * point's arguments.
     */
    fun logOnKeyLongPress(joinPoint: JoinPoint) {
        keyEvent(joinPoint)
    }

    fun logOnKeyPress(joinPoint: JoinPoint) {
        keyEvent(joinPoint)
    }

    fun logOnKeyShortcut(joinPoint: JoinPoint) {
        keyEvent(joinPoint)
    }

    fun logOnKeyUp(joinPoint: JoinPoint) {
        keyEvent(joinPoint)
    }

    /**
     * Expects exactly three arguments (request code, permission names, grant results); other
     * shapes are ignored. The raw declaring class name is passed on and formatted inside
     * permissionEvent.
     */
    fun onRequestPermissionsResult(joinPoint: JoinPoint) {
        val args = joinPoint.args
        if(args != null && args.size == 3) {
            permissionEvent(args, joinPoint.signature.declaringType.name)
        }
    }

    /**
     * Intercepts OnClick listener methods
     */
    fun onClick(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            // Only a single View argument is handled; any other signature is skipped silently.
            if (args.size == 1 && args.get(0) is View)
            {
                val view: View = args.get(0) as View
                // The declaring class of an anonymous listener, such as "com.app.MainActivity$1",
                // is filed as "com.app.MainActivity".
                saveSecLibUiEvent(view, CLICKEDON, formattedClassName(joinPoint.signature.declaringType.name))
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "onClick() not a valid listener " + e.message)
        }
    }

    /**
     * Same logic as onClick; only the log message differs.
     */
    fun onButtonClick(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            if (args.size == 1 && args.get(0) is View)
            {
                val view: View = args.get(0) as View
                saveSecLibUiEvent(view, CLICKEDON, formattedClassName(joinPoint.signature.declaringType.name))
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "doClick() not a valid listener " + e.message)
        }
    }

    fun onTouch(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            // Needs exactly a View and a MotionEvent, the argument order of
            // View.OnTouchListener.onTouch.
            if (args != null && args.size == 2 && args[0] is View && args[1] is MotionEvent) {
                val view = args[0] as View
                // a finished touch counts as a click, any other touch marks the view being dragged
                if ((args[1] as MotionEvent).action == MotionEvent.ACTION_UP)
                    saveSecLibUiEvent(view, CLICKEDON, formattedClassName(joinPoint.signature.declaringType.name))
                else
                    dragItemView = view
            }
        }catch (e: Exception) {
            logException(TAGMETRICASPECT, "onTouch() not a valid listener " + e.message)
        }
    }

    /**
     * Accepts a null join point and has no try of its own; exceptions are caught inside
     * addToSecLibForDragDropEvent.
     */
    fun onDragDrop(joinPoint: JoinPoint?) {
        if (joinPoint != null && joinPoint.args != null && joinPoint.args.size == 2) {
            val args = joinPoint.args
            if (args[0] is View && args[1] is DragEvent) {
                val view = args[0] as View
                // only the drop itself is reported
                if ((args[1] as DragEvent).action == DragEvent.ACTION_DROP) {
                    addToSecLibForDragDropEvent(view, formattedClassName(joinPoint.signature.declaringType.name))
                }
            }
        }
    }

    /**
     * A long click gets the same "Clicked on" description as a plain click, so the two cannot be
     * told apart in the event.
     */
    fun onLongClick(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            if(args.size==1 && args[0] is View) {
                val view = args[0] as View
                saveSecLibUiEvent(view, CLICKEDON, formattedClassName(joinPoint.signature.declaringType.name))
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "onLongClick() not a valid listener " + e.message)
        }
    }

    fun onClickDialog(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            // There is no size check, so fewer than two arguments throws an index error, which the
            // catch below logs without sending an event.
            if (args != null && args[0] is DialogInterface && args[1] is Int) {
                val alertType = args[1] as Int
                // Only BUTTON_NEGATIVE and BUTTON_POSITIVE are named; every other int is labelled
                // "Neutral".
                val buttonPressed = when (alertType) {
                    DialogInterface.BUTTON_NEGATIVE -> "Negative"
                    DialogInterface.BUTTON_POSITIVE -> "Positive"
                    else -> "Neutral"
                }
                val eventDesc = "Clicked on $buttonPressed button"

                createUIEvent(
                    eventElement = "AlertDialog",
                    eventDesc = eventDesc,
                    subPageName = formattedClassName(joinPoint.signature.declaringType.name),
                    eventType = EventType.UI_CLICKS
                ).also {
                    sendEvent(it)
                }
            }
        }catch (e: Exception) {
            logException(TAGMETRICASPECT, "onClick() not a valid listener " + e.message)
        }
    }

    /**
     * A click carries no new value, so addToSeclib gets null. The class name is passed unformatted
     * here, so it keeps any "$" suffix.
     */
    fun onPreferenceClick(joinPoint: JoinPoint?) {
        if (joinPoint != null)
        {
            val args = joinPoint.args
            if(args != null && args.size==1 && args[0] is Preference) {
                val preference = args[0] as Preference
                addToSeclib(preference, null, joinPoint.signature.declaringType.name)
            }
        }
    }

    /**
     * The new value in args[1] may be null; addToSeclib decides per preference type how it is
     * shown.
     */
    fun onPreferenceChange(joinPoint: JoinPoint?) {
        if (joinPoint != null)
        {
            val args = joinPoint.args
            if (args != null && args.size==2 && args[0] is Preference)
            {
                val preference: Preference = args[0] as Preference
                val value: Any? = args[1]
                addToSeclib(preference, value, joinPoint.signature.declaringType.name)
            }
        }
    }

    fun logMetricsOnTimeSet(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            // The minute is not zero-padded, so hour 9 and minute 5 are reported as "Selected
            // Time(HH:MM) : 9:5".
            if(args[0] is TimePicker)
            {
                val view = args[0] as TimePicker
                // A picker whose id has no resource entry throws here, and no event is sent for
                // it.
                val idRName = view.resources.getResourceEntryName(view.id)

                val eventDesc = "Selected Time(HH:MM) : " + args[1] + ":" + args[2]
                val eventElement = view.javaClass.simpleName + ":" + idRName
                createUIEvent(
                    eventType = EventType.UI_CLICKS,
                    eventElement = eventElement,
                    eventDesc = eventDesc,
                    subPageName = formattedClassName(joinPoint.signature.declaringType.name)
                ).also { sendEvent(it) }
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "onTimeSet Error " + e.message)
        }
    }

    fun logMetricsOnDateSet(joinPoint: JoinPoint) {
        //onDatePicker methods
        try {
            val args = joinPoint.args
            if(args[0] is DatePicker)
            {
                val view: DatePicker = args [0] as DatePicker
                val RIdName: String = view.resources.getResourceEntryName(view.id)

                // The month argument is zero-based, so it is shifted by one: a month of 0 is
                // written as 1. Year and day are written as given, without padding.
                val month = args[2] as Int
                val eventElement: String = view.javaClass.simpleName + ":" + RIdName
                val eventDesc: String = SELECTED + "Date(YYYY-MM-DD) : " + args[1].toString() + "-" + (month + 1) + "-" + args[3].toString()
                createUIEvent(
                    eventType = EventType.UI_CLICKS,
                    eventElement = eventElement,
                    eventDesc = eventDesc,
                    subPageName = formattedClassName(joinPoint.signature.declaringType.name)
                ).also { sendEvent(it) }
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "onDateSet Error " + e.message)
        }
    }

    fun onChildClick(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            if(args[0] is ExpandableListView) {
                val view: ExpandableListView = args[0] as ExpandableListView
                val RIdName = view.resources.getResourceEntryName(view.id)
                // args[2] is the group position and args[3] is the child position, both shifted to
                // one-based. Group 0 and child 2 give "Clicked on Child 3 of Group 1". A
                // non-numeric argument throws NumberFormatException and is logged instead.
                val eventDesc = CLICKEDON + "Child " + (Integer.valueOf(args[3].toString()) + 1) + " of Group " + (Integer.valueOf(args[2].toString()) + 1)
                val eventElement = view.javaClass.simpleName + ":" + RIdName
                createUIEvent(
                    eventType = EventType.UI_CLICKS,
                    eventElement = eventElement,
                    eventDesc = eventDesc,
                    subPageName = formattedClassName(joinPoint.signature.declaringType.name)
                ).also { sendEvent(it) }
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "OnChildClick Exception " + e.message)
        }
    }

    fun onGroupClick(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            if(args[0] is ExpandableListView)  {
                val view: ExpandableListView = args[0] as ExpandableListView
                val RIdName = view.resources.getResourceEntryName(view.id)
                // Group position 0 is reported as "Group 1".
                val eventDesc = CLICKEDON + "Group " + (Integer.valueOf(args[2].toString()) + 1)
                val eventElement = view.javaClass.simpleName + ":" + RIdName
                createUIEvent(
                    eventType = EventType.UI_CLICKS,
                    eventElement = eventElement,
                    eventDesc = eventDesc,
                    subPageName = formattedClassName(joinPoint.signature.declaringType.name)
                ).also { sendEvent(it) }
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "OnGroupClick Exception " + e.message)
        }
    }

    fun onGroupCollapse(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            // The collapsed group's position is the only argument; no view is available, so the
            // element is the fixed string "ExpandableListView".
            if(args[0] is Int) {
                val eventDesc = "Collapsed Group " + (Integer.valueOf(args[0].toString()) + 1)
                createUIEvent(
                    eventType = EventType.UI_CLICKS,
                    eventElement = "ExpandableListView",
                    eventDesc = eventDesc,
                    subPageName = formattedClassName(joinPoint.signature.declaringType.name)
                ).also { sendEvent(it) }
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "onGroupCollapse Exception " + e.message)
        }
    }

    fun onGroupExpand(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            if(args[0] is Int) {
                // Position 2 gives "Expanded Group 3".
                val eventDesc = "Expanded Group " + (Integer.valueOf(args[0].toString()) + 1)
                createUIEvent(
                    eventType = EventType.UI_CLICKS,
                    eventElement = "ExpandableListView",
                    eventDesc = eventDesc,
                    subPageName = formattedClassName(joinPoint.signature.declaringType.name)
                ).also { sendEvent(it) }
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "onGroupExpanded Exception " + e.message)
        }
    }

    fun logMetricsOnRefresh(joinPoint: JoinPoint) {
        // Has no arguments to read, so the event uses a fixed element and description with the
        // UI_SWIPE type.
        createUIEvent(
            eventType = EventType.UI_SWIPE,
            eventDesc = "Swiped page for refresh",
            eventElement = "SwipeRefreshLayout",
            subPageName = formattedClassName(joinPoint.signature.declaringType.name)
        ).also { sendEvent(it) }
    }

    fun logMetricsOnPageSelected(joinPoint: JoinPoint) {
        // args[0] is the zero-based page index: 0 gives "Selected Page 1". The event type is
        // UI_CHANGE, not UI_CLICKS.
        val args = joinPoint.args
        try {
            val eventDesc = "Selected Page " + (Integer.valueOf(args[0].toString()) + 1)
            createUIEvent(
                eventType = EventType.UI_CHANGE,
                eventDesc = eventDesc,
                eventElement = "ViewPager",
                subPageName = formattedClassName(joinPoint.signature.declaringType.name)
            ).also { sendEvent(it) }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "OnPageSelected Error " + e.message)
        }
    }

    fun onSelectedDayChange(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            if (args[0] is CalendarView) {
                val view: CalendarView = args[0] as CalendarView
                val RIdName: String = view.resources.getResourceEntryName(view.id)
                val month = args[2] as Int
                val eventElement: String = view.javaClass.simpleName + ":" + RIdName
                // Uses the same zero-based month shift and date format as logMetricsOnDateSet.
                val eventDesc: String = SELECTED + "Date(YYYY-MM-DD) : " + args[1].toString() + "-" + (month + 1) + "-" + args.get(3).toString()
                createUIEvent(
                    eventType = EventType.UI_CLICKS,
                    eventElement = eventElement,
                    eventDesc = eventDesc,
                    subPageName = formattedClassName(joinPoint.signature.declaringType.name)
                ).also { sendEvent(it) }
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "Exception in onSelectedDayChange" + e.message)
        }
    }

    fun onValueChange(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            if (args[0] is NumberPicker) {
                val view: NumberPicker = args[0] as NumberPicker
                val RIdName: String = view.resources.getResourceEntryName(view.id)
                val eventElement: String = view.javaClass.simpleName + ":" + RIdName
                // args[2] is the new picker value. It is shifted by one and labelled as a
                // position, so a new value of 4 gives "Selected position 5".
                val eventDesc: String = SELECTED + POSITION + (Integer.valueOf(args.get(2).toString()) + 1)
                createUIEvent(
                    eventType = EventType.UI_CLICKS,
                    eventElement = eventElement,
                    eventDesc = eventDesc,
                    subPageName = formattedClassName(joinPoint.signature.declaringType.name)
                ).also { sendEvent(it) }
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "OnValueChange Exception " + e.message)
        }
    }

    fun logMetricsOnStopTrackingTouch(joinPoint: JoinPoint) {
        try
        {
            val args = joinPoint.args
            // For a SeekBar, addToSeclib builds the description from the bar's current progress
            // and max, not from the callback arguments.
            if(args.size==1 && args[0] is View)
            {
                val view: View = args[0] as View
                addToSeclib(view, formattedClassName(joinPoint.signature.declaringType.name))
            }
        } catch (e: Exception)
        {
            logException(TAGMETRICASPECT, "Exception in onStopTrackingTouch " + e.message)
        }
    }

    fun logMetricsOnRatingChanged(joinPoint: JoinPoint) {
        try
        {
            val args = joinPoint.args
            // The rating text comes from addToSeclib's RatingBar branch, which reads view.rating
            // and view.max.
            if(args[0] is View) {
                val view: View = args[0] as View
                addToSeclib(view, formattedClassName(joinPoint.signature.declaringType.name))
            }
        } catch (e: Exception)
        {
            logException(TAGMETRICASPECT, "Exception in onRatingChanged " + e.message)
        }
    }

    fun logMetricsOnItemLongClick(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            if(args[0] is AdapterView<*>)
            {
                val view: AdapterView<*> = args[0] as AdapterView<*>

                // args[2] is the clicked position, shifted to one-based: position 0 gives "Clicked
                // on position 1".
                val eventDesc = CLICKEDON + POSITION + (Integer.valueOf(args.get(2).toString()) + 1)
                val RIdName: String = view.resources.getResourceEntryName(view.id)
                createUIEvent(
                    eventType = EventType.UI_CLICKS,
                    eventElement = view.javaClass.simpleName + ":" + RIdName,
                    eventDesc = eventDesc,
                    subPageName = formattedClassName(joinPoint.signature.declaringType.name)
                ).also { sendEvent(it) }
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "Exception in onItemLongClick " + e.message)
        }
    }

    fun logMetricsOnItemClick(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            if(args[0] is AdapterView<*>)
            {
                // The description is built before the resource lookup; if that lookup throws, the
                // event is dropped and the error is only logged.
                val eventDesc = CLICKEDON + POSITION + (Integer.valueOf(args.get(2).toString()) + 1)

                val view: AdapterView<*> = args[0] as AdapterView<*>
                val RIdName:String = view.resources.getResourceEntryName(view.id)

                val eventElement = view.javaClass.simpleName + ":" + RIdName
                createUIEvent(
                    eventType = EventType.UI_CLICKS,
                    eventElement = eventElement,
                    eventDesc = eventDesc,
                    subPageName = formattedClassName(joinPoint.signature.declaringType.name)
                ).also { sendEvent(it) }
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "Exception in onItemClick " + e.message)
        }
    }

    fun logMetricsOnItemSelected(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            // args[0] is the parent AdapterView. For a Spinner, addToSeclib reads
            // selectedItemPosition, so the position argument itself is not used.
            if(args[0] is View)
                addToSeclib(args[0] as View, formattedClassName(joinPoint.signature.declaringType.name))
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "Exception in onItemSelected " + e.message)
        }
    }

    fun onMenuItemClick(joinPoint: JoinPoint) {
        try
        {
            val args = joinPoint.args
            if(args[0] is MenuItem) {
                val item: MenuItem = args[0] as MenuItem
                val title: String = item.title.toString()
                val eventDesc = CLICKEDON + "Menu " + title
                // The menu title is used in both element and description, since menu items are
                // labelled here by title, not by resource id.
                val eventElement = item.javaClass.simpleName + ":" + title
                createUIEvent(
                    eventType = EventType.UI_CLICKS,
                    eventElement = eventElement,
                    eventDesc = eventDesc,
                    subPageName = formattedClassName(joinPoint.signature.declaringType.name)
                ).also { sendEvent(it) }
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "onMenuItemClick Exception " + e.message)
        }
    }

    fun logMetricsAddOnTabSelectedListener(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            if(args[0] is TabLayout.Tab) {
                val tab: TabLayout.Tab = args[0] as TabLayout.Tab
                // Tab positions are zero-based, so the first tab is reported as "Selected Tab 1".
                val eventDesc = SELECTED + "Tab " + (tab.position + 1)
                val eventElement = tab.javaClass.simpleName
                createUIEvent(
                    eventType = EventType.UI_CLICKS,
                    eventElement = eventElement,
                    eventDesc = eventDesc,
                    subPageName = formattedClassName(joinPoint.signature.declaringType.name)
                ).also { sendEvent(it) }
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "Exception in logMetricsAddOnTabSelectedListener " + e.message)
        }
    }

    fun logMetricsOnRadioButton(joinPoint: JoinPoint) {
        try {
            val args = joinPoint.args
            // With a RadioGroup as args[0], saveSecLibUiEvent takes its LinearLayout branch and
            // the description is "NA". The "Clicked" action, which has no trailing space, is used
            // only by its last branch.
            if(args.size==2 && args[0] is View) {
                val view: View = args[0] as View
                saveSecLibUiEvent(view, "Clicked", formattedClassName(joinPoint.signature.declaringType.name))
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "onCheckedChanged() not a valid listener " + e.message)
        }
    }

    /**
     * Formats the declaring class name before delegating to the array-based overload.
     */
    private fun keyEvent(joinPoint: JoinPoint) {
        keyEvent(joinPoint.args, formattedClassName(joinPoint.signature.declaringType.name))
    }
    /**
     * Expects exactly two arguments, with the KeyEvent second, as in the key callbacks. The key
     * code is turned into its constant name, so the back key is reported as "KEYCODE_BACK". No
     * description is passed, so it defaults to "NA". A wrong argument type throws
     * ClassCastException and is caught below.
     */
    private fun keyEvent(args : Array<Any?>?, className : String) {

        try {
            if(args != null && args.size == 2) {
                val keyEvent : KeyEvent = args[1] as KeyEvent
                val keyName : String? = KeyEvent.keyCodeToString(keyEvent.keyCode)
                createUIEvent(
                    eventElement = keyName!!,
                    subPageName = className,
                    eventType = EventType.UI_CLICKS
                ).also { sendEvent(it) }
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "Exception for key event " + e.message)
        }
    }

    private fun permissionEvent(args: Array<Any?>, className : String)
    {
        try {
            //arg[0] correspond to the request code in integer format
            //arg[1] correspond to permission name in array format
            //arg[2] correspond to grant in grant result in app
            val reqCode = args[0] as Int
            val permission = args[1] as Array<String>
            val grantResults = args[2] as IntArray
            // One event is sent per permission, and only when the request code is non-negative and
            // both arrays are non-empty and of equal length. For example,
            // ["android.permission.CAMERA"] with PERMISSION_DENIED gives "Clicked on Deny button
            // for android.permission.CAMERA".
            if (reqCode >= 0 && !grantResults.isEmpty() && !permission.isEmpty() && grantResults.size == permission.size) {
                for (index in grantResults.indices) {
                    var permissionValue = ""
                    var permissionName = ""
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        permissionValue = "Allow"
                        permissionName = permission[index]
                    } else {
                        permissionValue = "Deny"
                        permissionName = permission[index]
                    }
                    val eventDesc = CLICKEDON + permissionValue + " button for " + permissionName
                        createUIEvent(
                            eventType = EventType.UI_CLICKS,
                            eventElement = "Android Permission Alert",
                            eventDesc = eventDesc,
                            subPageName = formattedClassName(className)
                        ).also { sendEvent(it) }
                }
            }
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "onRequestPermissionsResult Exception" + e)
        }
    }

    /**
     * Keeps the text before the first "$". "com.app.Main$Inner$1" becomes "com.app.Main". Because
     * StringTokenizer skips leading delimiters, "$Foo$1" becomes "Foo". A name with no "$" is
     * returned unchanged.
     */
    private fun formattedClassName(classNameToFormat: String): String {
        var className = classNameToFormat
        if (className.contains("$")) {
            val token = StringTokenizer(className, "$")
            if (token.hasMoreElements())
                className = token.nextToken()
        }
        return className
    }

    /**
     * Labels a preference by class name and key, such as "CheckBoxPreference:notify", or by class
     * name alone when the key is null. The description is chosen by preference type, and the title
     * is then appended.
     */
    private fun addToSeclib(preference: Preference, newValue: Any?, className: String?)
    {
        try
        {
            val preferenceName = preference.javaClass.simpleName + if (preference.key != null) ":" + preference.key else ""
            // The parenthesised chain is evaluated first and the title is appended to its result.
            // A CheckBox or Switch preference with a Boolean true gives "Checked on " plus the
            // title. Any non-Boolean value, including the null from onPreferenceClick, gives "NA"
            // directly followed by the title.
            val eventDesc = (if (preference is CheckBoxPreference || preference is SwitchPreference) {
                if (newValue is Boolean) (if (newValue) CHECKEDON else UNCHECKED) else "NA"
            } else if (preference is ListPreference) {
                // For a ListPreference the raw new value is inserted, which is "null" on the click
                // path, and is followed by " on " and the title.
                CLICKEDON + POSITION + newValue  + " on "
            } else if (preference is RingtonePreference && newValue != null) {
                val uri: Uri = Uri.parse(newValue.toString())
                // A null ringtone fails the non-null Ringtone declaration; the exception is caught
                // below and no event is sent.
                val ringtone: Ringtone = RingtoneManager.getRingtone(preference.getContext(), uri)
                "Clicked on " + ringtone.getTitle(preference.getContext()) + " "
            } else {
                CLICKEDON
            }) + preference.title
            createUIEvent(
                eventElement = preferenceName,
                eventDesc = eventDesc,
                subPageName = className,
                eventType = EventType.UI_CLICKS
            ).also { sendEvent(it) }
        } catch (e: Exception)
        {
            logException(TAGMETRICASPECT, "Exception while adding preference object: " + e.message)
        }

    }

    /**
     * Resolves a label in this order: resource entry name, then numeric id, then view tag, then
     * the class name alone. It then fills the description only for Spinner, SeekBar and RatingBar
     * (or a view implementing MenuItem). Every other view is sent with an empty description, not
     * "NA".
     */
    private fun addToSeclib(view: View, className: String)
    {
        var objectRIdName: String = ""
        var eventDesc: String = ""
        try
        {
            objectRIdName = view.resources.getResourceEntryName(view.id)
        }
        catch (e: Exception)
        {
            logException(TAGMETRICASPECT, "Resource not available")
            objectRIdName = if (view.id != View.NO_ID) view.id.toString() else ""
        }
        // The tag is only consulted when the id gave nothing, that is, when the view has
        // View.NO_ID and no resource entry.
        if(objectRIdName.isEmpty()) {
            if (view.tag != null)
                objectRIdName = view.tag.toString()
        }

        try
        {

            objectRIdName = if ("".equals(objectRIdName, ignoreCase = true)) {
                view.javaClass.simpleName
            } else
            {
                view.javaClass.simpleName + ":" + objectRIdName
            }

            if (view is Spinner)
            {
                // selectedItemPosition is zero-based, so the first item is reported as "Selected
                // item 1".
                eventDesc = "Selected item " + (view.selectedItemPosition + 1)
            }
            else if (view is SeekBar)
            {
                // A progress of 30 out of 100 is reported as "Selected value 30/100".
                eventDesc = "Selected value " + view.progress + "/" + view.max + ""
            }
            else if (view is RatingBar)
            {
                eventDesc = "Selected rating " + view.rating + "/" + view.max + ""
            }
            else if (view is MenuItem)
            {
                eventDesc = "Selected Option Menu"
            }

            createUIEvent(
                eventType = EventType.UI_CLICKS,
                eventElement = objectRIdName,
                eventDesc = eventDesc,
                subPageName = className
            ).also { sendEvent(it) }
        }
        catch (e: Exception) {
            logException(TAGMETRICASPECT, "Exception while addToSeclib " + e.message)
        }

    }

    /**
     * An empty tag name yields the bare class name; otherwise the result is "ClassName:tagName".
     */
    private fun getEventElement(view: View, tagName: String): String {
        return if ("".equals(tagName, ignoreCase = true)) {
            view.javaClass.simpleName
        } else {
            view.javaClass.simpleName + ":" + tagName
        }
    }

    /**
     * Casts straight to CompoundButton; saveSecLibUiEvent only calls this for ToggleButton or
     * Switch. A checked Switch with the text "Wi-Fi" gives "Clicked on Wi-Fi: ON"; with empty text
     * the result is just "ON" or "OFF".
     */
    private fun getEventDesc(view: View): String {
        val eventDesc: String
        val state: String
        val compoundButton: CompoundButton = view as CompoundButton
        if (compoundButton.isChecked) {
            state = COMPOUND_BUTTON_STATE_ON
        } else {
            state = COMPOUND_BUTTON_STATE_OFF
        }
        eventDesc = if (compoundButton.text != null && compoundButton.text.toString().length > 0) "Clicked on " + compoundButton.text + ": " + state else state
        return eventDesc
    }
    /**
     * Uses the same fallback chain as addToSeclib(view): entry name, then numeric id unless
     * View.NO_ID, then tag. The result may still be empty.
     */
    private fun getIDName(view: View): String {
        var IdName: String
        try {
            IdName = view.resources.getResourceEntryName(view.id)
        } catch (e: Exception) {
            logException(TAGMETRICASPECT, "Resource not available " + e.message)
            IdName = if (view.id != View.NO_ID) view.id.toString() else ""
        }
        if (IdName.isEmpty() && view.tag != null)
            IdName = view.tag.toString()
        return IdName
    }

    /**
     * The branch order matters. RadioButton, CheckBox, ToggleButton and Switch all descend from
     * Button, and Button from TextView, so the more specific checks must come first or those
     * widgets would be reported as plain button clicks. A checked CheckBox with the text "Remember
     * me" gives "Checked on Remember me". There is no try here; exceptions reach the caller's
     * catch block.
     */
    private fun saveSecLibUiEvent(view: View,action: String, className: String?) {
        var eventDesc: String? = null
        val idName: String = getIDName(view)
        val eventElement = getEventElement(view, idName)
        eventDesc = if (view is RadioButton || view is CheckBox) {
            (if (view.isChecked) CHECKEDON else UNCHECKED) + view.text
        } else if (view is ToggleButton || view is Switch) {
            getEventDesc(view)
        } else if (view is Button) {
            CLICKEDON + view.text
        } else if (view is TextView) {
            CLICKEDON + view.text
        } else if (view is RelativeLayout || view is LinearLayout || view is FrameLayout) {
            "NA"
        } else if (view is TabLayout.TabView) {
            // A TabView with no tab attached gives "Selected Tab null".
            SELECTED + "Tab " + view.tab?.position?.plus(1)
        } else {
            action + view.javaClass.simpleName
        }

        createUIEvent(
            eventElement = eventElement,
            eventDesc = eventDesc,
            subPageName = className,
            eventType = EventType.UI_CLICKS
        ).also { sendEvent(it) }
    }

    /**
     * Missing element or description values default to "NA", and a null sub-page name is also
     * stored as "NA", so the Event never gets null for these fields.
     */
    private fun createUIEvent(
        eventElement : String = "NA",
        eventDesc : String = "NA",
        subPageName : String? = "NA",
        eventType : EventType
    ) = Event(
        eventType = eventType,
        eventElement = eventElement,
        eventDescription = eventDesc,
        subpageName = subPageName ?: "NA"
    )

    /**
     * The prefixes end in a space so they can be joined directly to the text that follows.
     * TAGMETRICASPECT is the tag passed to every logException call in this class.
     */
    companion object {
        const val POSITION = "position "
        const val SELECTED = "Selected "
        const val CLICKEDON = "Clicked on "
        const val CHECKEDON = "Checked on "
        const val UNCHECKED = "Unchecked on "
        const val DROPPEDON = "Dropped on "
        const val TAGMETRICASPECT = "MetricAspect"
        const val COMPOUND_BUTTON_STATE_ON = "ON"

        const val COMPOUND_BUTTON_STATE_OFF = "OFF"
    }

}
