/*
 * Takes the IDSDKEvents object stored as a serializable extra under the IDSDK_EVENT key, logs it
 * as JSON and hands it to the listener given to setListener. Intents without that extra are
 * ignored, events arriving before a listener is set are only logged, and any exception, such as a
 * failed cast when the extra has another type, becomes a warning log instead of escaping
 * onReceive.
 */
package com.ixvoza.core.digiopcocz.react.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.ixvoza.idsdk.id.analytics.IDSDKEvents;

public class IDSdkEventsReceiver extends BroadcastReceiver {
    public interface IdSdkEventListener {
        void onIdSdkEventReceived(IDSDKEvents idsdkEvent);
    }

    IdSdkEventListener listener = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent != null) {
                IDSDKEvents event = (IDSDKEvents) intent.getSerializableExtra(IDSDKEvents.Companion.getIDSDK_EVENT());

                if (event != null) {
                    Log.d("IDSdkEventsReceiver", "IDSDKEvent: " + new Gson().toJson(event));
                    if (listener != null) {
                        listener.onIdSdkEventReceived(event);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("IDSdkEventsReceiver", "Exception in onReceive: " + e.getMessage());
        }
    }

    public void setListener(IdSdkEventListener listener) {
        this.listener = listener;
    }
}
