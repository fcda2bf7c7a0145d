package jp.co.jaldeno.jaldeno_app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import jp.co.alnevan.waonpoint.wpsdk.WaonPointClient;
import jp.co.jaldeno.jaldeno_app.waon.callback.DiscontinueRequestCallback;
import jp.co.jaldeno.jaldeno_app.waon.callback.FetchBarcodeRequestCallback;
import jp.co.jaldeno.jaldeno_app.waon.callback.RegistrationMemberPageEventCallback;

public class MainActivity extends AppCompatActivity {

    private WebView mWebView = null;
    /**
     * Base URL for pages bundled in the APK's assets folder; browseErorPage appends a file name to
     * it.
     */
    private final String html_url = "file:///android_asset/";
    private boolean isJsInterfaceEnabled  = false;
    /**
     * True only while changeScreenBrightnessToMax has forced full brightness, so the navigation
     * helper knows whether a restore is due.
     */
    private boolean mScreenBrightnessChanged = false;
    /**
     * The window's brightness as it was when onCreate ran, captured by initScreenBrightness before
     * anything changes it, and the value every restore writes back.
     */
    private float mScreenBrightness = 0F;
    /**
     * True until the first resume that lacks location permission has asked for it, so later
     * resumes do not ask again.
     */
    private boolean mStartup = true;
    /**
     * Set by any bridge command that opens a point-client screen; while it is true, onPause copies
     * the site cookies into default preferences for onResume to put back.
     */
    private Boolean mShowWaon = false;
    /**
     * Follows the bottom sheet's expanded or collapsed state; the bottom web view's touch listener
     * reads it to decide whether to swallow touches.
     */
    private boolean isBottomSheetShow = true;
    /**
     * Name of the private preferences file that holds the point-client user ID and the boolean
     * stored under WELCIA_MEMBER_CODE; the two fields below are keys in it.
     */
    private static String PREFERENCE_NAME = "jaldeno_keys";
    private static String WAON_USER_ID = "waon_user_id";
    private static String WELCIA_MEMBER_CODE = "welcia_member_code";
    private BottomSheetBehavior<LinearLayout> bottomSheetBehavior;
    /**
     * Bridge instance for the main web view only; onPageStarted keeps its pageUrl current so the
     * bridge can reject calls from pages outside the app host.
     */
    private final JavaScriptInterface mBridge = new JavaScriptInterface();

    /**
     * Request code passed to startResolutionForResult; onActivityResult matches it to learn
     * whether the user turned location settings on.
     */
    private static final int REQUEST_CHECK_SETTINGS = 0x01;

    // Location
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;
    /**
     * Latest fix from the update callback, and the only location saved and restored with the
     * instance state.
     */
    private Location mCurrentLocation;
    /**
     * Fix from the fused client's last-known query, filled in asynchronously by getLastLocation
     * and compared with mCurrentLocation when a page asks for a position.
     */
    protected Location mLastLocation;
    private String mLastUpdateTime;
    /**
     * True from the moment startLocationUpdates runs until updates are removed or the settings
     * check fails for good; it is saved and restored with the instance state.
     */
    private Boolean mRequestingLocationUpdates;
    /**
     * Set once the user cancels the location-settings dialog, so later failed settings checks do
     * not show it again.
     */
    private Boolean mLocationDenied;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; the bridge uses it to leave its own thread.
     */
    Handler mHandler = new Handler();

    /**
     * Cleared by doTabCommand for one second after each tap, to drop repeated tab presses.
     */
    private boolean isTabClickable = true;

