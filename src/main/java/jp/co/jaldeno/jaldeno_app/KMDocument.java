/*
 * Keeps the FCM token and two URL lists in one process-wide singleton. They are backed by the
 * "APP_SETTING" preferences of whichever Activity Stub.myApp holds. The token always goes to
 * memory and is written to preferences only once an Activity exists; a token arriving earlier is
 * persisted by the next getFCMToken call. dowloadExternalData first restores the URL lists from
 * cached JSON, then fetches fresh JSON on a background thread; when the JSON's link_id differs
 * from the cache, it stores and re-parses it. Both getters fall back to Const defaults while a
 * list is null or empty.
 */
package jp.co.jaldeno.jaldeno_app;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KMDocument {

    private static final KMDocument instance = new KMDocument();
    private static String PREFER_FILENAME = "APP_SETTING";
    private static String FCM_TOKEN = "fcm_token";
    private static String EXTERNAL_LINK = "external_link";

    public static KMDocument getInstance() {
        return instance;
    }

    private KMDocument() {}

    private String mFcmToken = "";

    /**
     * Null until parseUrlsHelper succeeds for the matching key; assigned from the caller's thread
     * for cached data and from the download thread for fresh data.
     */
    private String[] mExternalUrls = null;
    private String[] mBrightnessMaxUrls = null;

    /**
     * Removes every key in the file, including the token and cached link JSON, but leaves the
     * in-memory fields as they are; it does nothing while no Activity is registered.
     */
    public void resetPreferences() {
        if (Stub.myApp == null) return;
        Stub.myApp.getSharedPreferences(PREFER_FILENAME, Activity.MODE_PRIVATE).edit().clear().apply();
    }

    public void storeFCMToken(String token) {
        mFcmToken = token;  //常にバッキングフィールドを更新する
        if (Stub.myApp == null) return;
        SharedPreferences data = Stub.myApp.getSharedPreferences(PREFER_FILENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putString(FCM_TOKEN, token);
        editor.apply();
    }

    /**
     * Preferences win when non-empty. With no Activity the memory copy is returned. For example, a
     * token "abc" received before any Activity sits only in mFcmToken; once an Activity exists the
     * stored value reads "", so "abc" is written and returned.
     */
    public String getFCMToken() {
        if(Stub.myApp == null) return mFcmToken;
        SharedPreferences data = Stub.myApp.getSharedPreferences(PREFER_FILENAME, Activity.MODE_PRIVATE);
        String token = data.getString(FCM_TOKEN, "");
        if("".equals(token)){
            //保存されたトークンがなければ、バッキングフィールドを保存して、それを返す
            //保存されたトークンより、バッキングフィールドのほうが最新であるため
            storeFCMToken(mFcmToken);
            token = mFcmToken;
        }
        return token;
    }

    /**
     * Requires Stub.myApp to be non-null, since preferences are opened before any check;
     * StartupActivity sets it before calling.
     */
    public void dowloadExternalData(){
        SharedPreferences data = Stub.myApp.getSharedPreferences(PREFER_FILENAME, Activity.MODE_PRIVATE);
        String stored = data.getString(EXTERNAL_LINK, "");
        // The cached copy is parsed synchronously so the getters return downloaded lists straight
        // away, without waiting for the network.
        if(stored.length() > 0){
            try {
                JSONObject parsed = new JSONObject(stored);
                parseUrlsHelper(parsed);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // shutdown() right after execute lets the one queued download finish and then ends the
        // thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            HttpsURLConnection conn = null;
            try {
                // Appending the current epoch milliseconds makes each request URL distinct.
                String url = Const.tcardDomain + "?V=" + System.currentTimeMillis();
                StringBuffer sb = new StringBuffer();
                try {
                    conn = (HttpsURLConnection) new URL(url).openConnection();
                    if (conn == null) {
                        return;
                    }
                    // Five-second connect timeout; a read timeout of 0 means reads may wait
                    // indefinitely.
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(0);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.setDoOutput(false);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 4.1.1; Nexus 7 Build/JRO03S) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19");

                    conn.connect();
                    // On any status other than 200 the buffer stays empty, so new JSONObject("")
                    // below throws, the outer catch logs it, and nothing is stored.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    }
                } catch (Exception e) {
                    // On a network failure the lists restored from the cache stay in use.
                    return;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                if (sb.length() < 0) {
                    //エラーの場合、保存されてたデータで更新する
                    return;
                }

                JSONObject prevData = null;
                if (stored.length() > 0) {
                    prevData = new JSONObject(stored);
                }
                JSONObject parsed = new JSONObject(sb.toString());
                if (prevData != null) {
                    try {
                        // Equal link_id means the cached JSON, already parsed above, is current,
                        // so nothing is written; if either side lacks link_id the exception is
                        // logged and the new JSON is stored anyway.
                        if (parsed.getInt("link_id") == prevData.getInt("link_id")) {
                            //No need to update.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                SharedPreferences.Editor editor = data.edit();
                editor.putString(EXTERNAL_LINK, sb.toString());
                editor.apply();
                // Stores the raw response, not the parsed object, so the next start re-parses
                // exactly what was downloaded.
                parseUrlsHelper(parsed);

            }catch (Exception e){
                e.printStackTrace();
            }
        });
        executor.shutdown();
    }

    /**
     * The two keys are parsed independently: if one is missing or not an array, that list keeps
     * its previous value while the other is still replaced, always as a whole array.
     */
    void parseUrlsHelper(JSONObject data) {
        try {
            JSONArray urls = data.getJSONArray("external_urls");
            String[] results = new String[urls.length()];
            for (int i = 0, l = urls.length(); i < l; i++) {
                results[i] = urls.getString(i);
            }
            mExternalUrls = results;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONArray urls = data.getJSONArray("brightness_max_urls");
            String[] results = new String[urls.length()];
            for (int i = 0, l = urls.length(); i < l; i++) {
                results[i] = urls.getString(i);
            }
            mBrightnessMaxUrls = results;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * A downloaded list with at least one entry wins; otherwise the Const default is returned.
     */
    String[] getExternalUrls() {
        if(mExternalUrls != null && mExternalUrls.length >= 1) return mExternalUrls;
        return Const.openBrowserUrls;
    }
    String[] getBrightnessMaxUrls() {
        if(mBrightnessMaxUrls != null && mBrightnessMaxUrls.length >= 1) return mBrightnessMaxUrls;
        return Const.brightnessMaxUrls;
    }
}
