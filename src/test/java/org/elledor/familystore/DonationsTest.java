/*
 * Tests the donor's donation screens against the local donation server that the harness starts:
 * the My Donations list, the actions on a donation's detail, the calendar insert and the Schedule
 * Pickup web page. Each test begins with a newly registered donor near the Chelsea store. Pickups
 * are booked by posting the server's own form, and drop-offs are saved through PDApi.saveDonation.
 * Screens are built with Robolectric from the intent the previous screen started. Background
 * results are awaited by polling toasts, alerts or adapters while the main looper runs.
 */
package org.elledor.familystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import org.elledor.familystore.controllers.ActivityDonationDetail;
import org.elledor.familystore.controllers.ActivityMain;
import org.elledor.familystore.controllers.ActivityMyDonations;
import org.elledor.familystore.controllers.ActivitySchedulePickup;
import org.elledor.familystore.models.PDApi;
import org.elledor.familystore.models.PDDonation;
import org.elledor.familystore.models.PDDonor;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My Donations, a donation's detail (cancel, receipt, calendar) and Schedule Pickup. */
@RunWith(RobolectricTestRunner.class)
public class DonationsTest extends AppHarness {
    /**
     * Set before each test; its DonorId, TerritoryId and ArcId feed the URLs and API calls below.
     */
    private PDDonor donor;

    @Before
    public void setUp() throws Exception {
        donor = registerChelseaDonor();
    }

    /** Books a pickup through the schedule-pickup page's form, as the donor does in its WebView. */
    private void bookPickup(String date, String items) throws Exception {
        // Fetches the choose page first and checks that it holds the booking form, so the post
        // below targets the form's own action.
        String page = call("GET", "/Donate/Choose?territoryId=1&arcId=101&donorId=" + donor.DonorId + "&zip=10011", null);
        assertTrue(page.contains("action=\"/Donate/Book\""));
        // Posts what the WebView form would submit; the donor id ties the booking to this donor,
        // so it shows up in getMyDonations.
        call("POST", "/Donate/Book", "donorId=" + donor.DonorId + "&date=" + date + "&items=" + items + "&instructions=Side+door");
    }

