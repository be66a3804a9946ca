/*
 * Drives the app's launcher activity under Robolectric and checks what SecureMode shows and does,
 * without a device. Helpers at the top start the launcher activity, tap drawer items, run the
 * drawer animation by drawing frames, install other apps' activities and press back. Each test
 * then checks one area: the welcome card and toolbar, the session start, the desktop and mobile
 * sites, Hangouts, exit, the back key, page-load hooks, the file chooser and the camera.
 * CookieManager is one shared instance, so a test that runs two activities sees cookies left by
 * the first.
 */
package com.lorvavo.edison.securemode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What SecureMode does, run from the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class SecureModeTest {

    /**
     * Serves as the cookie URL, the start page the begin button must load and a history entry for
     * the back and saved-state checks.
     */
    private static final String EDISON = "https://app.edison.fi/";

    /** The manifest's launcher activity, built from the launch intent as the launcher starts it. */
    static ActivityController<? extends Activity> launcher() throws Exception {
        // Resolves the same launch intent the home screen would use, so the tests follow the
        // manifest rather than a hard-coded class; a package with no launcher activity gives a
        // null intent here.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher component is not an
        // Activity.
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the launch intent means the activity's getIntent() returns what a real launch
        // would.
        return Robolectric.buildActivity(type, intent);
    }

    static SecureMode launch() throws Exception {
        // setup() runs create, start, postCreate, resume and visible; the cast fails if the
        // launcher activity is not SecureMode.
        return (SecureMode) launcher().setup().get();
    }

    /** Picks a drawer item as a tap does, with the drawer open. */
    static void select(SecureMode activity, int id) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    /** Lets the drawer's animation run to its end: it moves on as frames are drawn. */
    static boolean drawerOpenAfterAnimation(SecureMode activity) {
        // The decor view only has a size after setup() has made the window visible.
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this must not run on a view that has
        // not been laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms give about 960 ms of main-looper time, long enough for the drawer
        // to settle open or closed.
        for (int frame = 0; frame < 60; frame++) {
            // Moves the paused main looper's clock forward one frame and runs every task due by
            // then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Drawing each frame lets animations that advance while the view draws take their next
            // step.
            decor.draw(canvas);
        }
        // Reports the drawer's state once it has settled, not its state halfway through the
        // animation.
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    /** Installs another app's activity that answers the filter. */
    static void install(SecureMode activity, ComponentName component, IntentFilter filter) {
        // Only activities added through the shadow package manager resolve for implicit intents in
        // these tests.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // The activity must be registered before an intent filter can be attached to it.
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    /**
     * Sends a full press because the activity acts on back when the key is released after a
     * tracked press, not on the down event alone.
     */
    static void pressBack(SecureMode activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void launchShowsToolbarDrawerToggleAndDroppedWelcomeCard() throws Exception {
        // Stops after create so the card's starting offset can be read before any animation runs.
        ActivityController<? extends Activity> controller = launcher().create();
        SecureMode activity = (SecureMode) controller.get();
        View card = activity.findViewById(R.id.welcomeCard);
        // The card starts 1000 pixels above its place.
        assertEquals(-1000f, card.getTranslationY(), 0f);
        // After the rest of the lifecycle the drop has finished; the 1f tolerance allows for
        // rounding at the end of the animation.
        controller.start().postCreate(null).resume().visible();
        assertEquals(0f, card.getTranslationY(), 1f);
        assertEquals(View.VISIBLE, card.getVisibility());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("SecureMode", activity.getSupportActionBar().getTitle());
        assertEquals("SecureMode", toolbar.getTitle());
        assertNotNull(toolbar.getNavigationIcon());
        assertEquals(ContextCompat.getColor(activity, R.color.btn_begin_color),
                activity.findViewById(R.id.button_begin).getBackgroundTintList().getDefaultColor());
        WebView web = activity.findViewById(R.id.webview2);
        // The web view stays hidden until the user starts a session.
        assertEquals(View.GONE, web.getVisibility());

        // Puts one page into the web view's history so there is something for the saved state to
        // hold.
        shadowOf(web).pushEntryToHistory(EDISON);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // A fresh WebView restored from the activity's saved bundle shows the same page, proving
        // the activity stores the web view's state in it.
        assertEquals(EDISON, new WebView(activity).restoreState(state).getCurrentItem().getUrl());
    }

    @Test
    public void beginClearsCookiesAndOpensEdisonWithJavaScript() throws Exception {
        SecureMode activity = launch();
        // The cookie is set before the click so its removal can only come from the begin button.
        CookieManager.getInstance().setCookie(EDISON, "sid=1");
        activity.findViewById(R.id.button_begin).performClick();

        // Beginning a session clears every cookie, not only Edison's.
        assertFalse(CookieManager.getInstance().hasCookies());
        WebView web = activity.findViewById(R.id.webview2);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(EDISON, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.welcomeCard).getVisibility());
    }

    @Test
    public void drawerSitesSwitchDesktopAndMobileModeAndCloseTheDrawer() throws Exception {
        SecureMode activity = launch();
        WebView web = activity.findViewById(R.id.webview2);
        WebSettings settings = web.getSettings();
        // Sets a mobile agent so the desktop switch has a parenthesised platform part to replace.
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36");

        select(activity, R.id.openslides_sm);
        // Worked example: the part in parentheses, "Linux; Android 14", becomes "X11; Linux
        // x86_64" and the rest of the agent string is kept.
        assertEquals("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36", settings.getUserAgentString());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getLoadWithOverviewMode());
        assertTrue(settings.getBuiltInZoomControls());
        assertEquals("https://docs.google.com/presentation/u/0/", shadowOf(web).getLastLoadedUrl());
        // Choosing an item also closes the drawer, which takes effect only once the animation has
        // run.
        assertFalse(drawerOpenAfterAnimation(activity));

        select(activity, R.id.openwilma_sm);
        // Mobile mode restores the platform default agent rather than undoing the earlier
        // replacement.
        assertEquals(WebSettings.getDefaultUserAgent(activity), settings.getUserAgentString());
        assertFalse(settings.getUseWideViewPort());
        assertFalse(settings.getLoadWithOverviewMode());
        assertFalse(settings.getBuiltInZoomControls());
        // The cache is cleared when switching back, so pages cached under the desktop agent are
        // not reused.
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertEquals("https://app.edison.fi/sso/wilma/login/3", shadowOf(web).getLastLoadedUrl());
        assertFalse(drawerOpenAfterAnimation(activity));
    }

    @Test
    public void hangoutsStartsTheInstalledAppElseItsStorePage() throws Exception {
        SecureMode activity = launch();
        select(activity, R.id.openhangouts_sm);
        // With Hangouts not installed, the tap opens the app's store page instead.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.google.android.talk"), store.getData());

        ComponentName talk = new ComponentName("com.google.android.talk", "com.google.android.talk.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Installing an activity for the Hangouts package with a launcher filter lets its launch
        // intent resolve.
        install(activity, talk, launcher);
        select(activity, R.id.openhangouts_sm);
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(talk, app.getComponent());
        // The app is started in its own task.
        assertTrue((app.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void exitClearsSessionCookiesOfAShownSessionAndFinishes() throws Exception {
        SecureMode activity = launch();
        // Starting a session first means the exit has a shown session whose cookies it clears.
        activity.findViewById(R.id.button_begin).performClick();
        CookieManager.getInstance().setCookie(EDISON, "sid=1");
        select(activity, R.id.exit_sm);
        // The cookie set after the session began is gone, so the exit cleared cookies itself.
        assertNull(CookieManager.getInstance().getCookie(EDISON));
        assertTrue(activity.isFinishing());

        // A second activity that never started a session shares the same CookieManager.
        SecureMode unstarted = launch();
        CookieManager.getInstance().setCookie(EDISON, "sid=2");
        select(unstarted, R.id.exit_sm);
        // Without a session, exit leaves cookies alone but still finishes.
        assertEquals("sid=2", CookieManager.getInstance().getCookie(EDISON));
        assertTrue(unstarted.isFinishing());
    }

    @Test
    public void optionsMenuGoesBackToEdisonInMobileMode() throws Exception {
        SecureMode activity = launch();
        // Opens a desktop-mode site so the menu action has a mode to undo.
        select(activity, R.id.opendocs_sm);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Runs the toolbar's options-menu item as a tap would.
        toolbar.getMenu().performIdentifierAction(R.id.backtodesktop2, 0);

        WebView web = activity.findViewById(R.id.webview2);
        assertEquals(WebSettings.getDefaultUserAgent(activity), web.getSettings().getUserAgentString());
        assertFalse(web.getSettings().getUseWideViewPort());
        assertFalse(web.getSettings().getBuiltInZoomControls());
        // The menu goes to the bare domain, which differs from the start page the begin button
        // loads.
        assertEquals("https://edison.fi", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backClosesTheDrawerThenStepsBackInHistoryAndNeverFinishes() throws Exception {
        SecureMode activity = launch();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The first back press only closes the open drawer.
        pressBack(activity);
        assertFalse(drawerOpenAfterAnimation(activity));

        WebView web = activity.findViewById(R.id.webview2);
        shadowOf(web).pushEntryToHistory(EDISON);
        // Two entries let the web view go back once.
        shadowOf(web).pushEntryToHistory(EDISON + "kurssit");
        pressBack(activity);
        // One press gives exactly one goBack call.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        pressBack(activity);
        // With nothing left to go back to, the press neither calls goBack again nor falls through
        // to the default back handling.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageLoadsShowProgressTitleAndInjectedStyling() throws Exception {
        SecureMode activity = launch();
        WebView web = activity.findViewById(R.id.webview2);
        ProgressBar bar = activity.findViewById(R.id.progressBar3);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // At 40 percent the bar is visible and shows the same value.
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        // At 100 percent the bar is hidden again.
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A page start shows the bar again and sets the title from the URL: Edison pages get the
        // desktop title, other hosts the activity's own title.
        client.onPageStarted(web, EDISON, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(activity.getString(R.string.DesktopTitle), activity.getTitle());
        client.onPageStarted(web, "https://docs.google.com/", null);
        assertEquals(activity.getString(R.string.title_activity_secure_mode), activity.getTitle());

        // Styling is injected by loading a javascript: URL after the page finishes, so the last
        // loaded URL holds the script; each site gets its own script.
        client.onPageFinished(web, "https://docs.google.com/");
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("backgroundColor='#2c2e30'"));
        client.onPageFinished(web, EDISON);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("'breadcrumbs'"));
        client.onPageFinished(web, "https://turku.inschool.fi/wilma");
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("'navbar-brand'"));
        // A Wilma page also sets the Wilma title when it finishes loading.
        assertEquals(activity.getString(R.string.WilmaTitle), activity.getTitle());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() throws Exception {
        SecureMode activity = launch();
        WebView web = activity.findViewById(R.id.webview2);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;

        // Returning true tells the WebView the app will answer the callback itself.
        assertTrue(chrome.onShowFileChooser(web, page, null));
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The chooser is started with request code 1, the code the result handler matches.
        assertEquals(1, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        // The chooser wraps a GET_CONTENT intent that lists the accepted types.
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        String[] types = content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
        assertEquals(13, types.length);
        // The list has 13 types, the last of which is the package-archive type.
        assertEquals("application/vnd.android.package-archive", types[12]);

        // A result carrying another request code must leave the pending callback unanswered.
        activity.onActivityResult(42, Activity.RESULT_OK, new Intent());
        assertTrue(answers.isEmpty());
        Uri picked = Uri.parse("content://downloads/1");
        // receiveResult finds the request code from the chooser intent, so this arrives as request
        // 1.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        chrome.onShowFileChooser(web, page, null);
        // Opening again while a request is pending answers the earlier callback with null first,
        // so the page is never left waiting.
        chrome.onShowFileChooser(web, page, null);
        assertNull(answers.get(1));
        // A cancelled pick answers the pending callback with null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    /** The platform's media provider, which turns the camera's file:// output into a content Uri. */
    public static class Media extends ContentProvider {
        /**
         * Answers every call with the same content Uri under EXTRA_STREAM, whatever the method or
         * arguments.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle answer = new Bundle();
            answer.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return answer;
        }

        /**
         * The other operations do nothing; the tests only use call.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void cameraPhotoGoesToThePageWhenTheResultHasNoData() throws Exception {
        // Registers the provider under the media authority so calls made there reach it.
        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        Robolectric.buildContentProvider(Media.class).create(media);
        // Creates the Pictures directory that the camera output file is placed in.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        SecureMode activity = launch();
        ComponentName camera = new ComponentName("fi.camera", "fi.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // Installs a camera activity so the capture intent resolves and is offered in the chooser.
        install(activity, camera, capture);

        WebView web = activity.findViewById(R.id.webview2);
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The capture intent is the first extra choice and carries an EXTRA_OUTPUT target.
        Intent first = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, first.getAction());
        assertNotNull(first.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // A camera result with no data still answers the page, using the photo file it asked the
        // camera to write.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        Uri photo = answers.get(0)[0];
        assertEquals("file", photo.getScheme());
        assertTrue(photo.getPath().endsWith(".jpg"));

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        // A result intent that has no data Uri counts as a camera result too.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals("file", answers.get(1)[0].getScheme());
    }

    @Test
    public void desktopModeOnAnAgentWithoutPlatformShowsTheErrorAndGoesOn() throws Exception {
        SecureMode activity = launch();
        WebView web = activity.findViewById(R.id.webview2);
        // An agent string without parentheses gives the desktop switch nothing to replace.
        web.getSettings().setUserAgentString("SecureModeAgent");
        select(activity, R.id.opendocs_sm);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the exception's toString, so the class name is in the message.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("StringIndexOutOfBoundsException"));
        assertEquals("SecureModeAgent", web.getSettings().getUserAgentString());
        // The site still loads after the error, with the agent left as it was.
        assertEquals("https://docs.google.com/document/u/0/", shadowOf(web).getLastLoadedUrl());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the queued dismissal so the dialog's state is settled before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
