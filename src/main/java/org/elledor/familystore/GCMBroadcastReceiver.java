/*
 * On any broadcast, gets the cloud messaging instance and reads the message type, then has the
 * shared repository fetch and process pending messages; the payload itself is not used, and
 * failures are logged rather than thrown.
 */
package org.elledor.familystore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.elledor.familystore.models.PDRepo;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(PDApp.context());
        gcm.getMessageType(intent);

        try {
            // Any exception from processing is caught here, so onReceive always returns normally.
            PDRepo.instance().processNewMessages();
        } catch(Exception ex) {
            PDRepo.instance().logException("GCMIntentService.onMessage",ex);
        }
    }
}
