/*
 * Entry Activity that checks Play services, asks once for notification permission on Android 13
 * and later, then routes. A VIEW intent with the app's URL scheme and a non-empty "url" query
 * parameter goes straight to MainActivity with that URL; anything else goes to SplashActivity. The
 * permission prompt is remembered as a "checked" flag in the "jaldeno_keys" preferences.
 * onRequestPermissionsResult re-runs startCreate so routing continues whether permission was
 * granted or denied. The external link download starts in onCreate alongside this.
 */
package jp.co.jaldeno.jaldeno_app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class StartupActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static String PREFERENCE_NAME = "jaldeno_keys";
    private static String CHECK_PUSH_NOTIFICATION = "check_push_notification";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before dowloadExternalData, which opens preferences through Stub.myApp.
        Stub.myApp = this;
        if (Stub.mHandler == null) {
            Stub.mHandler = new Handler();
        }

        startCreate();

        KMDocument.getInstance().dowloadExternalData();

    }

    /**
     * A finish() inside checkPlayServiceAvailable does not return from this method, so the routing
     * below still runs.
     */
    private void startCreate(){
        //対象のバージョンチェックと権限処理
        //PlayServiceチェック
        checkPlayServiceAvailable();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            String flgValue = sharedPreferences.getString(CHECK_PUSH_NOTIFICATION, "");

            // An empty flag means the prompt was never shown; returning here defers routing until
            // onRequestPermissionsResult calls back into startCreate.
            if ("".equals(flgValue)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_PERMISSION);
                return;
            }
        }

        // Reading the token also persists an in-memory token if preferences hold none; only
        // whether it is set gets logged.
        String fcmToken = KMDocument.getInstance().getFCMToken();
        Util.debug("FCMToken " + (fcmToken == null || fcmToken.isEmpty() ? "not set" : "set"));

        doFinish();
    }

    private void doFinish(){

        String url = "";
        Intent receivedIntent = this.getIntent();

        if(Intent.ACTION_VIEW.equals(receivedIntent.getAction())){
            Uri data = receivedIntent.getData();
            if(data != null && data.toString().indexOf(Const.URL_SCHEME) == 0){
                String query = data.getQueryParameter("url");
                if(query != null && query.length() > 0){
                    // getQueryParameter has decoded it already
                    url = query;
                }
            }
        }

        Intent intent = null;
        if(!"".equals(url)){
            intent = new Intent(Stub.myApp, MainActivity.class);
            intent.putExtra(Const.EXTRA_URL, url);
        }else{
            intent = new Intent(this, SplashActivity.class);
        }
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Request codes that tell the callbacks apart; only REQUEST_PERMISSION is handled in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION = 2382;
    private final int REQUEST_GOOGLE_PLAY_SERVICES = 2381;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The flag is stored whatever grantResults holds, so a denied user is not asked again by
        // this code.
        if(requestCode == REQUEST_PERMISSION){

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(CHECK_PUSH_NOTIFICATION, "checked");
            editor.apply();
            startCreate();
        }

    }

    private void checkPlayServiceAvailable() {
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if(availability != ConnectionResult.SUCCESS){
            //リカバリーできるエラーの場合、GooglePlayServicesからダイアログが表示されるらしい
            GoogleApiAvailability.getInstance().showErrorDialogFragment(this, availability, REQUEST_GOOGLE_PLAY_SERVICES);
            finish();
        }
    }

}
