/*
 * Runs one activity that hosts a single WebView and a navigation drawer. A welcome card drops in
 * on launch, and its button clears cookies, turns on JavaScript and loads the start page. Drawer
 * items point the same WebView at various web services, switching a desktop-style user agent and
 * zoom controls for each one, or launch an external app; the exit item clears cookies before
 * finishing. The WebViewClient sets the title and injects styling scripts per URL, while the
 * WebChromeClient drives the progress bar and opens a chooser for file uploads. The chooser's
 * answer returns through onActivityResult, which completes the callback held in mFilePathCallback.
 */
package com.lorvavo.edison.securemode;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import es.dmoral.coloromatic.colormode.ColorMode;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SecureMode extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final long ANIMATION_DURATION = 200L;
    /**
     * Request code sent with the upload chooser; onActivityResult matches on it to route the
     * picked file back to the pending WebView callback.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;
    private static final int KITKAT_RESULTCODE = 2;
    private static final int READ_REQUEST_CODE = 42;
    private static final int REQUEST_GET_THE_THUMBNAIL = 4000;
    private static final boolean debuggermode = false;
    private static final String verKEY = "versionKey_023";
    CardView cardView;
    protected ColorMode colorMode;
    private String[] items;
    /**
     * URI string, with a "file:" prefix, of the temp image prepared for a camera capture; used as
     * the upload result when the chooser returns no data URI.
     */
    private String mCameraPhotoPath;
    private String mCurrentPhotoPath;
    /**
     * Pending WebView upload callback. Only one is held at a time: onShowFileChooser answers any
     * older one with null before replacing it, and onActivityResult answers and clears it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessageForAndroid5;
    private WebView mWebView;
    private Uri selectedfile_uri;
    private String oldUA = System.getProperty("http.agent");
    private String newUA = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20170101 Firefox/5.0";
    /**
     * Shows a dialog for exceptions caught in onCreate and setDesktopMode.
     */
    private ErrorHandler errorHandler = new ErrorHandler();
    private int clickcount = 1;
    private Uri mCapturedImageURI = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_securemode);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Button b = findViewById(R.id.button_begin);
        // Background tint lists exist on views only from API 21, so older versions get a plain
        // background color set on the button instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            b.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(SecureMode.this, R.color.btn_begin_color)));

        } else {

            b.setBackgroundColor(ContextCompat.getColor(SecureMode.this, R.color.btn_begin_color));
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        mWebView = findViewById(R.id.webview2);
        // Enables DOM storage so that pages using web storage keep their data within the WebView.
        mWebView.getSettings().setDomStorageEnabled(true);
        // The file-URL settings exist only from API 16. Pages loaded from file: URLs may not read
        // other files or other origins, while general file and content access stay on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        mWebView.getSettings().setAllowContentAccess(true);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // On API 21 and below the progress drawable is tinted white through a color filter.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP){
            ProgressBar progressbarweb = findViewById(R.id.progressBar3);
            progressbarweb.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        }
        mWebView.setVerticalScrollBarEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        mWebView.setHorizontalScrollBarEnabled(true);
        // The client looks up the progress bar once, when it is constructed, and reuses that
        // reference for every page start.
        WebViewClient mWebViewClient = new WebViewClient(){

            ProgressBar progressbar = findViewById(R.id.progressBar3);

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                progressbar.setVisibility(View.VISIBLE);

                // Title rules are applied in two passes. A URL containing the marker clears the
                // cache and gets its own title. The start-site check then runs, and it wins: a
                // start-site URL that also contains the marker ends up with DesktopTitle, while
                // any other URL gets the default title.
                if (url.contains("wilma")) {
                    mWebView.clearCache(true);
                    SecureMode.this.setTitle("Wilma");
                } else {
                    SecureMode.this.setTitle(R.string.title_activity_secure_mode);
                }
                if (url.contains("https://app.edison.fi/")) {
                    SecureMode.this.setTitle(getString(R.string.DesktopTitle));
                } else if (!url.contains("wilma")) {
                    SecureMode.this.setTitle(R.string.title_activity_secure_mode);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The javascript: URL runs in the page that just finished loading and repaints its
                // body background. This runs for every page, before the URL-specific tweaks below.
                mWebView.loadUrl("javascript:(function() { " +
                        "document.body.style.backgroundColor='#2c2e30';})()");

                // Hides the first breadcrumbs element only on an exact match of the start URL. If
                // that element is missing, the script fails inside the page and nothing changes on
                // the Java side.
                if(url.equals("https://app.edison.fi/")) {
                    mWebView.loadUrl("javascript:(function() { " +
                            "document.getElementsByClassName('breadcrumbs')[0].style.display='none';})()");
                }
                else if(url.contains("wilma")) {
                    // Sets the title again from a string resource, after the page has finished
                    // loading. The two scripts that follow restyle the first element of each named
                    // navbar class.
                    setTitle(getResources().getText(R.string.WilmaTitle));
                    mWebView.loadUrl("javascript:(function() { " +
                            "document.getElementsByClassName('navbar navbar-default nav-wilma')[0].style.backgroundColor='white';})()");
                    mWebView.loadUrl("javascript:(function() { " +
                            "document.getElementsByClassName('navbar-brand')[0].style.display='none';})()");
                }
            }
        };
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                // WebView reports progress from 0 to 100. setMin only exists from API 26, so older
                // versions rely on the bar's default range.
                ProgressBar progressbar= findViewById(R.id.progressBar3);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    progressbar.setMin(0); progressbar.setMax(100);
                }
                progressbar.setVisibility(View.VISIBLE);

                progressbar.setProgress(progress);
                // At 100 the bar is hidden. Each later progress event makes it visible again
                // first.
                if(progress == 100) {
                    progressbar.setVisibility(View.GONE);
                }
            }

            // For Android 5.0+
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Any earlier request that never got an answer is completed with null, so the
                // WebView is not left waiting on it when a new chooser opens.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // A camera intent is offered only when some app can handle it. If the temp file
                // can't be created, the intent is dropped, and the chooser shows just the content
                // picker.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e("SecureMode", "Unable to create Image File", ex);
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The "file:" prefix lets onActivityResult turn this string straight into
                        // a file URI with Uri.parse.
                        mCameraPhotoPath = "file:"+photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }

                }

                String[] mimeTypes = {
                        "application/msword",
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                        "application/vnd.ms-powerpoint",
                        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                        "application/vnd.ms-excel",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                        "text/plain",
                        "application/pdf",
                        "application/zip",
                        "image/*",
                        "video/*",
                        "audio/*",
                        "application/vnd.android.package-archive"};
                final Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                // A labelled block: the break ends the pre-KitKat path so the EXTRA_MIME_TYPES
                // code below is skipped.
                ICSMR:
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        // Without EXTRA_MIME_TYPES, join the types into one "|"-separated type
                        String acceptTypes = "";
                        for (String mimeType : mimeTypes) {
                            // Builds "type|type|...|" across all entries, and the substring call
                            // below drops the last bar. For example, text/plain and
                            // application/pdf give "text/plain|application/pdf".
                            acceptTypes += mimeType + "|";
                        }
                        // Removing last character
                        acceptTypes = acceptTypes.substring(0, acceptTypes.length() - 1);
                        contentSelectionIntent.setType(acceptTypes);
                        break ICSMR;
                    }

                    // A single type can be set directly. Otherwise the base type stays a wildcard
                    // and EXTRA_MIME_TYPES narrows what the picker shows.
                    if (mimeTypes.length == 1) {
                    contentSelectionIntent.setType(mimeTypes[0]);
                    } else {
                        contentSelectionIntent.setType("*/*");
                    }
                    if (mimeTypes.length > 0) {
                        contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    }
                }

                // EXTRA_INITIAL_INTENTS puts the camera option beside the content picker in the
                // chooser. An empty array leaves only the picker.
                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                final Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Valitse tiedosto lähetettäväksi");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                // The result arrives in onActivityResult under FILECHOOSER_RESULTCODE. Returning
                // true tells the WebView that this code will deliver the callback value.
                startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);

                return true;
            }

        });

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardView= findViewById(R.id.welcomeCard);

                    // Creating the sync manager instance comes before any cookie calls, as older
                    // API levels require.
                    CookieSyncManager.createInstance(SecureMode.this);
                    CookieManager cookieManager = CookieManager.getInstance();

                    // From API 22, cookies are removed with the asynchronous calls using null
                    // callbacks, and flush writes the change to storage. Older versions wrap the
                    // deprecated synchronous calls in startSync, stopSync and sync.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        Log.d("SecureMode", "Using clearCookies code for API >=" +Build.VERSION_CODES.LOLLIPOP_MR1);
                        cookieManager.setAcceptCookie(true);
                        cookieManager.removeSessionCookies(null);
                        cookieManager.removeAllCookies(null);
                        CookieManager.getInstance().flush();
                    } else {
                        Log.d("SecureMode", "Using clearCookies code for API <" +Build.VERSION_CODES.LOLLIPOP_MR1);
                        CookieSyncManager cookieSyncMngr= CookieSyncManager.createInstance(SecureMode.this);
                        cookieSyncMngr.startSync();
                        cookieManager.removeSessionCookie();
                        cookieManager.removeAllCookie();
                        cookieSyncMngr.stopSync();
                        cookieSyncMngr.sync();
                    }

                    mWebView.setVisibility(View.VISIBLE);
                    // JavaScript is turned on only here. No other code in the class enables it.
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.loadUrl("https://app.edison.fi/");
                    // The welcome card is hidden once the start page begins loading, leaving the
                    // WebView in its place.
                    cardView.setVisibility(View.GONE);

            }
        });

        cardView = findViewById(R.id.welcomeCard);

        // The card is shown, the calling thread waits one second, and then the drop animation
        // starts. An interruption during the wait is reported through the error dialog.
        cardView.setVisibility(View.VISIBLE);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            errorHandler.errorDialog(this, e, 0);
        }

        dropDown(cardView);

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView's back/forward history is written into the same bundle as the activity's own
        // state.
        super.onSaveInstanceState(outState);
        ((WebView)findViewById(R.id.webview2)).saveState(outState);
    }

    // Secure Mode
    // cardView lasku
    public void dropDown(CardView view){
        // Animates translationY from -1000 px to 0 over 1500 ms with a bounce. The card starts
        // 1000 px above its layout position and settles into place, running once.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", -1000f, 0f);
        objectAnimator.setDuration(1500);
        objectAnimator.setInterpolator(new BounceInterpolator());
        objectAnimator.setRepeatCount(0);
        objectAnimator.start();

    }

    // Secure Mode
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    // Secure Mode
    @Override
    public void onBackPressed() {

        // Back first closes an open drawer, and otherwise steps back in the WebView history. When
        // neither applies, nothing happens, because super is not called and so Back never leaves
        // the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (mWebView.canGoBack()){
            mWebView.goBack();
        }
    }


    //To Wilma
    public void openservwilma(){

        // Restores the mobile user agent and turns zoom off before loading. Clearing the cache
        // drops stored responses, so the sign-in page is fetched fresh.
        setDesktopMode(mWebView, false);

        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.clearCache(true);
        mWebView.loadUrl("https://app.edison.fi/sso/wilma/login/3");

    }
    public void navtoback(){

        // Same mobile setup as the other non-desktop destinations, loading the site's public home
        // page.
        setDesktopMode(mWebView, false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.loadUrl("https://edison.fi");
    }
    //To Google Docs
    public void opengdocs(){
        // Desktop mode lays the page out at full width and zooms out to fit, so zoom controls are
        // enabled for reading.
        setDesktopMode(mWebView, true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.loadUrl("https://docs.google.com/document/u/0/");
    }
    public void opengslides(){
        setDesktopMode(mWebView, true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.loadUrl("https://docs.google.com/presentation/u/0/");
    }
    //To Google Drive
    public void opengdrive(){
        // Mobile user agent and no zoom controls, like the other mobile-layout destinations.
        setDesktopMode(mWebView, false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.loadUrl("https://drive.google.com/drive/u/1/");
    }
    //To Google classroom
    public void opengclassroom(){

        setDesktopMode(mWebView, false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.loadUrl("https://classroom.google.com/u/0/");



    }
    //To Google Calendar
    public void opengcalendar(){
        // Mobile layout, but with zoom controls kept on.
        setDesktopMode(mWebView, false);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.loadUrl("https://calendar.google.com/calendar/b/0/");
    }
    //To Google Hangouts
    public void openghangouts(){
        // Launches the installed app for this package if it has a launcher entry. Otherwise it
        // opens the store listing through a market: URI. Both intents get FLAG_ACTIVITY_NEW_TASK.
        String pkgname = "com.google.android.talk";
        PackageManager pm = getPackageManager();
        Intent packageintent = pm.getLaunchIntentForPackage(pkgname);
        if(packageintent != null){
            packageintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(packageintent);
        }else{
            Intent packageintentplay = new Intent(Intent.ACTION_VIEW);
            packageintentplay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            packageintentplay.setData(Uri.parse("market://details?id="+pkgname));
            startActivity(packageintentplay);
        }
    }
    //To Office
    public void openmoffice(){
        // Desktop mode without zoom controls, unlike the other desktop destinations.
        setDesktopMode(mWebView, true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.loadUrl("https://www.office.com/?auth=2&home=1");
    }
    //To Word
    public void openmword(){
        setDesktopMode(mWebView, true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.loadUrl("https://office.live.com/start/Word.aspx?auth=2");
    }
    //To Outlook
    public void openmoutlook(){
        setDesktopMode(mWebView, true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.loadUrl("https://outlook.office365.com/owa/");
    }

//To Sanoma Pro
    public void opensanomapro(){
        // Desktop mode and zoom. The URL goes through a SAML login that redirects to the target
        // page afterwards.
        setDesktopMode(mWebView, true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.loadUrl("https://oppimisymparisto.sanomapro.fi/d2l/lp/auth/saml/login?target=https://oppimisymparisto.sanomapro.fi/d2l/home/36515");

    }

    /**
     * Switches the WebView between a desktop-style and the default user agent, and sets wide
     * viewport and overview mode to match the flag.
     */
    public void setDesktopMode(WebView webView, boolean enabled) {

        // This local variable shadows the newUA field; only the WebView's current agent string is
        // used here.
        String newUA = webView.getSettings().getUserAgentString();
        if (enabled) {
            try {
                // Replace the platform part "(...)" of the user agent with a desktop one
                String platform = newUA.substring(newUA.indexOf("("), newUA.indexOf(")") + 1);
                newUA = newUA.replace(platform, "(X11; Linux x86_64)");

            } catch (Exception e) {
                e.printStackTrace();
                errorHandler.errorDialog(this, e, 0);
            }
        } else {
            // A null user agent makes the WebView fall back to its default string.
            newUA = null;
        }
        webView.getSettings().setUserAgentString(newUA);
        // With wide viewport and overview mode on, pages use a desktop-width layout zoomed out to
        // fit the screen.
        webView.getSettings().setUseWideViewPort(enabled);
        webView.getSettings().setLoadWithOverviewMode(enabled);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.secure_mode, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the back-to-desktop item has its own action, and every item is still passed to
        // super.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.backtodesktop2) {
            navtoback();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();


        // Each branch changes what the WebView shows. After any item, including exit, the drawer
        // is closed below and true marks the item as handled.
        if (id == R.id.opendocs_sm) {
            opengdocs();

        } else if (id == R.id.openslides_sm) {
            opengslides();

        } else if (id == R.id.opendrive_sm) {
            opengdrive();

        } else if (id == R.id.openclassroom_sm) {
            opengclassroom();

        } else if (id == R.id.opencalendar_sm) {
            opengcalendar();

        } else if(id == R.id.openhangouts_sm){
            openghangouts();

        } else if(id == R.id.openoffice_sm){
            openmoffice();

        }
        else if(id == R.id.openword_sm){
            openmword();

        } else if(id == R.id.openoutlook_sm){
            openmoutlook();

        }
        else if(id == R.id.openwilma_sm){
            openservwilma();

        } else if(id == R.id.opensanomapro_sm){
            opensanomapro();
        }
        else if(id == R.id.exit_sm){
            // exit
            CookieSyncManager cookieSyncMngr= CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();


                // Cookies are cleared only when the WebView is visible, meaning the start button
                // was pressed; the activity finishes either way. From API 22 only session cookies
                // are removed, so persistent cookies remain.
                if (mWebView.getVisibility() == View.VISIBLE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        Log.d("SecureMode", "Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
                        cookieManager.removeSessionCookies(null);
                        CookieManager.getInstance().flush();
                    } else {
                        Log.d("SecureMode", "Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1);
                        cookieSyncMngr = CookieSyncManager.createInstance(this);
                        cookieManager = CookieManager.getInstance();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            Log.d("SecureMode", "Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
                            cookieManager.setAcceptCookie(true);
                            cookieManager.removeSessionCookies(null);
                            cookieManager.removeAllCookies(null);
                            CookieManager.getInstance().flush();
                        } else {
                            Log.d("SecureMode", "Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1);
                            cookieSyncMngr.startSync();
                            cookieManager.removeSessionCookie();
                            cookieManager.removeAllCookie();
                            cookieSyncMngr.stopSync();
                            cookieSyncMngr.sync();
                        }

                    }
                    this.finish();
                } else {
                    this.finish();
                }
            }

        // This runs even after finish() has been called, because finish only schedules the
        // activity's end.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only chooser results are handled here, and only while a callback is pending; anything
        // else goes to the superclass. In this branch the callback is answered and cleared, with
        // null when cancelled or when neither a URI nor a prepared photo came back.
        if (requestCode == FILECHOOSER_RESULTCODE && mFilePathCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                // A capture written to EXTRA_OUTPUT returns no data intent, or one without a URI,
                // so the prepared photo path is used instead.
                if (data == null || data.getDataString() == null) {
                    // No returned URI: use the photo taken by the camera, if any
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates an empty JPEG in the public Pictures directory to receive a camera capture, and
     * throws IOException if the file can't be created.
     */
    private File createImageFile() throws IOException {
        // The name uses the yyyyMMdd_HHmmss timestamp. createTempFile adds a unique random part
        // before ".jpg", so two calls within the same second still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

}
