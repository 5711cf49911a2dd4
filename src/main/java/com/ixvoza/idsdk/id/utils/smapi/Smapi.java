package com.ixvoza.idsdk.id.utils.smapi;

import android.app.Application;
import android.content.Context;

import com.ixvoza.idsdk.id.utils.Utility;

import java.util.HashMap;
import java.util.Map;

public class Smapi
{
    private static final String TAG = "IDSDKSmapi";

    public static void setupSmapi(final Context context)
    {
    }

    public static void setSmapiStatus(final boolean enabled)
    {
    }

    /**
     * Making constructor private to disallow instatiation of this class
     */
    private Smapi()
    {

    }


    /**
     * Formats an event from the given arguments.
     *
     * @param args List of key-values pairs of super properties.
     */
    public static void logEvent(String... args)
    {
        // An empty call throws here rather than reaching the switch, since at least the event name
        // is required.
        if (args.length < 1)
        {
            throw new IllegalArgumentException("logEvent() needs at least the name of the event");
        }
        String operation = SmapiConstants.PARAM_NOT_AVAILABLE;
        String aspect;
        String flow;
        String event;
        Map<Object, Object> params = new HashMap<>();

        // The cases fall through on purpose, so four args set operation, aspect, flow and event.
        // Five or more args go straight to default: only event is set, and operation keeps
        // PARAM_NOT_AVAILABLE.
        switch (args.length)
        {
            case 4:
                operation = args[3];
            case 3:
                aspect = args[2];
            case 2:
                flow = args[1];
            default:
                event = args[0];
        }
        // Only calls with more than four args get the pairs, version and time. With 7 args, length
        // becomes 6, so only args[4] maps to args[5] and args[6] is dropped.
        if (args.length > 4)
        {
            //if length is not an even number,ignore the last value
            int length = args.length % 2 == 0 ? args.length : args.length - 1;
            //i is the index from where 5th entry is present in the array i.e super properties
            for (int i = 4; i < length; i += 2)
            {
                //i+1 as the subsequent index in the array is its value
                params.put(args[i], args[i + 1]);
            }
            params.put("idsdk-version", "1.0.50");
            params.put("time", Utility.INSTANCE.getHumanReadableDate(System.currentTimeMillis()));
        }
    }

    public static void init(Application mContext, boolean canLogData, boolean useStaging)
    {

    }
}