    /**
     * Builds the screen in order: it publishes this activity through Stub, fetches a push token if
     * none is stored, fits the views to the system bars, and sets up the main web view, its
     * clients and the bridge. It then picks the first URL from the intent extra, creates the
     * notification channel, prepares the location objects, and sets up the hidden bottom sheet
     * with its own web view. The brightness snapshot is taken before any page can change it.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stub.myApp is read by other code, such as the offline checks and showAlert, as the
        // current activity; onNewIntent sets it again.
        Stub.myApp = this;

        if (Stub.mHandler == null) {
            Stub.mHandler = new Handler();
        }

        // A token is requested only when the stored one is the empty string; if the task fails
        // nothing is stored, so the next onCreate tries again.
        if("".equals(KMDocument.getInstance().getFCMToken())){
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            KMDocument.getInstance().storeFCMToken(token);
                        }
                    });
        }

        setContentView(R.layout.activity_main);

        View decorView = getWindow().getDecorView();
        // Asks for dark status-bar icons, to suit a light page behind the bar.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        View mainContainer = findViewById(R.id.mainContainer);
        if (mainContainer != null) {
            // Pads the container by the status-bar height and the tab bar by the navigation-bar
            // height. With a 24px top inset and a 48px bottom inset, the container gets 24px of
            // top padding and the tab bar gets 48px of bottom padding, keeping its other sides.
            ViewCompat.setOnApplyWindowInsetsListener(mainContainer, (v, windowInsets) -> {
                // システムバーのインセットを取得
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                // 上側の信号領域分のパディングを設定
                v.setPadding(0, insets.top, 0, 0);
                // ボトムバーにも下側のインセットを設定
                View tabBar = findViewById(R.id.TabBar);
                if (tabBar != null) {
                    tabBar.setPadding(tabBar.getPaddingLeft(),
                        tabBar.getPaddingTop(),
                        tabBar.getPaddingRight(),
                        insets.bottom);
                }
                // Returning CONSUMED stops the insets from reaching child views, so no padding is
                // applied twice.
                return WindowInsetsCompat.CONSUMED;
            });
        }
        // Must run before any page loads, because a brightness-listed URL could otherwise raise
        // brightness before the original value is stored.
        initScreenBrightness();

        mWebView = findViewById(R.id.webview);

        // CookieSetting
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are allowed per WebView, so the bottom web view repeats this call
        // for itself.
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Written on the UI thread and read by the bridge on its own thread; the field is
                // volatile for that reason.
                mBridge.pageUrl = url;
                // onPageStarted also covers loads that never pass through
                // shouldOverrideUrlLoading, such as loadUrl calls. The helper can therefore run
                // twice for one navigation, and its side effects, such as reloadHarfCard, have to
                // allow that.
                if (shouldOverrideUrlLoadingHelper(view, url)) {
                    view.stopLoading();
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(final WebView view,
                                                  final HttpAuthHandler handler,
                                                  final String host,
                                                  final String realm) {
                // Answers HTTP authentication only for the app host, with fixed credentials. Any
                // other host is cancelled, so its page fails instead of waiting for a login.
                if ("app.shop.example".equalsIgnoreCase(host)) {
                    handler.proceed("YOUR_AUTH_USER", "YOUR_AUTH_PASSWORD");
                } else {
                    handler.cancel();
                }
            }

            // Returns true when the URL has been handed to another app and the web view must not
            // load it. Returns false when the web view should load it. Along the way it shows or
            // hides the bottom sheet and sets screen brightness.
            private boolean shouldOverrideUrlLoadingHelper(WebView view, final String url) {
                // The bottom sheet appears only after reloadHarfCard's barcode fetch succeeds.
                // Every navigation without this marker hides it, so the sheet belongs to that
                // single page. The test is "> 0", so the marker has to appear after the first
                // character.
                if(url.indexOf("STKIp2601001.do") > 0){
                    reloadHarfCard();
                }
                else{
                    findViewById(R.id.bottomSheetLayout).setVisibility(LinearLayout.GONE);
                }
                // Phone links go to the dialer or any app that handles ACTION_VIEW for tel:, and
                // the current load is stopped.
                if (url.startsWith("tel:")) {
                    // tel scheme transit intent(ACTION_VIEW)
                    mWebView.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("healthplanetwalk:")) {
                    // Healthplanet用
                    try {
                        Intent hpwCallIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // If any installed activity handles the scheme, it opens. Otherwise the
                        // store page for that package opens. Any exception, such as no store app
                        // being present, is dropped, and the URL is still reported as handled.
                        List<ResolveInfo> list = getPackageManager().queryIntentActivities(hpwCallIntent, 0);
                        if (list.size() > 0) {
                            startActivity(hpwCallIntent);
                        } else {
                            Intent iv = new Intent(Intent.ACTION_VIEW);
                            iv.setData(Uri.parse("market://details?id=jp.healthplanet.walk"));
                            startActivity(iv);
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                    // Returns true even when nothing could be opened, so the web view never tries
                    // to load this custom scheme itself.
                    return true;
                }else if(url.startsWith("market:")){
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // External-URL and brightness lists apply only to URLs outside the app's own site;
                // app pages skip straight to the brightness restore.
                if (!url.startsWith("https://app.shop.example")) {

                    String[] externalUrls = KMDocument.getInstance().getExternalUrls();
                    // Each prefix from KMDocument.getExternalUrls sends a matching URL to
                    // Util.openBrowser. The first match wins and the web view does not load it.
                    for(String navUrl : externalUrls){
                        if(url.startsWith(navUrl)){
                            Util.openBrowser(url);
                            return true;
                        }
                    }

                    String[] brightnessMaxUrls = KMDocument.getInstance().getBrightnessMaxUrls();
                    // A brightness-listed URL loads in the web view with full brightness. It
                    // returns before the restore below, so moving between listed pages keeps the
                    // screen at full brightness.
                    for(String navUrl : brightnessMaxUrls){
                        if(url.startsWith(navUrl)){
                            if(!mScreenBrightnessChanged){
                                changeScreenBrightnessToMax();
                            }
                            return false;
                        }
                    }
                }

                // Reached for app URLs and any URL not on either list. For example, leaving a
                // brightness-listed page for the app home restores the saved brightness and clears
                // the flag.
                if(mScreenBrightnessChanged){
                    restoreScreenBrightness();
                }

                return false;
            }

            // API 24 and later call this overload with a request object; the URL is turned into a
            // string for the shared helper.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (shouldOverrideUrlLoadingHelper(view, String.valueOf(request.getUrl()))) {
                    return true;
                }
                return false;
            }

            // Older platforms call this string overload; both overloads give the same answer
            // through the helper.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (shouldOverrideUrlLoadingHelper(view, url)) {
                    return true;
                }
                return false;
            }
        });

        // An alpha of 1 out of 255 makes the web view almost fully transparent before its page
        // paints.
        mWebView.setBackgroundColor(Color.argb(1, 64, 64, 64));

        mWebView.setWebChromeClient(new WebChromeClient(){

            // Replaces the page's confirm() with a native dialog. OK confirms the JsResult and
            // Cancel cancels it, which the page receives as true or false.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                        .create()
                        .show();
                // Returning true tells the web view the dialog is handled here, so the page's
                // script waits until result is confirmed or cancelled.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Shows alert() text in a dialog that cannot be dismissed without OK, so
                // result.confirm always runs and the page's script continues.
                new AlertDialog.Builder(MainActivity.this).setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to whatever origin asks, with retain false, so the grant is
                // not remembered and this prompt runs again next time.
                callback.invoke(origin, true, false);
            }
        });
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The bridge is registered before the first loadUrl, so the first page already sees
        // androidBridge.
        mWebView.addJavascriptInterface(mBridge, "androidBridge");
        isJsInterfaceEnabled = true;
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);

        String url = getIntent().getStringExtra(Const.EXTRA_URL);
        if(!Util.isConnected(Stub.myApp)){
            browseErorPage();
        }
        else if (url != null && url.length() > 0 && isAppUrl(url)) {
            browse(url);
        }
        else {
            if (url != null && url.length() > 0) {
                Util.openBrowser(url);
            }
            browse("https://app.shop.example/app/user/index");
        }

        // Notificationチャンネル設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android 8.0 (API 26), so older versions skip
            // this.
            NotificationChannelManager.createChannel(this);
        }

        // Location
        mRequestingLocationUpdates = false;
        mLocationDenied = false;
        // Runs after the defaults above, so values saved before a recreation overwrite them.
        updateValuesFromBundle(savedInstanceState);

        // Location関連の初期化
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);

        // Order matters here: buildLocationSettingsRequest adds mLocationRequest to its builder,
        // so createLocationRequest must run first.
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();

        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));
        // The sheet is set to expanded while its layout stays GONE. reloadHarfCard later only has
        // to make it visible, and isBottomSheetShow begins true to match.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED );
        findViewById(R.id.bottomSheetLayout).setVisibility(LinearLayout.GONE);
        // Keeps the tab bar drawn above the bottom sheet when both overlap.
        findViewById(R.id.TabBar).bringToFront();

        // Only the settled expanded and collapsed states change the flag; dragging and settling
        // states leave it as it was.
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if(newState == BottomSheetBehavior.STATE_EXPANDED){
                    isBottomSheetShow = true;
                }
                else if(newState == BottomSheetBehavior.STATE_COLLAPSED){
                    isBottomSheetShow = false;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        WebView bottomWebView = findViewById(R.id.bottomWebView);
        bottomWebView.setBackgroundColor(Color.argb(1, 64, 64, 64));

        CookieManager cookieManager2 = CookieManager.getInstance();
        cookieManager2.setAcceptCookie(true);
        cookieManager2.setAcceptThirdPartyCookies(bottomWebView, true);
        bottomWebView.getSettings().setGeolocationEnabled(true);
        bottomWebView.getSettings().setJavaScriptEnabled(true);
        // The bottom web view gets its own bridge instance. That instance's pageUrl is never
        // updated, so it keeps its initial app-host value.
        bottomWebView.addJavascriptInterface(new JavaScriptInterface(), "androidBridge");
        bottomWebView.getSettings().setLoadWithOverviewMode(true);
        bottomWebView.getSettings().setUseWideViewPort(true);

        // Touches are ignored while the bottom sheet is collapsed
        bottomWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so while the sheet is collapsed the bottom
                // web view gets no taps or scrolls; when expanded, touches pass through normally.
                return !isBottomSheetShow;
            }
        });
    }

    /**
     * Restores the three location values written by onSaveInstanceState. Each key is checked
     * first, so a bundle without it leaves the defaults from onCreate in place; a null bundle on a
     * fresh start changes nothing.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Update the value of mRequestingLocationUpdates from the Bundle.
            if (savedInstanceState.keySet().contains(Const.KEY_REQUESTING_LOCATION_UPDATES)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                        Const.KEY_REQUESTING_LOCATION_UPDATES);
            }

            // Update the value of mCurrentLocation from the Bundle.
            if (savedInstanceState.keySet().contains(Const.KEY_LOCATION)) {
                mCurrentLocation = savedInstanceState.getParcelable(Const.KEY_LOCATION);
            }

            // Update the value of mLastUpdateTime from the Bundle.
            if (savedInstanceState.keySet().contains(Const.KEY_LAST_UPDATED_TIME_STRING)) {
                mLastUpdateTime = savedInstanceState.getString(Const.KEY_LAST_UPDATED_TIME_STRING);
            }
        }
    }

    /**
     * Handles a new intent sent to the running activity. An app-host URL loads in the web view,
     * and any other non-empty URL opens in the browser. When offline, or when the intent is null,
     * the URL is ignored and the current page stays.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent != null && Util.isConnected(Stub.myApp)){
            String url = intent.getStringExtra(Const.EXTRA_URL);
            if (url != null && url.length() > 0) {
                if (isAppUrl(url)) {
                    browse(url);
                } else {
                    Util.openBrowser(url);
                }
            }
        }
        // Stub.myApp is set again in case another instance replaced it.
        Stub.myApp = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        // initWaonAPI throws when no user ID is stored yet, which is the usual case before the
        // first WaonInit. The exception is only logged, and the point client stays null.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String waonUserID = prefs.getString(WAON_USER_ID, "");
        try {
            initWaonAPI(waonUserID);
        } catch (Exception e) {
            Log.e("code", e.getMessage());
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();

        // Puts back the cookies onPause saved while a point-client screen was open. Empty strings,
        // the state after the clear below, restore nothing.
        restoreCookie(cookieManager, "https://app.shop.example", sharedPref.getString("jaldeno", ""));
        restoreCookie(cookieManager, Const.tsiteDomain, sharedPref.getString("tsite", ""));

        // flush writes the restored cookies to storage before the saved copies are cleared.
        cookieManager.flush();
        // Clearing the saved strings means each copy is restored only once; a later resume
        // restores nothing until onPause saves again.
        sharedPref.edit()
                .putString("tsite", "")
                .putString("jaldeno", "")
                .apply();

        Log.d("test", "" + Const.WaonLoginSuccess);
        // Other code sets these Const flags; each is turned into one JavaScript call on the page
        // and then reset, so the page hears about it only once.
        if(Const.WaonLoginSuccess) {
            Log.d("test", "call waonLogind");
            Util.runJavascript("$.waonLogind()");
            Const.WaonLoginSuccess = false;
        }

        if(Const.WaonLogoutSuccess) {
            Util.runJavascript("$.waonLogout()");
            Const.WaonLogoutSuccess = false;
        }

        //位置情報許可のチェック　
        if (checkPermissions()) {
            // With permission granted, updates start on every resume, matching the stop in
            // onPause.
            startLocationUpdates();
        }
        else if (mStartup) {
            // The permission dialog pauses and resumes the activity. Clearing mStartup keeps the
            // resume after a denial from asking again in a loop.
            requestPermissions();
            mStartup = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CookieManager cookieManager = CookieManager.getInstance();
        // Writes in-memory cookies to storage so they survive if the process is stopped while
        // paused.
        cookieManager.flush();

        // While a point-client screen has been opened, both sites' cookie strings are copied to
        // default preferences. onResume uses them to set the cookies again.
        if (mShowWaon) {
            //Cookieを保存
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            sharedPref.edit()
                    .putString("tsite", cookieManager.getCookie(Const.tsiteDomain))
                    .putString("jaldeno", cookieManager.getCookie("https://app.shop.example"))
                    .apply();
        }
        // Stops location work while the activity is not in the foreground; onResume starts it
        // again if permission allows.
        stopLocationUpdates();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // mRequestingLocationUpdates is unboxed here. It is never null because onCreate sets it to
        // false before anything can save state.
        outState.putBoolean(Const.KEY_REQUESTING_LOCATION_UPDATES, mRequestingLocationUpdates);
        outState.putParcelable(Const.KEY_LOCATION, mCurrentLocation);
        outState.putString(Const.KEY_LAST_UPDATED_TIME_STRING, mLastUpdateTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mWebView != null){
            if(isJsInterfaceEnabled) {
                isJsInterfaceEnabled = false;
            }
        }
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            //戻るボタン押された時の処理
            mWebView.goBack();
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void doFinish(){
        // The isFinishing check keeps a repeated exit request from calling finish twice.
        if(!this.isFinishing()){
            finish();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Local Method
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void changeScreenBrightnessToMax() {
        // 1.0 is the largest value screenBrightness accepts, so the window is at full brightness
        // while the flag is set.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = 1.0f;
        getWindow().setAttributes(params);
        mScreenBrightnessChanged = true;
    }

    private void restoreScreenBrightness() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Writes back the value captured in onCreate, for example -1, which lets the system
        // setting decide again, and clears the flag.
        params.screenBrightness = mScreenBrightness;
        getWindow().setAttributes(params);
        mScreenBrightnessChanged = false;
    }

    private void restoreScreenBrightnessTemprary() {
        // Writes back the saved brightness but leaves mScreenBrightnessChanged set, so a later
        // navigation still sees the flag and restores again.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = mScreenBrightness;
        getWindow().setAttributes(params);
    }

    private void initScreenBrightness() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Reads the window's current screenBrightness without changing it.
        mScreenBrightness = params.screenBrightness;
    }

    public static void waonSuccessLogin() {
        Log.d("test", "main callback");
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 位置情報機能
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void getLastLocation() {
        // Queries the fused client's last known location and stores it in mLastLocation when the
        // task completes. Without permission it returns at once. A failed or empty result leaves
        // the previous mLastLocation in place and is only logged.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLastLocation = task.getResult();
                        } else {
                            Util.debug("getLastLocation:exception"+task.getException() );
                        }
                    }
                });
    }

    private boolean checkPermissions() {
        // Only fine location is checked, so coarse-only permission counts as not granted.
        return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void startLocationPermissionRequest() {
        // The result arrives in onRequestPermissionsResult under the same request code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                Const.REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    private void requestPermissions() {
        // The rationale flag is true when the user has denied before without blocking further
        // prompts. That branch goes through showSnackbar, and only its action would ask again.
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {

            showSnackbar(R.string.permission_rationale, android.R.string.ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startLocationPermissionRequest();
                        }
                    });
        } else {
            startLocationPermissionRequest();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An empty grantResults array, which happens when the request is interrupted, is ignored,
        // as is any other request code.
        if (requestCode == Const.REQUEST_PERMISSIONS_REQUEST_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Granting only fetches the last location here. Updates start when the activity
                // resumes after the dialog.
                getLastLocation();
            } else {
                // On denial, the snackbar's action would open this app's system settings page in a
                // new task, where the user can grant the permission by hand.
                showSnackbar(R.string.permission_denied_explanation, R.string.settings,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        BuildConfig.APPLICATION_ID, null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });

            }
        }
    }

    private void createLocationRequest() {
        // Location
        try {
            // Builds a high-accuracy request at Const.UPDATE_INTERVAL_IN_MILLISECONDS, with
            // updates allowed as often as the fastest interval.
            mLocationRequest = new LocationRequest.Builder(Const.UPDATE_INTERVAL_IN_MILLISECONDS)
                    .setMinUpdateIntervalMillis(Const.FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .build();
        }
        catch (Exception e) {
            // If the builder throws, the older setter-based LocationRequest is used with the same
            // interval, fastest interval and priority.
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(Const.UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setFastestInterval(Const.FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    private void createLocationCallback() {
        // Runs for each batch of updates. It keeps the newest fix in mCurrentLocation and stamps
        // mLastUpdateTime, then logs the fix details.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                mCurrentLocation = locationResult.getLastLocation();
                mLastUpdateTime = Util.getNowDate();

                if(mCurrentLocation != null){
                    String provider = mCurrentLocation.getProvider();
                    // An accuracy of -1.0 in the log means the fix had no accuracy value.
                    Util.debug("location update! Provider: " + provider + ", Accuracy: " + (mCurrentLocation.hasAccuracy() ? mCurrentLocation.getAccuracy() : -1.0F) + "m, Lat: " + mCurrentLocation.getLatitude() + ", Lng: "+ mCurrentLocation.getLongitude());
                    if((provider != null) && provider.equals(LocationManager.GPS_PROVIDER)){
                        Util.debug("GPS location received!");
                    }
                } else {
                    Util.debug("location update! Location is null");
                }
            }
        };
    }

    private void buildLocationSettingsRequest() {
        // The settings check is built from mLocationRequest, so it tests exactly the priority and
        // intervals requested. BLE is marked as not needed.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        builder.setNeedBle(false);
        mLocationSettingsRequest = builder.build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled settings dialog is handled. It sets mLocationDenied so the failure path
        // below stops showing the dialog on later resumes. Any other result is ignored.
        if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == Activity.RESULT_CANCELED) {
            // The user was asked to change settings, but chose not to.
            mRequestingLocationUpdates = false;
            mLocationDenied = true;
        }
    }

    private void startLocationUpdates() {
        // The flag is set before the settings check finishes, so it reads true even if the check
        // then fails.
        mRequestingLocationUpdates = true;
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        // Permission is checked again because it can be revoked between the call
                        // and this callback.
                        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // Looper.myLooper is the main looper here, because listeners tied to an
                        // activity run on the main thread, so fixes arrive on the UI thread.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());

                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Every failure from the settings client is treated as an ApiException,
                        // and its status code picks the branch.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // The resolution dialog is shown only until the user has cancelled
                                // it once. Its outcome comes back through onActivityResult with
                                // REQUEST_CHECK_SETTINGS.
                                if(!mLocationDenied){
                                try {
                                    // Show the dialog by calling startResolutionForResult(), and check the
                                    // result in onActivityResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);

                                } catch (IntentSender.SendIntentException sie) {
                                    // ignored
                                }
                                }
                                break;
                            // Settings that cannot be fixed from a dialog end the request. Any
                            // other status code falls through the switch with nothing done.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                mRequestingLocationUpdates = false;
                        }
                    }
                });
    }

    private void stopLocationUpdates() {
        // The flag is cleared when the removal task completes, whether or not it succeeded.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        mRequestingLocationUpdates = false;
                    }
                });
    }

    private void postLocationToBrowser(){
        // Answers a page's GpsPositioning request 500 ms later on the main thread, through
        // mHandler rather than the bridge's thread. It picks a fix and calls $.gpsResult on the
        // page.
        mHandler.postDelayed(new Runnable(){
            @Override
            public void run(){
                // getLastLocation completes later, so the choice below uses the mLastLocation
                // stored by an earlier completion; this call refreshes it for the next request.
                getLastLocation();

                Location location = null;

                // The smaller accuracy radius is the better fix. With last at 12 m and current at
                // 30 m, the last-known fix wins. A tie, or a missing accuracy on either, picks the
                // current fix. If only one exists, that one is used.
                if(mLastLocation != null && mCurrentLocation != null){
                    if(mLastLocation.hasAccuracy() && mCurrentLocation.hasAccuracy()){
                        if(mLastLocation.getAccuracy() < mCurrentLocation.getAccuracy()){
                            location = mLastLocation;
                        } else {
                            location = mCurrentLocation;
                        }
                    } else {
                        location = mCurrentLocation;
                    }
                } else if(mLastLocation != null){
                    location = mLastLocation;
                } else if(mCurrentLocation != null){
                    location = mCurrentLocation;
                }

                if(location != null){
                    String lon = "" + location.getLongitude();
                    String lat = "" + location.getLatitude();
                    // Latitude comes before longitude. A fix at latitude 10.5 and longitude 20.25
                    // becomes "$.gpsResult(1,10.5,20.25)". With no fix the page gets a status of 0
                    // and zero coordinates.
                    Util.runJavascript("$.gpsResult(1," + lat + "," + lon + ")");
                } else {
                    Util.runJavascript("$.gpsResult(0,0,0)");
                }

            }
        }, 500);
    }

    private void postBrowseErrorPage(){
        // Loads the bundled offline page 500 ms later on the main thread, because the bridge's own
        // thread cannot call loadUrl.
        mHandler.postDelayed(new Runnable(){
            @Override
            public void run(){
                browseErorPage();
            }
        }, 500);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // JavaScript Interface
    //////////////////////////////////////////////////////////////////////////////////////
    public class JavaScriptInterface {
        // The page this bridge serves, set as each page of the main web view starts; the bottom
        // web view has no client and only ever shows the app's half card page.
        volatile String pageUrl = "https://app.shop.example/";

        @JavascriptInterface
        public String factory(String url){
            String resStr = "";
            // Calls from any page outside the app host get "" and have no effect.
            if (!isAppUrl(pageUrl)) {
                return resStr;
            }
            if (url.equals("native://exit")) {
                MainActivity.this.doFinish();

            } else {
                KMDocument doc = KMDocument.getInstance();

                Uri uri = Uri.parse(url);
                String mtd = uri.getHost();

                // Only the native scheme is handled; any other scheme falls through and returns
                // "".
                if(uri.getScheme().equals("native")){//NativeAPI?
                    if(mtd.equals("IsApplication")){
                        resStr = "1";
                    }else if(mtd.equals("openBrowser")){
                        String url_ = uri.getQueryParameter("url");
                        // openBrowser needs a non-empty url query parameter and always returns "",
                        // whether or not anything opened.
                        if(url_.length()>0){
                            Util.openBrowser(url_);
                        }
                        return resStr;
                    }else if(mtd.equals("IsPad")){
                        resStr = "0";
                    }else if(mtd.equals("PushToken")){
                        // The token can still be "" right after the first launch, until the fetch
                        // started in onCreate completes and stores it.
                        resStr = doc.getFCMToken();
                    }else if(mtd.equals("GpsPositioning")){
                        // Position and offline-page requests return "" at once; their result comes
                        // back later through JavaScript or a page load.
                        postLocationToBrowser();
                    }else if(mtd.equals("NoConnect")){
                        postBrowseErrorPage();
                    }else if(mtd.equals("WaonLogin")) {
                        // Each of these screen commands marks mShowWaon before calling the point
                        // client. If Const.waonPointClient is still null, this call throws on the
                        // bridge thread.
                        mShowWaon = true;
                        // WAON会員登録・ログイン
                        Const.waonPointClient.authenticate(new RegistrationMemberPageEventCallback());
                    }else if(mtd.equals("WaonNewUser")) {
                        mShowWaon = true;
                        // WAON新規会員登録
                        Const.waonPointClient.registrationMember(new RegistrationMemberPageEventCallback());
                    }else if(mtd.equals("WaonPointHistory")) {
                        mShowWaon = true;
                        // WAONポイント
                        Const.waonPointClient.showWaonPoint(new RegistrationMemberPageEventCallback());
                    }else if(mtd.equals("WaonHistory")) {
                        mShowWaon = true;
                        // WAON利用履歴
                        Const.waonPointClient.showWaonPointHistory(new RegistrationMemberPageEventCallback());
                    }else if(mtd.equals("WaonCard")) {
                        mShowWaon = true;
                        // WAONカード
                        Const.waonPointClient.showBarcode(new RegistrationMemberPageEventCallback());
                    }else if(mtd.equals("WaonMemberInfo")) {
                        mShowWaon = true;
                        // WAON会員情報
                        Const.waonPointClient.showUserProperties(new RegistrationMemberPageEventCallback());
                    }else if(mtd.equals("WaonPrivacy")) {
                        mShowWaon = true;
                        // WAONプライバシーポリシー(WAON)
                        Const.waonPointClient.showMemberCardInfo(new RegistrationMemberPageEventCallback());
                    }else if(mtd.equals("WaonInfo")) {
                        mShowWaon = true;
                        // WAONのお知らせ
                        Const.waonPointClient.showMemberCardInfo(new RegistrationMemberPageEventCallback());
                    }
                    else if(mtd.equals("WaonMemberCheck")) {
                        // Returns the stored user ID at once, or "" if none is stored, while
                        // fetchBarcode runs on its own with the callback.
                        FetchBarcodeRequestCallback callback = new FetchBarcodeRequestCallback();
                        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                        callback.waonUserID = prefs.getString(WAON_USER_ID, "");
                        Log.d("test", callback.waonUserID);
                        Const.waonPointClient.fetchBarcode(callback);
                        return callback.waonUserID;
                    }
                    else if(mtd.equals("WaonLogout")) {
                        // WaonLogout
                        Const.waonPointClient.discontinue(new DiscontinueRequestCallback());
                    }else if(mtd.equals("CheckVersion")) {
                        resStr =  "1";
                    }else if(mtd.equals("ReloadHarfCard")) {
                        reloadHarfCard();
                    }else if(mtd.equals("StartApp")) {
                        String[] packages = uri.getQueryParameter("package").split("\t");
                        String pkg = packages.length > 0 ? packages[0] : "";
                        String url_ = packages.length > 1 ? packages[1] : "";
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url_));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkg);
                            if (launchIntent != null) {
                                startActivity(launchIntent);
                            } else {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ee) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                    else if(mtd.equals("UpdateWelciaMember")) {
                        String code = uri.getQueryParameter("code");
                        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();

                        // Only the exact string "true" stores true. Any other value, or a missing
                        // code, stores false, and reloadHarfCard then does nothing.
                        if("true".equals(code)){
                            editor.putBoolean(WELCIA_MEMBER_CODE, true);
                        }
                        else{
                            editor.putBoolean(WELCIA_MEMBER_CODE, false);
                        }
                        editor.apply();
                    }
                    else if(mtd.equals("WaonInit")) {
                        // The query value comes back decoded, and each "=" is written back as
                        // "%3D"; "abc==" is stored as "abc%3D%3D".
                        String code = uri.getQueryParameter("code")
                                            .replace("=", "%3D");

                        // Runs only while no client exists and the code is not the literal "null".
                        // Later WaonInit calls leave the stored ID and the existing client as they
                        // are.
                        if(Const.waonPointClient == null && !code.equals("null")) {
                            // Saving and creating the client are posted to the UI thread. The ID
                            // is saved before initWaonAPI, so later resumes can build the client
                            // from preferences even if this attempt fails.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("test", code);
                                    SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString(WAON_USER_ID, code);
                                    editor.apply();
                                    try {
                                        initWaonAPI(code);
                                    } catch (Exception e) {
                                        Log.e("code", e.getMessage());
                                    }
                                }
                            });
                        }
                    }
                }
            }
            return resStr;
        }

        /**
         * Shows page text in a native OK dialog, and only for pages on the app host. The dialog is
         * built on the UI thread with Stub.myApp, the activity last registered there, as its
         * context.
         */
        @JavascriptInterface
        public void showAlert(String strMsg){
            if (!isAppUrl(pageUrl)) {
                return;
            }
            runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(Stub.myApp);
                builder.setMessage(strMsg)
                        .setPositiveButton("OK", null)
                        .show();
            });
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Botton Menu
    //////////////////////////////////////////////////////////////////////////////////////
    public void onHome(View v) {
        // The seven tab handlers pass the numbers 1 to 7 to doTabCommand, and its switch maps each
        // number to a page.
        doTabCommand(1);

    }
    public void onCoupon(View v) {
        doTabCommand(2);

    }
    public void onInfo(View v) {
        doTabCommand(3);

    }
    public void onShop(View v) {
        doTabCommand(4);

    }
    public void onMember(View v) {
        doTabCommand(5);
    }
    public void onTPoint(View v) {
        doTabCommand(6);
    }
    public void onWaon(View v) {
        doTabCommand(7);
    }

    /**
     * Loads the page for a tab number. It drops taps during the one-second lockout and shows a
     * no-connection alert when offline. Numbers outside 1 to 7 only start the lockout.
     */
    private void doTabCommand(int tabCommand) {
        if(!isTabClickable)return;
        
        // Ignore further tab taps for one second
        isTabClickable = false;
        // The lockout starts before the connection check, so an offline tap also blocks taps for
        // one second.
        new Handler(Looper.getMainLooper()).postDelayed(() -> isTabClickable = true,1000L);
        
        if(!Util.isConnected(Stub.myApp)){
            Util.alert(this, "", getString(R.string.no_connection));
            return;
        }
        // The web view is looked up through Stub.myApp rather than this activity's own field.
        final WebView wv = Stub.myApp.findViewById(R.id.webview);
        switch(tabCommand){

            case 1:
                // Home
                wv.loadUrl("https://app.shop.example/app/user/index");
                break;
            case 2:
                // Coupon
                wv.loadUrl("https://app.shop.example/app/couponlist/index");
                break;
            case 3:
                // Info
                wv.loadUrl("https://app.shop.example/app/info/index");
                break;
            case 4:
                // Shop
                wv.loadUrl("https://app.shop.example/app/shop/index");
                break;
            case 5:
                //Member
                wv.loadUrl("https://app.shop.example/app/user/detail");
                break;
            case 6:
                // TPoint
                wv.loadUrl("https://app.shop.example/app/user/tabpuccard");
                break;
            case 7:
                // WAON
                FetchBarcodeRequestCallback callback = new FetchBarcodeRequestCallback();
                // The point client's barcode fetch runs first, and the tab page loads only after
                // it reports success or error. Both callbacks load the same page.
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                callback.waonUserID = prefs.getString(WAON_USER_ID, "");
                // runOnUiThread sends loadUrl to the main thread whichever thread the client uses
                // for its callbacks.
                callback.callback = (s1,s2)-> {
                    runOnUiThread(() -> wv.loadUrl("https://app.shop.example/app/waon/tab"));
                };
                callback.errorCallback = (s1, s2) -> {
                    runOnUiThread(() -> wv.loadUrl("https://app.shop.example/app/waon/tab"));
                };
                // With no client yet, the tab page loads straight away and no fetch is made.
                if (Const.waonPointClient == null) {
                    wv.loadUrl("https://app.shop.example/app/waon/tab");
                    break;
                }
                Const.waonPointClient.fetchBarcode(callback);
                break;
            default:
                break;
        }
    }

    // Snackbar display is disabled; nothing is shown.
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
    }

    /**
     * Creates the shared point client once and stores it in Const.waonPointClient. If a client
     * already exists, it does nothing.
     */
    private void initWaonAPI(String waonUserID) throws Exception {
        if (Const.waonPointClient == null) {
            // A null or empty user ID throws, and callers only log it. An exception from reading
            // the licence file or creating the client is logged too. Either way the client stays
            // null, so the next call tries again.
            if (waonUserID == null || "".equals(waonUserID)) {
                throw new Exception("WAON初期化時にcodeが空白でした");
            }
            try {
                // The licence file's text, joined into one string by readLicences, is passed to
                // the client's constructor.
                String licence = readLicences(Const.WaonLicenceFile);
                Const.waonPointClient = new WaonPointClient(getApplicationContext(), licence, "YOUR_PARTNER_ID", waonUserID);
            }catch (Exception e){
                Log.e("test","aaaaa = "+e.getMessage());
            }
        }
    }

    /**
     * Reads an asset file as one string with its line breaks removed. A file holding "AB" and "CD"
     * on two lines gives "ABCD". try-with-resources closes the stream, and read errors reach the
     * caller as IOException.
     */
    private String readLicences(String fileName) throws IOException {
        StringBuilder licences = new StringBuilder("");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(fileName)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                licences.append(line);
            }
            return licences.toString();
        }
    }

    /**
     * All loads in the main web view go through here, so the navigation hooks see them in
     * onPageStarted.
     */
    private void browse(String url) {
        mWebView.loadUrl(url);
    }

    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "app.shop.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Loads notconnect.html from the bundled assets.
     */
    private void browseErorPage() {
        mWebView.loadUrl(html_url + "notconnect.html");
    }

    // Cookieを展開
    private void restoreCookie(CookieManager cookieManager, String domain, String cookieStr) {

        // Cookieストアの中身を更新。
        if ("".equals(cookieStr) == false) {

            // get cookie KEYVALUE
            String[] cookiekeyvalue = cookieStr.split(";");

            // set cookie from cookie KEYVALUE
            for (String cookie : cookiekeyvalue) {
                // The stored string is split on ";" and each piece is set as its own cookie.
                // Cookies for Const.tsiteDomain get path "/" and Secure. The app site's cookies
                // get path "/", the .shop.example domain and an expires attribute.
                if (domain.equals(Const.tsiteDomain)) {
                    cookieManager.setCookie(domain, cookie + "; path=/; Secure");

                } else {
                    cookieManager.setCookie(domain, cookie + "; path=/; domain=.shop.example; expires=7000");
                }

            }
        }
    }

    /**
     * Refreshes and shows the bottom sheet. It runs only when the flag stored by
     * UpdateWelciaMember is true and a point client exists; otherwise the sheet stays as it was.
     */
    private void reloadHarfCard() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if(!prefs.getBoolean(WELCIA_MEMBER_CODE, false) || Const.waonPointClient == null){
            return;
        }
        FetchBarcodeRequestCallback callback = new FetchBarcodeRequestCallback();
        callback.waonUserID = prefs.getString(WAON_USER_ID, "");
        // On a successful fetch, the two values go into the bottom page's query, and the sheet
        // becomes visible on the UI thread. Values "123" and "45" load
        // ".../app/waon/harf?reload=true&code=123&point=45".
        callback.callback = (s1,s2)-> {
            runOnUiThread(() ->{
                ((WebView)findViewById(R.id.bottomWebView)).loadUrl("https://app.shop.example/app/waon/harf?reload=true&code=" + s1 + "&point=" + s2);
                findViewById(R.id.bottomSheetLayout).setVisibility(LinearLayout.VISIBLE);
            });
        };
        // Only a success callback is set, so after a failed fetch the sheet is not shown.
        Const.waonPointClient.fetchBarcode(callback);
    }
}
