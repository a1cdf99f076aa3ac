/*
 * Exercises the profile tab's form end to end: reading a stored donor into the fields, refusing
 * incomplete input, saving through the server, registering the device, geocoding the address and
 * showing it on a map. openProfile sets the main and form fields that type and fill use, so it
 * must run before either one. Results are read from alerts, from the latest toast and from
 * PDRepo's donor and device after a save. Network loss and denied location permission are
 * simulated through Robolectric shadows, and one test flips a private PDHttp field by reflection
 * to check how the production URL is built.
 */
package org.elledor.familystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.lang.reflect.Field;

import org.elledor.familystore.controllers.ActivityMain;
import org.elledor.familystore.controllers.ActivityProfileMap;
import org.elledor.familystore.models.PDDevice;
import org.elledor.familystore.models.PDDonor;
import org.elledor.familystore.models.PDRepo;
import org.elledor.familystore.utils.PDHttp;
import org.elledor.familystore.utils.PDLocal;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The profile form: show, validate, geocode, save on the server, register the device, map. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppHarness {
    /**
     * Both fields are reassigned on every openProfile call, so a test that reopens the tab works
     * with the new fragment's view.
     */
    private ActivityMain main;
    private View form;

    private void openProfile() {
        main = startMain();
        main.setTab("profile");
        form = main.getSupportFragmentManager().findFragmentByTag("profile").getView();
    }

    /**
     * Sets the text of the EditText with the given id in the current form. An id that is not an
     * EditText fails on the cast.
     */
    private void type(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Fills the name, address, city, state, zip, phone and email fields. The state is chosen by
     * its position in the pd_states array, so an abbreviation missing from that array gives index
     * -1.
     */
    private void fill(String address, String city, String state, String zip) {
        type(R.id.textFirstName, "Ann");
        type(R.id.textLastName, "Donor");
        type(R.id.profileAddress1, address);
        type(R.id.textCity, city);
        Spinner states = form.findViewById(R.id.spinnerState);
        states.setSelection(java.util.Arrays.asList(main.getResources().getStringArray(R.array.pd_states)).indexOf(state));
        type(R.id.textZip, zip);
        type(R.id.textPrimaryPhone, "2125550199");
        type(R.id.textEmail, "ann@mail.example");
    }

    /**
     * Polls until the newest toast reads exactly the given text. An earlier toast with the same
     * text would satisfy the wait at once, which is why the state test resets toasts before its
     * second save.
     */
    private void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void formShowsTheStoredDonorAndPreselectsItsState() throws Exception {
        PDDonor donor = new PDDonor();
        donor.FirstName = "Tex";
        donor.City = "Dallas";
        donor.State = "TX";
        // The test expects this stored privacy value to show with courtesy calls ticked and
        // service reminders clear.
        donor.PrivacySettings = 2;
        donor.saveLocal();
        openProfile();

        assertEquals("Tex", ((EditText) form.findViewById(R.id.textFirstName)).getText().toString());
        assertEquals("Dallas", ((EditText) form.findViewById(R.id.textCity)).getText().toString());
        assertEquals("TX", ((Spinner) form.findViewById(R.id.spinnerState)).getSelectedItem());
        assertTrue(((CheckBox) form.findViewById(R.id.checkBoxCourtesyCalls)).isChecked());
        assertFalse(((CheckBox) form.findViewById(R.id.checkBoxServiceReminders)).isChecked());
    }

    @Test
    public void missingRequiredFieldShowsNotCompletedAndSavesNothing() {
        openProfile();
        fill("200 W 24th St", "New York", "NY", "10011");
        // An email of a single space counts as missing, so the form is refused and nothing is
        // stored under the donor key.
        type(R.id.textEmail, " ");
        form.findViewById(R.id.buttonSubmit).performClick();

        alert("Profile Not Completed");
        assertEquals("", PDLocal.getString("donor"));
    }

    @Test
    public void submitSavesTheDonorOnTheServerAndRegistersTheDevice() {
        openProfile();
        fill("200 W 24th St", "New York", "NY", "10011");
        // The courtesy calls button is pressed twice, so its box ends clear and only reminders and
        // emails are on at submit.
        form.findViewById(R.id.buttonServiceReminders).performClick();
        form.findViewById(R.id.buttonCourtestEmails).performClick();
        form.findViewById(R.id.buttonCourtesyCalls).performClick();
        form.findViewById(R.id.buttonCourtesyCalls).performClick();
        assertTrue(((CheckBox) form.findViewById(R.id.checkBoxCourtesyEmails)).isChecked());
        assertFalse(((CheckBox) form.findViewById(R.id.checkBoxCourtesyCalls)).isChecked());
        form.findViewById(R.id.buttonSubmit).performClick();

        waitForToast("Profile Saved!");
        // After the save, the donor has server-assigned ids, a territory, the service-area flag
        // and the geocoded Chelsea latitude. The device is linked to the same donor guid.
        PDDonor donor = PDRepo.instance().getDonor();
        assertTrue(donor.isRegistered());
        assertTrue(donor.DonorId > 0);
        assertEquals(101, donor.ArcId);
        assertEquals(1, donor.TerritoryId);
        assertTrue(donor.isInServeArea());
        assertEquals(5, donor.PrivacySettings);
        assertEquals(CHELSEA_LAT, donor.Latitude, 1e-9);
        PDDevice device = PDRepo.instance().getDevice();
        assertEquals(donor.DonorGuid, device.DonorGuid);
        assertFalse(device.DeviceId == null || device.DeviceId.isEmpty());
        // The stored server URL has no scheme, only host, port and path.
        assertEquals("localhost:8089/apiservices/donor", PDRepo.instance().getAppSettings().serverUrl);
    }

    @Test
    public void addressFarFromEveryStoreIsSavedButNotInServiceArea() {
        openProfile();
        // A Seattle address is still saved and registered. It falls in territory 4, outside the
        // service area, and its no-service message is HTML.
        fill("1301 2nd Ave", "Seattle", "WA", "98101");
        form.findViewById(R.id.buttonSubmit).performClick();

        alert("Not in Service Area");
        PDDonor donor = PDRepo.instance().getDonor();
        assertTrue(donor.isRegistered());
        assertEquals(4, donor.TerritoryId);
        assertFalse(donor.isInServeArea());
        assertTrue(donor.NoServiceMessage.contains("<html>"));
    }

    @Test
    public void withoutNetworkTheSaveShowsTheNoConnectionAlertAndALaterSaveSucceeds() {
        openProfile();
        fill("200 W 24th St", "New York", "NY", "10011");
        // The connected network info is kept so it can be restored for a second submit of the same
        // form. The failed first save leaves the donor unregistered.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        form.findViewById(R.id.buttonSubmit).performClick();

        alert("Error Saving Profile");
        assertFalse(PDRepo.instance().getDonor().isRegistered());

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        form.findViewById(R.id.buttonSubmit).performClick();
        waitForToast("Profile Saved!");
        assertTrue(PDRepo.instance().getDonor().isRegistered());
    }

    @Test
    public void theStoredStateIsKeptWithoutLocationAccessAndWithSpacesAroundIt() throws Exception {
        // The first save runs with fine location denied, and the stored state NY must be kept.
        // Then the stored state is padded with spaces and permission is granted, and the saved
        // state comes back trimmed to TX.
        registerChelseaDonor();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openProfile();
        form.findViewById(R.id.buttonSubmit).performClick();
        waitForToast("Profile Saved!");
        assertEquals("NY", PDRepo.instance().getDonor().State);

        PDDonor donor = PDRepo.instance().getDonor();
        donor.State = " TX ";
        donor.saveLocal();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clears the first save's Profile Saved! toast, so the next wait can only succeed on the
        // second save.
        ShadowToast.reset();
        openProfile();
        form.findViewById(R.id.buttonSubmit).performClick();
        waitForToast("Profile Saved!");
        assertEquals("TX", PDRepo.instance().getDonor().State);
    }

    @Test
    public void aProductionBuildFindsTheServerOfTheZipServicesNumericTerritory() throws Exception {
        // Sets the private is_in_development flag to false by reflection and rebuilds the API
        // path. It then reads the private dssApiUrl to check that it is built on the
        // pd_prod_domain string resource.
        registerChelseaDonor();
        PDHttp http = PDHttp.instance();
        Field development = PDHttp.class.getDeclaredField("is_in_development");
        development.setAccessible(true);
        development.set(http, false);
        http.forceApiPathBuild();

        Field apiUrl = PDHttp.class.getDeclaredField("dssApiUrl");
        apiUrl.setAccessible(true);
        assertEquals("http://" + RuntimeEnvironment.getApplication().getString(R.string.pd_prod_domain) + "/apiservices/donor", apiUrl.get(http));
    }

    @Test
    public void viewMapShowsMyAddressAtTheGeocodedPlace() {
        openProfile();
        fill("200 W 24th St", "New York", "NY", "10011");
        // View Map geocodes the typed address and starts the map screen when the address is found.
        // peek waits for that start without taking it off the queue.
        form.findViewById(R.id.buttonViewMap).performClick();

        waitUntil("profile map", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityProfileMap mapScreen = Robolectric.buildActivity(ActivityProfileMap.class, intent).setup().get();
        // Idling the main looper runs the tasks queued on it, so the marker and camera are in
        // place before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ((SupportMapFragment) mapScreen.getSupportFragmentManager().findFragmentById(R.id.profileMap)).map;
        assertEquals(1, map.markers.size());
        assertEquals("My Address", map.markers.get(0).getTitle());
        assertEquals(CHELSEA_LAT, map.markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(CHELSEA_LON, map.cameraTarget.longitude, 1e-9);
    }

    @Test
    public void viewMapRejectsShortAndUnknownAddresses() {
        openProfile();
        // The address 1 A is refused as Incomplete Address. 9 Nowhere Lane passes that check but
        // ends in a Geocode Error, and neither press starts an activity.
        fill("1 A", "New York", "NY", "10011");
        form.findViewById(R.id.buttonViewMap).performClick();
        alert("Incomplete Address");

        fill("9 Nowhere Lane", "New York", "NY", "10011");
        form.findViewById(R.id.buttonViewMap).performClick();
        alert("Geocode Error");
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
