/*
 * Checks that a push makes the app bring the stored donor up to date with the server and clear the
 * device's pending messages. Three entry points are tested: the manifest broadcast receiver,
 * GCMIntentService and application start. setUp registers a donor, officeRenames changes that
 * donor through a back-office call, and pendingMessages reads what is still queued for the stored
 * device. Each test triggers one entry point and then reads PDRepo's donor and the pending list.
 */
package org.elledor.familystore;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.elledor.familystore.models.PDDonor;
import org.elledor.familystore.models.PDRepo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push (c2dm) makes the app fetch its messages, refresh the donor and acknowledge them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppHarness {
    /**
     * Set in setUp by registerChelseaDonor. Its DonorId addresses the back-office update.
     */
    private PDDonor donor;

    @Before
    public void setUp() throws Exception {
        donor = registerChelseaDonor();
    }

    /** The office changes the donor's first name, which queues a message for each of its devices. */
    private void officeRenames(String firstName) throws Exception {
        // The reply must match exactly, with one message queued, or the test fails before any push
        // is sent.
        assertEquals("{\"Success\":true,\"RetVal\":{\"Queued\":1}}", call("POST", "/backoffice/UpdateDonor?donorid=" + donor.DonorId, "FirstName=" + firstName));
    }

    private String pendingMessages() throws Exception {
        return call("GET", "/apiservices/donor/NewMessages?deviceid=" + PDRepo.instance().getDevice().DeviceId, null);
    }

    /**
     * Builds a c2dm RECEIVE action with the app's package as category and message=update. A new
     * Intent is built on each call, so the query and the delivery do not share one object.
     */
    private static Intent push() {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("org.elledor.familystore").putExtra("message", "update");
    }

    @Test
    public void broadcastRefreshesTheDonorAndAcknowledgesItsMessages() throws Exception {
        officeRenames("Anna");
        // as the system does for a receiver in the manifest: find it for the push and hand it the push
        Application app = RuntimeEnvironment.getApplication();
        // Exactly one receiver must match the push. It is instantiated from the class name in its
        // manifest entry.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(push(), 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, push());

        assertEquals("Anna", PDRepo.instance().getDonor().FirstName);
        // An empty RetVal list shows that the message was acknowledged after the refresh.
        assertEquals("{\"Success\":true,\"RetVal\":[]}", pendingMessages());
    }

    @Test
    public void intentServiceRefreshesTheDonorAndAcknowledgesItsMessages() throws Exception {
        officeRenames("Annie");
        // The service goes through create, but onHandleIntent is called directly, so its work
        // finishes before the assertions.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, push()).create().get();
        service.onHandleIntent(push());

        assertEquals("Annie", PDRepo.instance().getDonor().FirstName);
        assertEquals("{\"Success\":true,\"RetVal\":[]}", pendingMessages());
    }

    @Test
    public void appStartRefreshesTheStoredDonor() throws Exception {
        // Here the office reply is not checked and no push is sent. onCreate is run again, and the
        // refresh is awaited with a wait instead of being asserted at once.
        call("POST", "/backoffice/UpdateDonor?donorid=" + donor.DonorId, "LastName=Office");
        ((PDApp) RuntimeEnvironment.getApplication()).onCreate();

        waitUntil("refreshed donor", () -> "Office".equals(PDRepo.instance().getDonor().LastName));
    }
}
