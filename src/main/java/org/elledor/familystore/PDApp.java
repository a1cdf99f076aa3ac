/*
 * Application entry point that stores itself in a static field so other code can reach a Context.
 * On create it saves the app version code once, reads the messaging sender id from resources, and
 * starts three background tasks that call into PDRepo. The first fills in and saves the device
 * record, the second processes pending messages, and the third refreshes the donor. Each task logs
 * and drops its own exceptions, so one failing step does not stop the others. context() and
 * instance() depend on onCreate having run.
 */
package org.elledor.familystore;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import org.elledor.familystore.models.PDDevice;
import org.elledor.familystore.models.PDRepo;
import org.elledor.familystore.utils.PDHttp;
import org.elledor.familystore.utils.PDLocal;

public class PDApp extends Application {

    public static int APP_MODE_REGISTERED = 0;
    public static int APP_MODE_NOT_REGISTERED = 1;
    public static String PROPERTY_APP_VERSION = "lastAppId";
    /**
     * Preference key whose stored value initDevice copies into the device's NotificationId.
     */
    public static String PROPERTY_GCM_REG_ID = "GcmRegistrationId";

    /**
     * Read from resources in onCreate and null until then; GCMIntentService passes it to its
     * superclass.
     */
    public static String gcmSenderId = null;

    /**
     * Set in onCreate; context() dereferences it, so calling context() earlier throws a
     * NullPointerException.
     */
    private static PDApp instance;

    @Override
    public void onCreate() {
        PDRepo.instance().log("PDApplication.onCreate", "data");
        instance = this;
        // An empty stored string counts as missing, so the version code is written only on the
        // first run and that value is kept across later upgrades.
        if (PDLocal.getString(PROPERTY_APP_VERSION).equals(""))
            PDLocal.putString(PROPERTY_APP_VERSION,String.valueOf(getAppVersion()));

        // Must come before anything that reads gcmSenderId, such as construction of
        // GCMIntentService.
        gcmSenderId = getString(R.string.pd_gcm_senderid);
        initDevice();
        getNewMessages();
        refreshDonor();
    }

    /*
    // ensures a device entity record is created for the model
     */
    protected void initDevice() {
        // This outer catch covers only creating and starting the task; errors inside
        // doInBackground are handled by the inner catch.
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    try {
                        PDDevice device = PDRepo.instance().getDevice();
                        device.DeviceName = android.os.Build.HOST;
                        device.OsVersion = android.os.Build.VERSION.RELEASE;
                        // Looks up a fixed package name; if it does not match,
                        // NameNotFoundException reaches the catch below and the device record is
                        // not saved.
                        device.SoftwareVersion = PDApp.context().getPackageManager().getPackageInfo("org.elledor.familystore",0).versionName;
                        // Copies whatever registration id is stored under PROPERTY_GCM_REG_ID at
                        // the moment the task runs.
                        device.NotificationId = PDLocal.getString(PROPERTY_GCM_REG_ID);
                        device.save();
                    } catch(Exception ex) {
                        PDRepo.instance().logException("PDApp.initDevice", ex);
                    }
                    return null;
                }
            }.execute();
        } catch(Exception e) {
            PDHttp.instance().logException(e);
        }
    }

    public static Context context() {
        return instance.getApplicationContext();
    }

    public static PDApp instance() {
        return instance;
    }

    protected void getNewMessages() {
        PDRepo.instance().log("PDApp.getNewMessages", "");
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    try {
                        PDRepo.instance().processNewMessages();
                    } catch(Exception ex) {
                        PDRepo.instance().logException("PDApp.getNewMessages", ex);
                    }
                    return null;
                }
            }.execute();
        } catch(Exception e) {
            PDRepo.instance().log("PDApp.getNewMessages Error", e.getMessage());
        }
    }

    protected void refreshDonor() {
        PDRepo.instance().log("PDApp.refreshDonor", "");
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    try {
                        PDRepo.instance().refreshDonor();
                    } catch(Exception ex) {
                        PDRepo.instance().logException("PDApp.refreshDonor", ex);
                    }
                    return null;
                }
            }.execute();
        } catch(Exception e) {
            PDRepo.instance().log("PDApp.refreshDonor Error", e.getMessage());
        }
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion() {
        // Asks for this app's own package, so the lookup is expected to succeed; a failure is
        // rethrown unchecked, and onCreate does not catch it.
        try {
            PackageInfo packageInfo = getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
