/*
 * Handles cloud-message intents on the IntentService worker thread in the same way as the
 * broadcast receiver. The intent only triggers PDRepo to process new messages, with failures
 * logged, and its extras are logged afterwards.
 */
package org.elledor.familystore;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.elledor.familystore.models.PDRepo;

public class GCMIntentService extends IntentService {

    /**
     * Called when a cloud message has been received.
     *
     * @param intent intent containing the message payload.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        gcm.getMessageType(intent);

        try {
            PDRepo.instance().processNewMessages();
        } catch(Exception ex) {
            PDRepo.instance().logException("GCMIntentService.onMessage",ex);
        }
        PDRepo.instance().log("GCMIntentService.onMessage",intent.getExtras().toString());
    }

    public GCMIntentService() {
        // The sender id becomes the worker thread name, so PDApp.onCreate must have read
        // gcmSenderId before the system builds this service; before that, null is passed.
        super(PDApp.gcmSenderId);
        PDRepo.instance().log("GCMIntentService Constructor","gcmSenderId: "+PDApp.gcmSenderId);
    }

}
