/*
 * Robolectric tests that drive HomeActivity, LandingActivity and WebViewActivity through Host.
 * Each test starts from the launcher intent with a local VendorServer serving the vendor content.
 * It checks what the screens list, what preferences and files hold, which requests reached the
 * server, and which toasts, dialogs and intents come out. Background work is waited for with await
 * and settle. firstRun gives a home screen whose pages are saved and whose device is registered.
 * Stopping the server mid-test makes every later request fail, as offline.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, from the launcher on, against the vendor stand-in. */
public class HomeActivityTest extends Host {

    /**
     * Renders a screen as text: a landing screen gives its tvTitle text and a colon, home gives
     * nothing, then each list item follows with a leading space; for example, home with three
     * elements gives " News Benefits Contact Us".
     */
    private static String page(Activity page) {
        String shown = page instanceof LandingActivity ? ((TextView) page.findViewById(R.id.tvTitle)).getText() + ":" : "";
        for (int i = 0; i < list(page).getCount(); i++) {
            shown += " " + list(page).getItemAtPosition(i);
        }
        return shown;
    }

    /** The web screen's intent that from started last: its title, then its URL. */
    private static String opened(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // activity, and null means none.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("title") + " " + intent.getStringExtra("url");
    }

    private static boolean hasBackground(Activity page) {
        // A BitmapDrawable here means onBitmapLoaded has run for this window.
        return page.getWindow().getDecorView().getBackground() instanceof BitmapDrawable;
    }

    @Test
    public void firstRunShowsHomeSavesItAndCachesItsLandingPages() throws Exception {
        // firstRun already waits for the landing pages and registration; the background is a
        // separate Picasso fetch, so it is awaited on its own.
        HomeActivity home = firstRun();
        assertEquals(" News Benefits Contact Us", page(home));
        assertTrue(new AppPreferences(home).isSetupDone());
        await(() -> hasBackground(home));
    }

