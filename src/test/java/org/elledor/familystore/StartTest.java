/*
 * Drives the app's first screens under Robolectric: each test builds ActivityMain, or a screen it
 * opens, through setup(), acts as the user and then checks tab tags, started intents and alert
 * dialogs. The main screen opens the welcome screen until that screen has been answered once, and
 * the answer is stored, so it carries over to later launches. Tests that need a quiet start
 * therefore either take that first intent off the queue or save the normal launch mode before
 * building. A result from another screen reaches the main screen only when a test hands it back
 * with receiveResult.
 */
package org.elledor.familystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.elledor.familystore.controllers.ActivityMain;
import org.elledor.familystore.controllers.ActivityPrivacyPolicy;
import org.elledor.familystore.controllers.ActivityWelcome;
import org.elledor.familystore.models.PDAppSettings;
import org.elledor.familystore.models.PDRepo;
import org.elledor.familystore.utils.PDLocal;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Start, welcome screen and the profile prompts of a donor who has none yet. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

    /**
     * Each call builds a new ActivityMain and runs it through create, start and resume. A test
     * that calls it twice gets two separate screens, which share only the stored settings.
     */
    private ActivityMain firstLaunch() {
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    @Test
    public void appStoresItsVersionOnceAndReadsTheSenderId() {
        PDApp app = (PDApp) RuntimeEnvironment.getApplication();
        assertEquals("1", PDLocal.getString(PDApp.PROPERTY_APP_VERSION));
        assertEquals(app.getString(R.string.pd_gcm_senderid), PDApp.gcmSenderId);

        // A stored "0" that survives a second onCreate shows that onCreate leaves an already
        // stored version alone.
        PDLocal.putString(PDApp.PROPERTY_APP_VERSION, "0");
        app.onCreate();
        assertEquals("0", PDLocal.getString(PDApp.PROPERTY_APP_VERSION));
    }

    @Test
    public void mainShowsFourTabsOnHomeAndOpensWelcomeOnFirstLaunch() {
        ActivityMain main = firstLaunch();

        assertEquals(4, main.tabHost.getTabWidget().getTabCount());
        String[] labels = {"Home", "Locations", "Profile", "Rewards"};
        for (int i = 0; i < labels.length; i++)
            assertEquals(labels[i], ((TextView) main.tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.textTabLabel)).getText());
        assertEquals("home", main.tabHost.getCurrentTabTag());
        // The first launch also started the welcome screen. getNextStartedActivity takes that
        // intent off the shadow's queue.
        assertEquals(ActivityWelcome.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs the welcome screen the main screen opened, presses a button and hands its result back. */
    private void answerWelcome(ActivityMain main, String button) {
        // Taking the welcome intent off main's queue here means later checks for a next started
        // activity no longer see it.
        Intent welcome = shadowOf(main).getNextStartedActivity();
        ActivityWelcome screen = Robolectric.buildActivity(ActivityWelcome.class, welcome).setup().get();
        click(screen.getWindow().getDecorView(), button);
        assertTrue(screen.isFinishing());
        ShadowActivity result = shadowOf(screen);
        // receiveResult matches the welcome intent to its request code and calls main's
        // onActivityResult with the code and data the welcome screen set before finishing.
        shadowOf(main).receiveResult(welcome, result.getResultCode(), result.getResultIntent());
    }

    @Test
    public void welcomeEnterProfileOpensTheProfileTabAndShowsOnce() {
        ActivityMain main = firstLaunch();
        answerWelcome(main, "Enter Profile");

        assertEquals("profile", main.tabHost.getCurrentTabTag());
        assertEquals(PDAppSettings.APPLAUNCH_NORMAL, PDRepo.instance().getAppSettings().appLaunchMode);
        // A fresh main screen starts no welcome, so the answer was stored and not only kept in the
        // first screen.
        assertNull(shadowOf(firstLaunch()).getNextStartedActivity());
    }

    @Test
    public void welcomeLaterStaysOnHomeAndShowsOnce() {
        ActivityMain main = firstLaunch();
        answerWelcome(main, "Later");

        assertEquals("home", main.tabHost.getCurrentTabTag());
        assertNull(shadowOf(firstLaunch()).getNextStartedActivity());
    }

    @Test
    public void welcomePrivacyButtonShowsThePolicy() {
        ActivityWelcome screen = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        click(screen.getWindow().getDecorView(), "Privacy Policy");

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityPrivacyPolicy.class.getName(), next.getComponent().getClassName());
        ActivityPrivacyPolicy policy = Robolectric.buildActivity(ActivityPrivacyPolicy.class, next).setup().get();
        assertTrue(shows(policy.getWindow().getDecorView(), policy.getString(R.string.pd_privacy_policy)));
    }

    @Test
    public void homeButtonsWithoutProfileAskForItAndEnterProfileSwitchesTab() {
        ActivityMain main = firstLaunch();
        // Dropping the welcome intent here lets the final assertNull check only what the three
        // buttons start.
        shadowOf(main).getNextStartedActivity();
        int[][] buttons = {{R.id.buttonDropoff, R.string.pd_alert_dropoff_noprofile},
                {R.id.buttonMyDonations, R.string.pd_alert_donations_noprofile},
                {R.id.buttonSchedulePickup, R.string.pd_alert_schedule_pickup_noprofile}};
        for (int[] button : buttons) {
            // Each pass goes back to home first, because the previous pass left the profile tab
            // showing.
            main.setTab("home");
            main.findViewById(button[0]).performClick();
            AlertDialog dialog = alert("Profile Not Complete");
            assertEquals(main.getString(button[1]), shadowOf(dialog).getMessage().toString());
            // The negative button is the one that switches to the profile tab, as the next
            // assertion checks.
            press(dialog, AlertDialog.BUTTON_NEGATIVE);
            assertEquals("profile", main.tabHost.getCurrentTabTag());
        }
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void rewardsTabWithoutProfileAsksAndNotNowGoesBack() {
        ActivityMain main = firstLaunch();
        // Visiting profile first makes it the previous tab, so the check below shows that Not Now
        // returns to the tab shown before, not always to home.
        main.tabHost.setCurrentTabByTag("profile");
        main.tabHost.setCurrentTabByTag("loyalty");

        AlertDialog dialog = alert("Profile Not Complete");
        assertEquals(main.getString(R.string.pd_alert_loyalty_noprofile), shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("profile", main.tabHost.getCurrentTabTag());
    }

    @Test
    public void recreatedMainKeepsItsTabAndTypedTextAndRewardsNotNowStillGoesBack() {
        // Saving the normal launch mode first keeps the welcome screen from opening over the main
        // screen.
        PDRepo.instance().getAppSettings().setAppLaunchMode(PDAppSettings.APPLAUNCH_NORMAL).save();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        controller.get().setTab("profile");
        EditText firstName = controller.get().findViewById(R.id.textFirstName);
        firstName.setText("Zoe");
        // recreate() destroys the activity and builds a new one from its saved state. The returned
        // screen is a different object that must hold the restored tab and typed text.
        ActivityMain main = controller.recreate().get();
        assertEquals("profile", main.tabHost.getCurrentTabTag());
        assertEquals("Zoe", ((EditText) main.findViewById(R.id.textFirstName)).getText().toString());

        main.setTab("home");
        // After a second recreation, Not Now on the rewards prompt must still land on home, with
        // its dropoff button showing. This checks that the tab to go back to survives recreation.
        main = controller.recreate().get();
        main.tabHost.setCurrentTabByTag("loyalty");
        press(alert("Profile Not Complete"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("home", main.tabHost.getCurrentTabTag());
        assertTrue(main.findViewById(R.id.buttonDropoff).isShown());
    }
}
