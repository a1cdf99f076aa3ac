/*
 * Tests the drop-off ticket screen end to end against the local donation server. A store can be
 * chosen in four ways: a phone fix within 300 m of a store, a locationId extra, a marker's info
 * window on the map screen, or a QR code fed to the scanner as a synthetic camera frame. Item
 * tiles build rows whose counts stay in step with the tiles' badges. That's Everything saves the
 * ticket only when both a store and items are set. Screens are built by Robolectric from the
 * intent the previous one started, and results come back through receiveResult.
 */
package org.elledor.familystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.elledor.familystore.controllers.ActivityDropoff;
import org.elledor.familystore.controllers.ActivityMain;
import org.elledor.familystore.controllers.ActivitySelectDropoffMap;
import org.elledor.familystore.models.PDApi;
import org.elledor.familystore.models.PDDonation;
import org.elledor.familystore.utils.barcodescanner.BarcodeCaptureActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The drop-off ticket: its store by GPS, id, map or QR code, its items, and saving it. */
@RunWith(RobolectricTestRunner.class)
public class DropoffTest extends AppHarness {
    /** Within 50 km of the New York stores, but not within 300 m of any. */
    private static final double MIDTOWN_LAT = 40.7580, MIDTOWN_LON = -73.9855;

    @Before
    public void setUp() throws Exception {
        registerChelseaDonor();
    }