    @Test
    public void laterRunShowsSavedPageAtOnceAndRefreshesItQuietlyWhenOffline() throws Exception {
        // Clearing the log first lets the await below see only this start's refresh; the list must
        // already hold three items when start returns, so they come from the saved home.plist.
        firstRun();
        server.requests.clear();
        assertEquals(3, list(start(launcherIntent())).getCount());
        await(() -> server.requests.contains("/clients/ctu279/home.plist"));
        server.stop();
        HomeActivity home = start(launcherIntent());
        // Gives the failed refresh time to finish; hasData is true, so no toast may appear and the
        // saved list stays.
        settle();
        assertEquals(3, list(home).getCount());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void firstRunOfflineTellsTheUserAndSavesNothing() throws Exception {
        // Stopping before the first start makes every request fail; hasData is false, so the error
        // toast shows, and home.plist is never saved, so setup stays undone.
        server.stop();
        HomeActivity home = start(launcherIntent());
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not load the page"));
        assertFalse(new FileHandler(home).fileExists("home.plist") || new AppPreferences(home).isSetupDone());
    }

    @Test
    public void landingElementOpensItsPageAndTapsThereWorkAlike() throws Exception {
        HomeActivity home = firstRun();
        // Item 0 is News, a landing element, so the next started activity is a LandingActivity
        // titled with the element's name.
        shadowOf(list(home)).performItemClick(0);
        LandingActivity news = start(shadowOf(home).getNextStartedActivity());
        assertEquals("News", news.getSupportActionBar().getTitle());
        assertEquals("Union News: Bulletin Archive", page(news));
        await(() -> ((ImageView) news.findViewById(R.id.imageViewBanner)).getDrawable() != null && hasBackground(news));
        // archive.plist is not saved yet: it is downloaded, then shown
        shadowOf(list(news)).performItemClick(1);
        // Its list fills only after the download, hence the await for a non-empty list.
        LandingActivity archive = start(shadowOf(news).getNextStartedActivity());
        await(() -> list(archive).getCount() > 0);
        assertEquals("News Archive: Past Bulletins", page(archive));
        // saved pages that can't be read are downloaded again
        new FileHandler(home).saveFile("home.plist", "unreadable");
        new FileHandler(home).saveFile("benefits.plist", "unreadable");
        // getScreen gives null for both unreadable files, so the home and benefits screens can
        // show items only after downloading them again.
        HomeActivity again = start(launcherIntent());
        await(() -> list(again).getCount() > 0);
        shadowOf(list(again)).performItemClick(1);
        LandingActivity benefits = start(shadowOf(again).getNextStartedActivity());
        await(() -> list(benefits).getCount() > 0);
    }

    @Test
    public void webElementOpensTheWebScreen() throws Exception {
        HomeActivity home = firstRun();
        // Item 2 is a web element; its typeExtra must be the URL the WebView loads.
        shadowOf(list(home)).performItemClick(2);
        WebViewActivity web = start(shadowOf(home).getNextStartedActivity());
        assertEquals("Contact Us", web.getSupportActionBar().getTitle());
        assertEquals("https://www.members-d.example/index_app.cfm?zone=/app/contact.cfm",
                shadowOf((WebView) shadowOf(web).getContentView()).getLastLoadedUrl());
    }

    @Test
    public void infoMenuAndLinkButtonsOpenTheirPages() throws Exception {
        // No firstRun: the info menu and the button row exist as soon as the screen is set up.
        HomeActivity home = start(launcherIntent());
        shadowOf(home).clickMenuItem(R.id.action_info);
        assertEquals("Info http://apps.appvendor.example/info/mobile_info.html", opened(home));
        // Button 0 is logout, tested on its own, so the loop starts at 1; every other button must
        // open the web screen with its label as title and an https URL.
        for (int i = 1; i < buttons(home).getChildCount(); i++) {
            Button button = (Button) buttons(home).getChildAt(i);
            button.performClick();
            assertTrue(opened(home).startsWith(button.getText() + " https://"));
        }
    }

    @Test
    public void logoutForgetsTheLogin() throws Exception {
        HomeActivity home = start(launcherIntent());
        // A login stored after start; child 0 of the button row must remove it and toast.
        new AppPreferences(home).updateUsernamePassword("member", "union279");
        buttons(home).getChildAt(0).performClick();
        assertFalse(home.isCredentialAvailable());
        assertEquals("Logged Out.", ShadowToast.getTextOfLatestToast());
    }

    /** Answers the members login, which must be showing, with button. */
    private static void answer(String username, String password, int button) {
        // Fails unless the latest dialog is still showing and has the members title; the fields
        // are found by the ids etUsername and etPassword.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Members Only Area", shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.etUsername)).setText(username);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.getButton(button).performClick();
    }

    @Test
    public void goodLoginIsStoredAndSentWithTheRegistrationId() throws Exception {
        firstRun();
        HomeActivity home = start(launcherIntent());
        answer("member", "union279", DialogInterface.BUTTON_POSITIVE);
        await(home::isCredentialAvailable);
        // The request must carry the username as typed, the password as a 32-digit hex value
        // rather than as typed, and the stored registration id as deviceID.
        assertTrue(server.requests.contains("/login.php?siteid=ctu279&action=applogin&username=member"
                + "&password=40b8390b83cb8a2b4216cabf7d2425d1&deviceID=" + new AppPreferences(home).getRegId()));
    }

    @Test
    public void wrongPasswordAndNoAnswerAskAgainAndCancelClosesTheApp() throws Exception {
        firstRun();
        HomeActivity home = start(launcherIntent());
        // The server's error reply must give the wrong-credentials toast and show the login again,
        // since answer is called again below.
        answer("member", "guess", DialogInterface.BUTTON_POSITIVE);
        await(() -> "Wrong Credentials. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // With the server down the login request fails outright, which must give a different toast
        // than a rejected password.
        server.stop();
        answer("member", "union279", DialogInterface.BUTTON_POSITIVE);
        await(() -> "Could not authenticate. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // The negative button must finish the home screen without storing the login.
        answer("member", "union279", DialogInterface.BUTTON_NEGATIVE);
        await(home::isFinishing);
        assertFalse(home.isCredentialAvailable());
    }

    @Test
    public void pushMessageShowsOnStartAndOnNewIntent() throws Exception {
        // A login is stored before start; the title extra of the launch intent must become the
        // dialog's message.
        new AppPreferences(RuntimeEnvironment.getApplication()).updateUsernamePassword("member", "union279");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                launcherIntent().putExtra("title", "Strike vote tonight")).setup();
        assertEquals("Strike vote tonight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // newIntent on the running activity must open a new dialog titled Message with the new
        // title extra as its text.
        home.newIntent(new Intent().putExtra("title", "Meeting moved to 7pm"));
        assertEquals("Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Meeting moved to 7pm", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void deviceIsRegisteredOnceForItsToken() throws Exception {
        // The push token stays the same within the test process, so a second start with settle
        // must add no second registerDevice request. The single request must carry the stored
        // token, the package, version name 1.0 and the device id.
        AppPreferences prefs = new AppPreferences(firstRun());
        start(launcherIntent());
        settle();
        assertEquals("[/registerDevice.php?token=" + prefs.getRegId() + "&packageName=com.quamelia&versionName=1.0&deviceId="
                + prefs.getDeviceId() + "]", server.requests.stream().filter(r -> r.startsWith("/registerDevice")).toList().toString());
    }

    @Test
    public void sameBuildOrUnreadableReplyStaysQuietAndNewerBuildOpensTheInstallPage() throws Exception {
        // The first run's version check must have reached the server before its setting is
        // overridden.
        HomeActivity current = firstRun();
        await(() -> server.requests.contains("/getversion.php?siteid=ctu279"));
        // A reply with trailing markup must be ignored: no activity is started and no toast shows.
        System.setProperty("androidversion", "2<br>");
        start(launcherIntent());
        settle();
        assertNull(shadowOf(current).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        // A plain number the app takes as newer than its build must give the toast and an intent
        // whose data is the install page.
        System.setProperty("androidversion", "2");
        HomeActivity old = start(launcherIntent());
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your version of this app is not current"));
        assertEquals("http://apps.appvendor.example/install_android.php?siteid=ctu279", shadowOf(old).getNextStartedActivity().getDataString());
    }
}
