/*
 * Drives the start-up activities under Robolectric, with no camera to answer, and checks which
 * screen each one starts next and which flags it stores. The flags live in the INFO_PREFERENCES
 * store, where false means done: each is read with a default of true, so an unset flag counts as
 * not yet done. Every test begins in a new app process from setUp. splashRoutesByTheStoredFlags
 * saves the flags one at a time and keeps each earlier one, so every splash run routes one step
 * further along the start-up chain.
 */
package com.brirazo.dashcam.start;

import static com.brirazo.dashcam.AppHarness.click;
import static com.brirazo.dashcam.AppHarness.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.InfoActivity;
import com.brirazo.dashcam.activity.InformationActivity;
import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.activity.OverlayTutorialActivity;
import com.brirazo.dashcam.activity.SplashActivity;
import com.brirazo.dashcam.activity.TermsOfUseActivity;
import com.brirazo.dashcam.activity.TutorialActivity;
import com.brirazo.dashcam.activity.WebActivity;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.prefs.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start-up jobs: the splash routing by the stored flags, the legal screens, the information screen, the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * The start-up flags store shared with the activities; the tests save flags into it and read
     * them back.
     */
    private SharedPrefs flags;

    @Before
    public void setUp() {
        // Clears the app's singletons and static tap timers so that no earlier test's state leaks
        // into this one.
        AppHarness.newProcess();
        // No camera answers here: the splash's camera check fails and routing goes on by the flags alone.
        new SettingPreferences(AppHarness.context()).saveValue("camera_address", AppHarness.HOST);
        flags = new SharedPrefs(AppHarness.context(), "INFO_PREFERENCES");
    }

    /**
     * Builds a new splash, lets 1.5 s of looper time pass so its check and routing finish, and
     * returns the intent it started. Each call makes a new SplashActivity, so the flags saved
     * between calls decide the result.
     */
    private Intent splashRoute() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        run(1500);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashRoutesByTheStoredFlags() {
        // With no flags stored, the first screen is the information screen.
        Intent route = splashRoute();
        assertEquals(InfoActivity.class.getName(), route.getComponent().getClassName());
        // The terms text reaches the information screen in the tou extra.
        assertTrue(route.getStringExtra("tou").contains("Terms of use"));

        // Marking the information screen done skips it and routes to the terms.
        flags.saveValue("INFO_ACCEPTANCE", false);
        assertEquals(TermsOfUseActivity.class.getName(), splashRoute().getComponent().getClassName());

        // With the terms also accepted, the route moves on to the overlay tutorial.
        flags.saveValue("ACCEPTANCE", false);
        route = splashRoute();
        assertEquals(OverlayTutorialActivity.class.getName(), route.getComponent().getClassName());
        // On this route the splash sets the boolean splash extra to true.
        assertTrue(route.getBooleanExtra("splash", false));

        flags.saveValue("OVERLAY_TUTORIAL", false);
        assertEquals(TutorialActivity.class.getName(), splashRoute().getComponent().getClassName());

        // KEY_CONNECT_FLAG sits in SettingPreferences, not in the flags store; once it is true,
        // the splash skips the tutorial and goes straight to the main screen.
        new SettingPreferences(AppHarness.context()).saveValue("KEY_CONNECT_FLAG", true);
        assertEquals(MainActivity.class.getName(), splashRoute().getComponent().getClassName());
    }

    @Test
    public void infoScreenAcceptsAndDeclines() {
        Intent start = new Intent(AppHarness.context(), InfoActivity.class).putExtra("tou", "<p>terms</p>");
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, start).setup().get();
        // The right button declines: the screen closes as cancelled, starts nothing, and leaves
        // INFO_ACCEPTANCE unaccepted, so it still reads as the default true.
        click(info, R.id.btn_right);
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(info).getResultCode());
        assertNull(shadowOf(info).getNextStartedActivity());
        assertTrue(flags.getBoolean("INFO_ACCEPTANCE", true));

        info = Robolectric.buildActivity(InfoActivity.class, start).setup().get();
        // The left button accepts: it stores false, passes the same tou text on to the terms
        // screen and finishes with RESULT_OK.
        click(info, R.id.btn_left);
        assertFalse(flags.getBoolean("INFO_ACCEPTANCE", true));
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(TermsOfUseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("<p>terms</p>", next.getStringExtra("tou"));
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
    }

    @Test
    public void termsAreAcceptedOnlyAfterReadingToTheBottom() {
        Intent start = new Intent(AppHarness.context(), TermsOfUseActivity.class).putExtra("tou", "<p>terms</p>");
        TermsOfUseActivity terms = Robolectric.buildActivity(TermsOfUseActivity.class, start).setup().get();
        // Accept starts out disabled until the terms have been scrolled to the bottom; decline is
        // available at once.
        assertFalse(terms.findViewById(R.id.btn_left).isEnabled());
        click(terms, R.id.btn_right);
        assertTrue(terms.isFinishing());
        assertTrue(flags.getBoolean("ACCEPTANCE", true));

        terms = Robolectric.buildActivity(TermsOfUseActivity.class, start).setup().get();
        // A scroll to y 100000, far past a one-paragraph page, counts as reading to the bottom and
        // enables accept.
        terms.findViewById(R.id.county_of_use_web_view).scrollTo(0, 100000);
        assertTrue(terms.findViewById(R.id.btn_left).isEnabled());
        click(terms, R.id.btn_left);
        assertFalse(flags.getBoolean("ACCEPTANCE", true));
        assertEquals(OverlayTutorialActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());

        // With the overlay tutorial already done, accepting goes on to the connection tutorial.
        flags.saveValue("OVERLAY_TUTORIAL", false);
        // A third terms screen, started from a copy of the same intent, now sees OVERLAY_TUTORIAL
        // already done.
        terms = Robolectric.buildActivity(TermsOfUseActivity.class, new Intent(start)).setup().get();
        terms.findViewById(R.id.county_of_use_web_view).scrollTo(0, 100000);
        click(terms, R.id.btn_left);
        assertEquals(TutorialActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void informationOpensEachLegalDocument() {
        InformationActivity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
        // The buttons, their headings and the assertions pair up by index: each button must open a
        // WebActivity whose content holds the matching heading.
        int[] items = {R.id.btn_terms_of_use, R.id.btn_privacy, R.id.btn_licence};
        String[] headings = {"Terms of use", "Privacy notice", "Licences"};
        for (int i = 0; i < items.length; i++) {
            run(400); // a tap within 300 ms of the last one is dropped
            click(information, items[i]);
            Intent page = shadowOf(information).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("content").contains(headings[i]));
            WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
            run(100);
            // WebActivity shows the title extra it was given in its title view.
            assertEquals(page.getStringExtra("title"), ((android.widget.TextView) web.findViewById(R.id.title)).getText().toString());
        }
    }

    /** A tap on a link of the page, as the web view hands it to the screen. */
    private static void tapLink(WebView view, String url) {
        // Calls the web view's client directly with a bare GET request for the main frame, with a
        // user gesture and no headers, so the screen's own link handling runs.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        });
    }

    @Test
    public void mailLinksOpenTheMailApp() {
        String mail = "mailto:support@example.com", page = "<a href=\"" + mail + "\">mail us</a>";
        Activity web = Robolectric.buildActivity(WebActivity.class, new Intent(AppHarness.context(), WebActivity.class)
                .putExtra("title", "Help").putExtra("content", page)).setup().get();
        Activity terms = Robolectric.buildActivity(TermsOfUseActivity.class, new Intent(AppHarness.context(), TermsOfUseActivity.class)
                .putExtra("tou", page)).setup().get();
        // Both screens must handle the same mailto link by starting ACTION_SENDTO with the link as
        // its data, rather than loading the link in the page.
        for (Activity screen : new Activity[] {web, terms}) {
            // WebActivity and the terms screen use different web view ids.
            tapLink(screen.findViewById(screen == web ? R.id.web_view : R.id.county_of_use_web_view), mail);
            Intent sent = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, sent.getAction());
            assertEquals(mail, sent.getDataString());
        }
    }

    @Test
    public void overlayTutorialAndTutorialContinueToTheMainScreen() {
        Intent start = new Intent(AppHarness.context(), OverlayTutorialActivity.class).putExtra("splash", true);
        OverlayTutorialActivity overlay = Robolectric.buildActivity(OverlayTutorialActivity.class, start).setup().get();
        // Ticking don't-show-again before the tap on the live view is what makes the tap store
        // OVERLAY_TUTORIAL as done.
        click(overlay, R.id.btn_dont_show_again);
        click(overlay, R.id.view_live);
        assertFalse(flags.getBoolean("OVERLAY_TUTORIAL", true));
        // Since the overlay was opened from the splash, its tap goes on to the connection
        // tutorial.
        assertEquals(TutorialActivity.class.getName(), shadowOf(overlay).getNextStartedActivity().getComponent().getClassName());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Half a second of looper time lets the tutorial settle before its continue row is tapped.
        run(500);
        AppHarness.clickButton(tutorial.getWindow().getDecorView(), R.id.btn_continue);
        // Continue on the tutorial leads to the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }
}