    /** Opens the drop-off screen from Home, as the donor does, and gives the phone's location. */
    private ActivityDropoff openFromHome(double latitude, double longitude) {
        // startMain marks the welcome screen as seen, so Home opens directly.
        ActivityMain main = startMain();
        main.findViewById(R.id.buttonDropoff).performClick();
        ActivityDropoff dropoff = Robolectric.buildActivity(ActivityDropoff.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The fix is given after setup, so the screen's location request is already registered
        // when it arrives.
        giveLocation(latitude, longitude);
        return dropoff;
    }

    private static String label(ActivityDropoff dropoff) {
        return ((TextView) dropoff.findViewById(R.id.textDropoffLocation)).getText().toString();
    }

    private static void waitForLabel(ActivityDropoff dropoff, String text) {
        // Polls because the store lookup finishes in the background.
        waitUntil("location " + text, () -> text.equals(label(dropoff)));
    }

    @Test
    public void fromHomeTheStoreWithin300mIsTheDropoffLocation() {
        // The Chelsea coordinates lie within 300 m of the store whose label is checked, its
        // address and zip.
        waitForLabel(openFromHome(CHELSEA_LAT, CHELSEA_LON), "120 W 23rd St, 10011");
    }

    @Test
    public void withNoStoreNearTheScreenOffersMapAndScanAndRefreshDetectsAgain() {
        ActivityDropoff dropoff = openFromHome(MIDTOWN_LAT, MIDTOWN_LON);
        // Midtown lies within 50 km of the stores but within 300 m of none, so detection reports
        // no location.
        AlertDialog dialog = alert("Location Not Found!");
        assertEquals("Go to Map", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Scan", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.dismiss();

        // Refresh restarts detection, and the new fix near Chelsea then finds the store.
        click(dropoff.getWindow().getDecorView(), "Refresh");
        giveLocation(CHELSEA_LAT, CHELSEA_LON);
        waitForLabel(dropoff, "120 W 23rd St, 10011");
    }

    @Test
    public void withNoFixTheDetectionGivesUpAndOffersMapAndScan() {
        ActivityMain main = startMain();
        main.findViewById(R.id.buttonDropoff).performClick();
        // No fix is given here, so detection gives up and shows the same alert.
        Robolectric.buildActivity(ActivityDropoff.class, shadowOf(main).getNextStartedActivity()).setup();
        alert("Location Not Found!");
    }

    @Test
    public void fromAStoreDetailItLooksTheStoreUpByItsId() {
        // No fix is given, so the label can come only from looking up the id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDropoff.class).putExtra("locationId", "2001");
        waitForLabel(Robolectric.buildActivity(ActivityDropoff.class, intent).setup().get(), "2500 McKinney Ave, 75201");
    }

    @Test
    public void goToMapReturnsTheStoreWhoseInfoWindowWasClicked() {
        ActivityDropoff dropoff = openFromHome(MIDTOWN_LAT, MIDTOWN_LON);
        // Go to Map starts the map screen for a result.
        press(alert("Location Not Found!"), AlertDialog.BUTTON_POSITIVE);
        Intent request = shadowOf(dropoff).getNextStartedActivity();
        ActivitySelectDropoffMap mapScreen = Robolectric.buildActivity(ActivitySelectDropoffMap.class, request).setup().get();
        // The map exposes its markers and info-window listener as fields, so the test can click a
        // marker directly.
        GoogleMap map = ((SupportMapFragment) mapScreen.getSupportFragmentManager().findFragmentById(R.id.profileMap)).map;
        giveLocation(MIDTOWN_LAT, MIDTOWN_LON);
        // Markers appear after the map screen gets a fix; two stores are expected near Midtown.
        waitUntil("markers", () -> map.markers.size() == 2);
        assertEquals("Brooklyn Heights Family Store", map.markers.get(1).getTitle());

        // Clicking the info window picks that store and finishes the map screen with it as the
        // result.
        map.onInfoWindowClickListener.onInfoWindowClick(map.markers.get(1));
        ShadowActivity result = shadowOf(mapScreen);
        assertTrue(mapScreen.isFinishing());
        // Hands the map screen's result to the drop-off screen, as Android does on return.
        shadowOf(dropoff).receiveResult(request, result.getResultCode(), result.getResultIntent());
        // No wait is needed here: the label is set as soon as the result is received.
        assertEquals("75 Court St, 11201", label(dropoff));
    }

    /** Scans the code the camera sees: a QR code of this text, fed as an NV21 preview frame. */
    private Intent scan(ActivityDropoff dropoff, String text) throws Exception {
        // The scan icon starts BarcodeCaptureActivity for a result.
        dropoff.findViewById(R.id.imageDropoffScanQrCode).performClick();
        Intent request = shadowOf(dropoff).getNextStartedActivity();
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, request).setup().get();
        // The scanner keeps its camera private; reflection reaches it to read the preview size and
        // to drive its callback.
        Field field = BarcodeCaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Encodes the text as a QR matrix the size of the whole preview, so each pixel maps to one
        // luminance byte.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds width*height luminance bytes plus half that again for chroma: a 640 x 480
        // preview gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma; the loop below overwrites the first width*height bytes with
        // luminance.
        java.util.Arrays.fill(frame, (byte) 128);
        // Dark modules become 16 and light ones 235, the video-range black and white, written row
        // by row at offset y*width+x.
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 16 : 235);
        // Delivers the frame to the scanner's onPreviewFrame, which decodes it synchronously.
        shadowOf(camera).invokePreviewCallback(frame);

        // A successful decode finishes the scanner at once.
        assertTrue(scanner.isFinishing());
        shadowOf(dropoff).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return request;
    }

    @Test
    public void scanningAStoreCodeMakesThatStoreTheLocation() throws Exception {
        ActivityDropoff dropoff = openFromHome(MIDTOWN_LAT, MIDTOWN_LON);
        alert("Location Not Found!").dismiss();
        // The code's URL ends in a store number, which the screen looks up as the location.
        scan(dropoff, "https://donations.example/locations/1002");
        waitForLabel(dropoff, "75 Court St, 11201");
    }

