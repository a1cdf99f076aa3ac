package org.elledor.familystore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import donationservice.DonationServer;
import org.elledor.familystore.controllers.ActivityDropoff;
import org.elledor.familystore.controllers.ActivityMain;
import org.elledor.familystore.models.PDApi;
import org.elledor.familystore.models.PDAppSettings;
import org.elledor.familystore.models.PDRepo;
import org.elledor.familystore.models.PDDonor;
import org.elledor.familystore.utils.PDCoordinates;
import org.elledor.familystore.utils.PDHttp;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared set-up for the tests: the donation service stand-in on this machine, fresh app singletons, waits. */
public abstract class AppHarness {
    /** Coordinates near the Chelsea store of the stand-in's data, and its zip. */
    public static final double CHELSEA_LAT = 40.7435, CHELSEA_LON = -73.9943;

    /** The stand-in service on the port pd_dev_domain names, started once for all the tests. */
    public static DonationServer server = null;

    @BeforeClass
    public static void startServer() {
        try {
            if (server == null) server = DonationServer.start(DonationServer.DEFAULT_PORT, new File("stubs/donationservice/data"));
        } catch (BindException e) {
            throw new AssertionError("port " + DonationServer.DEFAULT_PORT + " is taken: stop the stand-in service before the tests", e);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Clears the app's singletons, which would otherwise outlive the application of an earlier test. */
    @Before
    public void resetApp() throws Exception {
        for (Class<?> type : new Class<?>[]{PDHttp.class, PDApi.class, PDCoordinates.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ShadowAddressBook.place("200 W 24th St", CHELSEA_LAT, CHELSEA_LON, "New York");
        ShadowAddressBook.place("1301 2nd Ave", 47.6076, -122.3370, "Washington");
        ActivityDropoff.currLocation = null;
        ActivityMain.tabToSet = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.CAMERA);
    }

    /** The main screen of a user who has seen the welcome screen already. */
    public static ActivityMain startMain() {
        PDRepo.instance().getAppSettings().setAppLaunchMode(PDAppSettings.APPLAUNCH_NORMAL).save();
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    /** Runs the main looper until the condition holds; background tasks and the server run meanwhile. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until an alert dialog with this title shows and returns it. */
    public static AlertDialog alert(String title) {
        AlertDialog[] found = new AlertDialog[1];
        waitUntil("alert " + title, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                    found[0] = (AlertDialog) dialog;
            return found[0] != null;
        });
        return found[0];
    }

    /** Presses a dialog's button; the dialog hands the click on through the main looper. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Clicks the view under root that shows this text, as the user would. */
    public static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) fail("no view shows " + text);
        found.get(0).performClick();
    }

    /** Gives the device a network location fix, as the phone would once a request is made. */
    public static void giveLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /** Calls the stand-in service as a browser or the office would. */
    public static String call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A donor registered through the app's own save (local store, server, device). */
    public static PDDonor registerDonor(String address, String city, String state, String zip, double latitude, double longitude) throws Exception {
        PDDonor donor = new PDDonor();
        donor.FirstName = "Ann";
        donor.LastName = "Donor";
        donor.AddressLine1 = address;
        donor.City = city;
        donor.State = state;
        donor.Zip = zip;
        donor.HomePhone = "2125550199";
        donor.Email = "ann@mail.example";
        donor.Latitude = latitude;
        donor.Longitude = longitude;
        donor.save();
        return donor;
    }

    public static PDDonor registerChelseaDonor() throws Exception {
        return registerDonor("200 W 24th St", "New York", "NY", "10011", CHELSEA_LAT, CHELSEA_LON);
    }
}