    /**
     * Clicks the Home button, then builds the screen from the intent Home started, so any extras
     * Home adds are covered too.
     */
    private <T extends android.app.Activity> T openFromHome(int button, Class<T> screen) {
        ActivityMain main = startMain();
        main.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static int icon(View row, int id) {
        // Reads the drawable resource the ImageView was created from, so icons are compared by
        // resource id.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private PDDonation donation(String status) throws Exception {
        // Returns the first donation with this status code in the order the server lists them.
        for (PDDonation donation : PDApi.instance().getMyDonations())
            if (donation.Status.equals(status)) return donation;
        throw new AssertionError("no donation " + status);
    }

    @Test
    public void myDonationsListsEachWithItsStatusAndOpensItsDetail() throws Exception {
        // The items text is sent with a leading space; the list row is expected to show it without
        // that space, as asserted below.
        PDApi.instance().saveDonation(" Books - 1", PDApi.instance().getLocation("1001", 1));
        bookPickup("2027-01-15", "Sofa");
        bookPickup("2027-01-20", "Chairs");
        // In the list order asserted below, the first S is the Sofa pickup, so the Sofa is
        // canceled and Chairs stays open, giving one donation of each status.
        PDApi.instance().cancelTicket(donation("S").DonationId, donor.TerritoryId, donor.ArcId);
        ActivityMyDonations screen = openFromHome(R.id.buttonMyDonations, ActivityMyDonations.class);
        ListView list = screen.findViewById(R.id.listMyDonations);

        // The adapter is set only after the background load, so a non-null adapter marks that the
        // load has finished.
        waitUntil("donations", () -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        // Icons match the three rows in order: completed drop-off, canceled pickup, open pickup.
        int[] icons = {R.drawable.complete, R.drawable.canceled, R.drawable.open};
        String[] items = {"Books - 1", "Sofa", "Chairs"};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(items[i], ((TextView) row.findViewById(R.id.textDonationItems)).getText().toString());
            assertEquals(icons[i], icon(row, R.id.imageDealRowIndicator));
        }

        // Row 2 is the Chairs pickup, so the detail must show its date, the donor's address and
        // the booking's instructions.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
        ActivityDonationDetail detail = Robolectric.buildActivity(ActivityDonationDetail.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("1/20/2027", ((TextView) detail.findViewById(R.id.textDonationDetailDate)).getText().toString());
        assertEquals("200 W 24th St\nNew York, NY 10011", ((TextView) detail.findViewById(R.id.textDonationDetailAddress)).getText().toString());
        assertEquals("Chairs", ((TextView) detail.findViewById(R.id.textDonationDetailItems)).getText().toString());
        assertEquals("Side door", ((TextView) detail.findViewById(R.id.textDonationDetailInstructions)).getText().toString());
    }

    @Test
    public void myDonationsWithNoneShowsNotFoundAndAFailedRequestTheError() {
        openFromHome(R.id.buttonMyDonations, ActivityMyDonations.class);
        // A newly registered donor has no donations, which the screen reports with this alert.
        alert("Not Found");

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same screen reports Error instead of Not Found.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A new instance is built so that its load runs without the network; the first instance
        // has already loaded.
        Robolectric.buildActivity(ActivityMyDonations.class).setup();
        alert("Error");
    }

    private ActivityDonationDetail detailOf(PDDonation donation) {
        // Supplies the extras the detail screen reads; the address is line one, a newline, then
        // city, state and zip.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDonationDetail.class)
                .putExtra("donationDate", donation.DonationDate).putExtra("donationStatus", donation.Status)
                .putExtra("donationAddress", donation.AddressLine1 + "\n" + donation.City + ", " + donation.State + " " + donation.Zip)
                .putExtra("donationItems", donation.Items).putExtra("donationId", donation.DonationId)
                .putExtra("territoryId", donation.TerritoryId).putExtra("arcId", donation.ArcId);
        return Robolectric.buildActivity(ActivityDonationDetail.class, intent).setup().get();
    }

    /**
     * Each argument is a View visibility constant; the screen hides actions with INVISIBLE, not
     * GONE.
     */
    private static void assertActions(ActivityDonationDetail detail, int cancel, int calendar, int email) {
        assertEquals(cancel, detail.findViewById(R.id.buttonDonationDetailCancel).getVisibility());
        assertEquals(calendar, detail.findViewById(R.id.imageDonationDetailCalendar).getVisibility());
        assertEquals(email, detail.findViewById(R.id.imageDonationDetailEmail).getVisibility());
    }

    @Test
    public void openPickupIsCancelledOnTheServerAfterConfirming() throws Exception {
        bookPickup("2027-02-01", "Desk");
        ActivityDonationDetail detail = detailOf(donation("S"));
        // An open pickup offers cancel and calendar, but no e-mail receipt.
        assertActions(detail, View.VISIBLE, View.VISIBLE, View.INVISIBLE);
        detail.findViewById(R.id.buttonDonationDetailCancel).performClick();
        // The cancel runs only after the confirmation dialog's positive button is pressed.
        press(alert("Cancel Pickup"), AlertDialog.BUTTON_POSITIVE);

        // The toast signals that the background cancel has completed.
        waitUntil("cancelled", () -> "Ticket Canceled!".equals(ShadowToast.getTextOfLatestToast()));
        // After the cancel, the same screen hides all three actions without being rebuilt.
        assertActions(detail, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
        // Index 0 is the only donation this test made, now stored as C on the server.
        assertEquals("C", PDApi.instance().getMyDonations().get(0).Status);
        // A detail opened for a canceled donation offers no action either.
        assertActions(detailOf(donation("C")), View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
    }

    @Test
    public void completedDonationSendsItsReceipt() throws Exception {
        PDApi.instance().saveDonation(" Toys - 3", PDApi.instance().getLocation("1002", 1));
        PDDonation dropoff = donation("D");
        ActivityDonationDetail detail = detailOf(dropoff);
        // A completed drop-off (status D) offers only the receipt.
        assertActions(detail, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
        detail.findViewById(R.id.imageDonationDetailEmail).performClick();

        waitUntil("receipt", () -> "Email Receipt Sent!".equals(ShadowToast.getTextOfLatestToast()));
        // The server records each receipt as the donation id followed by the recipient's e-mail,
        // so this shows the receipt went to the registered donor.
        assertTrue(server.receiptsSent.contains(dropoff.DonationId + " to ann@mail.example"));
    }

    @Test
    public void unreachedServiceCancelsNothingAndSendsNoReceiptAndSaysSo() throws Exception {
        bookPickup("2027-02-02", "Rug");
        PDApi.instance().saveDonation(" Toys - 1", PDApi.instance().getLocation("1002", 1));
        ActivityDonationDetail open = detailOf(donation("S"));
        ActivityDonationDetail dropoff = detailOf(donation("D"));
        // With no active network, both actions below are expected to fail and report it in a
        // toast.
        shadowOf((ConnectivityManager) open.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        open.findViewById(R.id.buttonDonationDetailCancel).performClick();
        press(alert("Cancel Pickup"), AlertDialog.BUTTON_POSITIVE);
        waitUntil("cancel failed", () -> "Error Canceling Ticket! Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed cancel leaves cancel and calendar visible, so the donor can try again.
        assertActions(open, View.VISIBLE, View.VISIBLE, View.INVISIBLE);

        dropoff.findViewById(R.id.imageDonationDetailEmail).performClick();
        waitUntil("receipt failed", () -> "Error Sending Email Receipt! Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void addToCalendarInsertsThePickupDayAndAddress() throws Exception {
        bookPickup("2027-03-05", "Lamp");
        ActivityDonationDetail detail = detailOf(donation("S"));
        detail.findViewById(R.id.imageDonationDetailCalendar).performClick();

        // The calendar entry is requested through an ACTION_INSERT intent, which the test captures
        // instead of a calendar app.
        Intent insert = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The begin time is the pickup day at midnight in the default time zone, in milliseconds.
        assertEquals(new SimpleDateFormat("M/d/y").parse("3/5/2027").getTime(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("200 W 24th St\nNew York, NY 10011", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }

    private static WebView webView(ActivitySchedulePickup screen) {
        // The schedule screen puts its WebView straight into the content frame as the first child.
        return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void schedulePickupLoadsTheDonorsPageWhoseBookingShowsAsOpen() throws Exception {
        WebView page = webView(openFromHome(R.id.buttonSchedulePickup, ActivitySchedulePickup.class));

        String url = "http://localhost:8089/Donate/Choose?territoryId=1&arcId=101&donorId=" + donor.DonorId + "&zip=10011";
        // The URL carries the donor's territory, arc, id and zip, the same page that bookPickup
        // fetches.
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(page.getSettings().getDomStorageEnabled());
        // Fetching that URL from the server returns the page that holds the booking form.
        assertTrue(call("GET", url.substring("http://localhost:8089".length()), null).contains("<form"));
        bookPickup("2027-04-10", "Bike");
        List<PDDonation> donations = PDApi.instance().getMyDonations();
        // The only donation is the booking just made; its date comes back as month/day/year
        // without leading zeros.
        assertEquals("S", donations.get(0).Status);
        assertEquals("4/10/2027", donations.get(0).DonationDate);
    }

    @Test
    public void schedulePickupOutsideTheServiceAreaShowsTheNoServiceMessage() throws Exception {
        // This donor is outside the service area, so the page loads the donor's NoServiceMessage
        // as data instead of a URL.
        PDDonor far = registerDonor("1301 2nd Ave", "Seattle", "WA", "98101", 47.6076, -122.3370);
        WebView page = webView(openFromHome(R.id.buttonSchedulePickup, ActivitySchedulePickup.class));

        assertEquals(far.NoServiceMessage, shadowOf(page).getLastLoadData().data);
    }
}