    @Test
    public void scanningACodeWithoutANumberOrBackingOutFindsNoLocation() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDropoff.class).putExtra("locationId", "1001");
        ActivityDropoff dropoff = Robolectric.buildActivity(ActivityDropoff.class, intent).setup().get();
        waitForLabel(dropoff, "120 W 23rd St, 10011");
        // A URL without a number yields no store, so the screen shows an alert.
        scan(dropoff, "https://donations.example/about");
        alert("No Location Found");

        dropoff.findViewById(R.id.imageDropoffScanQrCode).performClick();
        Intent request = shadowOf(dropoff).getNextStartedActivity();
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, request).setup().get();
        // Backing out leaves the scanner's result with no data; the screen then shows a toast and
        // keeps its earlier store.
        scanner.onBackPressed();
        shadowOf(dropoff).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("No barcode captured", ShadowToast.getTextOfLatestToast());
        // The store found before the failed scans stays selected.
        assertEquals("120 W 23rd St, 10011", label(dropoff));
    }

    @Test
    public void aStoreIdOrCodeThatIsNotFoundShowsNoLocationAndKeepsNoEarlierStore() throws Exception {
        Intent known = new Intent(RuntimeEnvironment.getApplication(), ActivityDropoff.class).putExtra("locationId", "1001");
        // ActivityDropoff.currLocation is static, so this first screen sets it, and the next
        // screen shows that a failed lookup does not keep it.
        waitForLabel(Robolectric.buildActivity(ActivityDropoff.class, known).setup().get(), "120 W 23rd St, 10011");
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), ActivityDropoff.class).putExtra("locationId", "9999");
        // An unknown id yields the No Location Found alert.
        ActivityDropoff dropoff = Robolectric.buildActivity(ActivityDropoff.class, unknown).setup().get();
        alert("No Location Found").dismiss();
        dropoff.findViewById(R.id.layoutDropoffBooks).performClick();
        // Saving with items but no store is refused, which proves the earlier store was not kept.
        click(dropoff.getWindow().getDecorView(), "That's Everything");
        alert("No Dropoff Location Selected!").dismiss();

        // A scanned code with an unknown store number is refused in the same way.
        scan(dropoff, "https://donations.example/locations/9999");
        alert("No Location Found");
    }

    private static TextView badge(ActivityDropoff dropoff, int item) {
        // Each item tile holds a TextView tagged badge that shows its count.
        return dropoff.findViewById(item).findViewWithTag("badge");
    }

    private static View row(ActivityDropoff dropoff, int index) {
        // Once items are chosen, rows hold them in the order each was first picked.
        return ((LinearLayout) dropoff.findViewById(R.id.layoutDropoffSelectedItems)).getChildAt(index);
    }

    @Test
    public void itemsCountOnTheirBadgesAndRows() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDropoff.class).putExtra("locationId", "1001");
        ActivityDropoff dropoff = Robolectric.buildActivity(ActivityDropoff.class, intent).setup().get();
        LinearLayout rows = dropoff.findViewById(R.id.layoutDropoffSelectedItems);
        // With no items, the only child of the list is the instructions text.
        assertEquals(dropoff.getString(R.string.pd_dropoff_instructions), ((TextView) rows.getChildAt(0)).getText().toString());

        dropoff.findViewById(R.id.layoutDropoffBooks).performClick();
        dropoff.findViewById(R.id.layoutDropoffBooks).performClick();
        dropoff.findViewById(R.id.layoutDropoffHousehold).performClick();
        // Two Books taps share one row, and Household adds a second row.
        assertEquals(2, rows.getChildCount());
        assertEquals("2", badge(dropoff, R.id.layoutDropoffBooks).getText().toString());
        assertEquals(View.VISIBLE, badge(dropoff, R.id.layoutDropoffBooks).getVisibility());
        assertEquals("Household Goods", ((TextView) row(dropoff, 1).findViewById(R.id.textDropoffItemDescription)).getText().toString());

        // Row 0 is Books: + raises it from 2 to 3 on both the row and the badge.
        click(row(dropoff, 0), "+");
        assertEquals("3", ((TextView) row(dropoff, 0).findViewById(R.id.textDropoffItemCount)).getText().toString());
        assertEquals("3", badge(dropoff, R.id.layoutDropoffBooks).getText().toString());
        // Household at 1 drops to 0, which removes its row and hides its badge, now showing 0.
        click(row(dropoff, 1), "-");
        assertEquals(1, rows.getChildCount());
        assertEquals(View.INVISIBLE, badge(dropoff, R.id.layoutDropoffHousehold).getVisibility());
        assertEquals("0", badge(dropoff, R.id.layoutDropoffHousehold).getText().toString());
        // - on Books takes it from 3 to 2; the row stays because the count is still above 0.
        click(row(dropoff, 0), "-");
        assertEquals("2", badge(dropoff, R.id.layoutDropoffBooks).getText().toString());

        // Remove drops the row whatever its count and hides the badge; with no rows left, the
        // instructions return.
        click(row(dropoff, 0), "Remove");
        assertEquals(View.INVISIBLE, badge(dropoff, R.id.layoutDropoffBooks).getVisibility());
        assertEquals(1, rows.getChildCount());
        assertEquals(dropoff.getString(R.string.pd_dropoff_instructions), ((TextView) rows.getChildAt(0)).getText().toString());
    }

    @Test
    public void thatsEverythingSavesTheTicketWhichThenShowsInMyDonations() throws Exception {
        ActivityDropoff dropoff = openFromHome(CHELSEA_LAT, CHELSEA_LON);
        waitForLabel(dropoff, "120 W 23rd St, 10011");
        dropoff.findViewById(R.id.layoutDropoffBooks).performClick();
        dropoff.findViewById(R.id.layoutDropoffBooks).performClick();
        dropoff.findViewById(R.id.layoutDropoffToys).performClick();
        click(dropoff.getWindow().getDecorView(), "That's Everything");

        // The save runs in the background; the toast marks it as done, and the screen then
        // finishes.
        waitUntil("saved", () -> "Donation Saved!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dropoff.isFinishing());
        List<PDDonation> donations = PDApi.instance().getMyDonations();
        assertEquals(1, donations.size());
        // Items are written as name - count, joined by a space in the order first picked: Books
        // tapped twice, then Toys once.
        assertEquals("Books - 2 Toys - 1", donations.get(0).Items);
        assertEquals(1001, donations.get(0).LocationId);
        assertEquals("120 W 23rd St", donations.get(0).AddressLine1);
        // The ticket is dated today as month/day/year in US format.
        assertEquals(new SimpleDateFormat("M/d/yyyy", Locale.US).format(new Date()), donations.get(0).DonationDate);
    }

    @Test
    public void aFailedSaveKeepsTheScreenAndItsItems() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDropoff.class).putExtra("locationId", "1001");
        ActivityDropoff dropoff = Robolectric.buildActivity(ActivityDropoff.class, intent).setup().get();
        waitForLabel(dropoff, "120 W 23rd St, 10011");
        dropoff.findViewById(R.id.layoutDropoffBooks).performClick();
        // Removing the active network makes the save fail.
        shadowOf((ConnectivityManager) dropoff.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(dropoff.getWindow().getDecorView(), "That's Everything");

        alert("Error Saving Donation");
        // A failed save shows an alert and keeps the screen open with its items, so the donor can
        // try again.
        assertFalse(dropoff.isFinishing());
        assertEquals("1", badge(dropoff, R.id.layoutDropoffBooks).getText().toString());
    }

    @Test
    public void thatsEverythingNeedsALocationAndItems() {
        ActivityDropoff dropoff = openFromHome(MIDTOWN_LAT, MIDTOWN_LON);
        alert("Location Not Found!").dismiss();
        // Items alone are not enough: with no store, saving raises an alert first.
        dropoff.findViewById(R.id.layoutDropoffBooks).performClick();
        click(dropoff.getWindow().getDecorView(), "That's Everything");
        alert("No Dropoff Location Selected!");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDropoff.class).putExtra("locationId", "1001");
        ActivityDropoff withStore = Robolectric.buildActivity(ActivityDropoff.class, intent).setup().get();
        waitForLabel(withStore, "120 W 23rd St, 10011");
        // A store with no items is refused with its own alert.
        click(withStore.getWindow().getDecorView(), "That's Everything");
        alert("No Items");
    }
}
