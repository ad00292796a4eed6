/*
 * Receives messages from the paired handheld and routes them by path to the running MainActivity.
 * "/result" and "/result_location" carry "username,status" and finish a pending send, while
 * "/contacts" carries a comma-separated name list that is stored in preferences and then shown.
 * With no activity registered, results are dropped but the contact list is still saved for the
 * next launch.
 */
package com.jalvero;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class DataListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        try {
            String path = messageEvent.getPath();
            // Payload bytes are decoded with the platform default charset.
            String dataString = new String(messageEvent.getData());

            if (path.equals("/result")) {
                // A payload without a comma throws at index 1, and a non-numeric status throws in
                // parseInt; both end in the catch below.
                String username = dataString.split(",")[0];
                int status = Integer.parseInt(dataString.split(",")[1]);

                if (YoApplication.getInstance().getMainActivity() != null) {
                    YoApplication.getInstance().getMainActivity().onYoFinished(username, status, false);
                }
            } else if (path.equals("/contacts")) {
                // The list is saved before the activity is told, so it persists even when no
                // screen is open.
                YoApplication.getInstance().getPreferences().edit().putString("contacts", dataString).apply();

                if (YoApplication.getInstance().getMainActivity() != null) {
                    YoApplication.getInstance().getMainActivity().onContactsSynced(dataString);
                }
            } else if (path.equals("/result_location")) {
                String username = dataString.split(",")[0];
                int status = Integer.parseInt(dataString.split(",")[1]);

                if (YoApplication.getInstance().getMainActivity() != null) {
                    YoApplication.getInstance().getMainActivity().onYoFinished(username, status, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
