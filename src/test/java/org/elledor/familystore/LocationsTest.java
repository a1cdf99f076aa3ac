/*
 * Drives the main screen's Locations and Rewards tabs and the store detail screen under
 * Robolectric, checking what each shows and which Intent each tap starts. openLocations and
 * openRewards switch tabs and then give a device position at Chelsea's coordinates, while
 * chelseaDetail builds the detail screen from a hand-made Intent carrying the store's id, name,
 * address, phone and coordinates as string extras. Started activities are taken from the shadow's
 * queue of next started activities and then built from that same Intent, so each test follows the
 * hand-off from one screen to the next. Network loss is simulated by clearing the active network
 * info before the tab loads.
 */
package org.elledor.familystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.elledor.familystore.controllers.ActivityDealDetail;
import org.elledor.familystore.controllers.ActivityDropoff;
import org.elledor.familystore.controllers.ActivityLocationDetail;
import org.elledor.familystore.controllers.ActivityMain;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Locations tab's map, a store's detail screen and the Rewards tab. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest extends AppHarness {

    /**
     * The position is given only after the map has an info-window click listener, so it reaches a
     * tab whose map is already set up.
     */
    private GoogleMap openLocations(ActivityMain main) {
        main.setTab("locations");
        GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentByTag("locations")).map;
        waitUntil("map ready", () -> map.onInfoWindowClickListener != null);
        giveLocation(CHELSEA_LAT, CHELSEA_LON);
        return map;
    }

    @Test
    public void locationsTabMarksNearbyStoresAndOpensAStoreFromItsInfoWindow() {
        ActivityMain main = startMain();
        GoogleMap map = openLocations(main);

        // A Chelsea position yields two stores, with Chelsea first and Brooklyn Heights second.
        // The camera centres on the given latitude at zoom 9.
        waitUntil("markers", () -> map.markers.size() == 2);
        assertEquals("Chelsea Family Store", map.markers.get(0).getTitle());
        assertEquals("Brooklyn Heights Family Store", map.markers.get(1).getTitle());
        assertEquals(CHELSEA_LAT, map.cameraTarget.latitude, 1e-9);
        assertEquals(9f, map.cameraZoom, 0);

        Marker brooklyn = map.markers.get(1);
        // The info window's content view is built straight from the adapter for the Brooklyn
        // marker, so the phone text is read without rendering a window.
        View info = map.infoWindowAdapter.getInfoContents(brooklyn);
        assertEquals("7185550102", ((TextView) info.findViewById(R.id.textLocationPhone)).getText().toString());
        // Clicking the info window queues the detail activity. Its Intent then builds the detail
        // screen, where the address shows as two lines joined by a newline.
        map.onInfoWindowClickListener.onInfoWindowClick(brooklyn);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityLocationDetail detail = Robolectric.buildActivity(ActivityLocationDetail.class, intent).setup().get();
        assertEquals("Brooklyn Heights Family Store", ((TextView) detail.findViewById(R.id.textLocationDetailLocationName)).getText().toString());
        assertEquals("75 Court St Suite 2\nBrooklyn NY 11201", ((TextView) detail.findViewById(R.id.textLocationDetailLocationAddress)).getText().toString());
        assertEquals("7185550102", ((TextView) detail.findViewById(R.id.textLocationDetailLocationPhone)).getText().toString());
    }

    @Test
    public void failedLocationsRequestShowsTheError() {
        ActivityMain main = startMain();
        // With no active network the locations request fails, so an error alert is expected and
        // the map gets no markers.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GoogleMap map = openLocations(main);

        alert("Error Retrieving Locations.");
        assertEquals(0, map.markers.size());
    }

    /**
     * The phone extra has a space on each side and the address has a space before its newline. The
     * dial test below depends on that padding being trimmed.
     */
    private ActivityLocationDetail chelseaDetail() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLocationDetail.class)
                .putExtra("LocationId", "1001").putExtra("LocationName", "Chelsea Family Store")
                .putExtra("LocationAddress", "120 W 23rd St \nNew York NY 10011").putExtra("LocationPhone", " 2125550101 ")
                .putExtra("LocationLatitude", "40.7433").putExtra("LocationLongitude", "-73.9945");
        return Robolectric.buildActivity(ActivityLocationDetail.class, intent).setup().get();
    }

    @Test
    public void locationDetailDialsThePhoneAndAsksForDirections() {
        ActivityLocationDetail detail = chelseaDetail();
        detail.findViewById(R.id.textLocationDetailLocationPhone).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone extra " 2125550101 " comes out as tel:+2125550101, with the spaces dropped and
        // a plus sign put in front.
        assertEquals("tel:+2125550101", dial.getDataString());

        // Directions is found by its label among the window's views. The map Intent ends with the
        // destination as latitude,longitude taken from the extras.
        click(detail.getWindow().getDecorView(), "Directions");
        Intent directions = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertTrue(directions.getDataString().endsWith("daddr=40.7433,-73.9945"));
    }

    @Test
    public void donateWithoutProfileBringsTheMainScreenBackOnProfile() {
        // The main screen is built before the detail screen. After the detail screen finishes,
        // pausing and resuming the main screen shows whether it switches to the profile tab.
        ActivityController<ActivityMain> mainScreen = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityLocationDetail detail = chelseaDetail();
        detail.findViewById(R.id.buttonLocationDeatilDonateItems).performClick();

        AlertDialog dialog = alert("Profile Not Complete");
        assertEquals(detail.getString(R.string.pd_alert_dropoff_noprofile), shadowOf(dialog).getMessage().toString());
        // The negative button finishes the detail screen. The main screen is only checked for the
        // profile tab after it has been resumed.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(detail.isFinishing());
        mainScreen.pause().resume();
        assertEquals("profile", mainScreen.get().tabHost.getCurrentTabTag());
    }

    @Test
    public void donateWithProfileOpensTheDropoffForThatStore() throws Exception {
        // With a registered donor stored, the donate button skips the alert and starts the dropoff
        // screen. The store id is passed under the key locationId, while the detail screen
        // received it as LocationId.
        registerChelseaDonor();
        ActivityLocationDetail detail = chelseaDetail();
        detail.findViewById(R.id.buttonLocationDeatilDonateItems).performClick();

        Intent dropoff = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivityDropoff.class.getName(), dropoff.getComponent().getClassName());
        assertEquals("1001", dropoff.getStringExtra("locationId"));
    }

    /**
     * Unlike openLocations, this gives the position without waiting first, and it returns the list
     * before its adapter is set.
     */
    private ListView openRewards(ActivityMain main) {
        main.setTab("loyalty");
        ListView list = main.getSupportFragmentManager().findFragmentByTag("loyalty").getView().findViewById(R.id.listLoyaltyDeals);
        giveLocation(CHELSEA_LAT, CHELSEA_LON);
        return list;
    }

    @Test
    public void rewardsListTheNearestDealsAndOpenTheDealPage() throws Exception {
        registerChelseaDonor();
        ActivityMain main = startMain();
        ListView list = openRewards(main);

        // Waits for the adapter to appear, then checks that there are two deals and reads the
        // first row's texts by calling getView directly.
        waitUntil("deals", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Half-price books", ((TextView) first.findViewById(R.id.textDealTitle)).getText().toString());
        assertEquals("Every book in the store at half price.", ((TextView) first.findViewById(R.id.textDealDescription)).getText().toString());
        assertEquals("Expires 12/31/2030", ((TextView) first.findViewById(R.id.textDealExpirationDate)).getText().toString());

        // Clicking the first row queues the deal screen. The test then expects that screen's
        // WebView to load the page for deal id 502 on the local server.
        list.performItemClick(first, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityDealDetail deal = Robolectric.buildActivity(ActivityDealDetail.class, intent).setup().get();
        assertEquals("http://localhost:8089/donormobile/Deal?dealid=502", shadowOf(firstWebView(deal)).getLastLoadedUrl());
    }

    /**
     * Takes the first child of the activity's content view and casts it to a WebView. A layout
     * with anything else first fails on the cast.
     */
    private static android.webkit.WebView firstWebView(android.app.Activity activity) {
        return (android.webkit.WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void rewardsWithoutDealsInTheTerritoryShowNotFound() throws Exception {
        // A donor registered at a Seattle address has no deals in its territory, so opening
        // Rewards ends in a Not Found alert.
        registerDonor("1301 2nd Ave", "Seattle", "WA", "98101", 47.6076, -122.3370);
        openRewards(startMain());

        alert("Not Found");
    }
}
