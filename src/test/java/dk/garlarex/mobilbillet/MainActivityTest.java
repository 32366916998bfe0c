/*
 * Drives the app's main screen under Robolectric as a launcher would, then reads back what it
 * shows: the action bar title, the side menu's rows, text views and the HTML last loaded into web
 * views. Each test builds its own activity through start(), which first checks that the launch
 * intent names MainActivity. Menu steps go through openMenu and tap, which run the drawer's slide
 * to its end before asserting that it is open or closed. Tests that need data from the server
 * first wait with awaitMain until the app holds it, so the screens are built with that data.
 */
package dk.garlarex.mobilbillet;

import static dk.garlarex.mobilbillet.TestSupport.awaitMain;
import static dk.garlarex.mobilbillet.TestSupport.newCustomer;
import static dk.garlarex.mobilbillet.TestSupport.text;
import static dk.garlarex.mobilbillet.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import dk.garlarex.mobilbillet.home.accept.AcceptConditionsActivity;
import dk.garlarex.mobilbillet.home.help.HelpFragment;
import dk.garlarex.mobilbillet.home.via.ViaAddressInfoActivity;
import dk.garlarex.mobilbillet.login.LoginMainFragment;
import dk.garlarex.mobilbillet.messaging.PushMessage;
import dk.garlarex.mobilbillet.messaging.PushMessageDialog;
import dk.garlarex.mobilbillet.model.enums.TextPageName;
import dk.garlarex.mobilbillet.remote.TextPageController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The main screen as the launcher starts it: the welcome screen and the side menu, walked logged
 * out and logged in, against the ticket server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MainActivityTest {

    /**
     * Set before each test in setUp; activity is set only by start(), so every helper that reads
     * it needs start() to have run first.
     */
    private MBApp app;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The cast only holds while the manifest names MBApp as the application class.
        app = (MBApp) RuntimeEnvironment.getApplication();
    }

    @Test
    public void startsOnTheWelcomeScreenAndTheMenuLeadsToHelp() throws Exception {
        // The server's text pages, which the app fetches at its start, replace the bundled ones;
        // its first event products ask for the event item to blink.
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold before the activity starts: the fetched welcome page and the
                // blink flag. The wait lasts up to 20 seconds, so the assertions below do not race
                // the app's first calls.
                return TextPageController.get(app).getTextPageWithoutFallback(TextPageName.WelcomeToTheApp) != null
                        && app.getSharedPreferences().getBoolean(MBApp.PREF_BLINK_EVENT_MENU_ITEM, false);
            }
        });
        start();
        assertEquals("Welcome", title());
        assertEquals(Arrays.asList("Welcome", "Buy ticket", "Buy event ticket", "Buy clipcard", "Help", "Login"), menu());
        // The title comes from the fetched Danish page, while the action bar keeps the English
        // item title.
        assertEquals("Velkommen", text(activity, R.id.welcome_message_title));

        openMenu();
        // Opening the menu blinks the event item, once.
        assertFalse(app.needToBlinkEventMenu());
        tap("Help");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HelpFragment);
        assertEquals("Help", title());
        // Only the browsable pages are help pages.
        RecyclerView pages = (RecyclerView) activity.findViewById(R.id.list_root);
        assertEquals(1, pages.getChildCount());
        assertEquals("Vilkår og betingelser", ((TextView) pages.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Only the tail is compared, so any markup the page view wraps around the body text does
        // not matter.
        assertTrue(pageShown(pages.getChildAt(0), R.id.text_page).endsWith("Billetten skal vises på forlangende. Køb gælder kun for den registrerede kunde."));
    }

    @Test
    public void loggingInFromTheMenuShowsTheUsersMenuAndWelcome() throws Exception {
        // A customer with no payment type. The password typed below must match the "hemmelig" that
        // newCustomer sets.
        String phone = newCustomer(null);
        start();
        choose("Login");
        assertEquals("Login", title());
        type(activity, R.id.edit_mobile, phone);
        type(activity, R.id.edit_password, "hemmelig");
        activity.findViewById(R.id.btn_action_login).performClick();
        // The login answer arrives asynchronously. The first list row reads "Welcome, Anna" only
        // once the name set by newCustomer has come back from the server.
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_root);
                return "Welcome".equals(title()) && list.getChildCount() > 0
                        && "Welcome, Anna".equals(((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
            }
        });
        // "-- My profile" is a header row, which menu() marks with the prefix because the row has
        // no title view.
        assertEquals(Arrays.asList("Welcome", "Buy ticket", "Buy event ticket", "Buy clipcard", "Help", "-- My profile",
                "My tickets", "My clipcards", "Favourites", "Settings", "Log out"), menu());
        // Each item opens its screen, which names itself in the action bar.
        for (String item : Arrays.asList("Buy ticket", "Buy event ticket", "Buy clipcard", "Help", "My tickets",
                "My clipcards", "Favourites", "Settings", "Welcome")) {
            choose(item);
            assertEquals(item, title());
        }
    }

    @Test
    public void theLoginScreenGetsTheResultOfForgotPassword() throws Exception {
        start();
        choose("Login");
        activity.findViewById(R.id.btn_forgot_password).performClick();
        // The forgot-password screen's intent is handed back with a result carrying EXTRA_NUMBER.
        // The login screen then puts that number into the mobile field.
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra(LoginMainFragment.EXTRA_NUMBER, "12345678"));
        assertEquals("12345678", text(activity, R.id.edit_mobile));
    }

    @Test
    public void aPushMessageIsShownInADialog() throws Exception {
        start();
        app.showMessage(new PushMessage("Driftsinfo", "Bus 5 er forsinket."));
        // showMessage does not show the dialog at once; idling the main looper lets it appear
        // before it is looked up by its class's simple name.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PushMessageDialog.class.getSimpleName());
        assertEquals("Driftsinfo", ((TextView) dialog.getDialog().findViewById(R.id.title_text_view)).getText().toString());
        assertEquals("Bus 5 er forsinket.", ((TextView) dialog.getDialog().findViewById(R.id.message_text_view)).getText().toString());
        dialog.getDialog().findViewById(R.id.ok_button).performClick();
        // Dismissal takes effect only after the looper runs, so isAdded is checked after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void theTermsAndViaScreensShowTheServersPagesAndAcceptingAnswersOk() throws Exception {
        awaitMain(20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TextPageController.get(app).getTextPageWithoutFallback(TextPageName.ViaGuideline) != null;
            }
        });
        // Built on its own, without MainActivity, once the via guideline page has arrived from the
        // server.
        ViaAddressInfoActivity via = Robolectric.buildActivity(ViaAddressInfoActivity.class).setup().get();
        assertTrue(pageShown(via, R.id.text_page).endsWith("Vælg en via-adresse, når rejsen går uden om den korteste vej."));

        AcceptConditionsActivity accept = Robolectric.buildActivity(AcceptConditionsActivity.class).setup().get();
        assertTrue(pageShown(accept, R.id.text_page_terms_and_conditions).endsWith("Køb gælder kun for den registrerede kunde."));
        accept.findViewById(R.id.btn_action_accept).performClick();
        assertTrue(accept.isFinishing());
        // The result code recorded by the accept screen, paired with its request code, must count
        // as an accepted result.
        assertTrue(AcceptConditionsActivity.consumeActivityResult(AcceptConditionsActivity.REQUEST_ACCEPT_CONDITION, shadowOf(accept).getResultCode()));
    }

    private static String pageShown(Activity activity, int textPageViewId) {
        // Searches the activity's whole decor view, so the page view can sit anywhere on the
        // screen.
        return pageShown(activity.getWindow().getDecorView(), textPageViewId);
    }

    /** The HTML that the text page view inside the view shows. */
    private static String pageShown(View view, int textPageViewId) {
        WebView webView = (WebView) view.findViewById(textPageViewId).findViewById(R.id.web_view);
        // The web view sits inside the page view under R.id.web_view. The shadow gives the data of
        // its last loadDataWithBaseURL call.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** Starts the activity of the launcher intent, as a launcher does. */
    private void start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Guards the launch intent's target before it is built as a MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs the work that setup posted to the main looper, so the first screen is in place
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return text(activity, R.id.toolbar_title);
    }

    /** The side menu's rows: item titles, and a header's text after "-- ". */
    private List<String> menu() {
        RecyclerView menu = (RecyclerView) activity.findViewById(R.id.main_menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.title);
            // A row without an R.id.title child is taken to be a header and read as a TextView
            // itself. A header row "My profile" becomes "-- My profile".
            titles.add(title != null ? title.getText().toString() : "-- " + ((TextView) row).getText());
        }
        return titles;
    }

    /** Opens the drawer, taps the item and lets the drawer close, which shows the item's screen. */
    private void choose(String item) {
        openMenu();
        tap(item);
    }

    private void openMenu() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        // Checked only after settle, since openDrawer alone starts a slide that has not yet ended.
        assertTrue(activity.isDrawerOpen());
    }

    private void tap(String item) {
        menuRow(item).performClick();
        settle((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        assertFalse(activity.isDrawerOpen());
    }

    private View menuRow(String item) {
        // menu() walks the children in order, so its index of the title is also the row's child
        // position.
        return ((RecyclerView) activity.findViewById(R.id.main_menu)).getChildAt(menu().indexOf(item));
    }

    /** Runs the drawer's slide to its end, frame by frame as drawing the screen does. */
    private static void settle(DrawerLayout drawer) {
        // Sixty frames of 16 ms step about 960 ms of looper time. computeScroll advances the
        // drawer's slide once per frame, as drawing would.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        // Runs whatever the end of the slide posted, so the chosen item's screen is shown before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
