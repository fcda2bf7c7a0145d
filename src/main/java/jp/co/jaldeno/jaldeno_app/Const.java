/*
 * Holds app-wide constants plus a few mutable static fields. It covers server URLs built from one
 * domain, location-update timing, intent and bundle keys, request codes, SDK configuration
 * strings, and default URL lists. KMDocument falls back to these default lists when its downloaded
 * lists are missing or empty.
 */
package jp.co.jaldeno.jaldeno_app;

import jp.co.alnevan.waonpoint.wpsdk.WaonPointClient;

public class Const {

    public static final String LogTag = "now debug";

    //本番か開発かを制御するValue
    public static final boolean isProduct = false;

    //　プロダクトURL
    public static final String domain = "https://mobile.shop-app.example";
    /**
     * KMDocument.dowloadExternalData fetches this JSON with a "?V=" millisecond timestamp appended
     * and reads its link_id, external_urls and brightness_max_urls keys.
     */
    public static final String tcardDomain = domain + "/external_link_android.json";
    public static final String tsiteDomain = "https://tsite.jp";

    public static final String startPage = domain + "/app/user/index";
    public static final String harfDialogWaonPage = domain + "/app/waon/harf";
    

    /**
     * 1000 * 60 * 10 = 600000 ms, i.e. ten minutes; the fastest interval below is 600000 / 10.0 =
     * 60000 ms, one minute, computed in double and cast back to long.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000 * 60 * 10;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = (long) (UPDATE_INTERVAL_IN_MILLISECONDS / 10.0);
    /**
     * StartupActivity only treats a VIEW intent as a deep link when its data string begins with
     * exactly this prefix.
     */
    public static final String URL_SCHEME = "jp.co.jaldeno://";	//URLスキーム
    /**
     * StartupActivity puts the decoded deep-link URL under this key when it launches MainActivity
     * directly.
     */
    public static final String EXTRA_URL = "EXTRA_URL";//Intentに渡すURLのキー
    public final static String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates";
    public final static String KEY_LOCATION = "location";
    public final static String KEY_LAST_UPDATED_TIME_STRING = "last-updated-time-string";
    public static final int REQUEST_PERMISSIONS_REQUEST_CODE = 2380;
    public static final int REQUEST_CHECK_SETTINGS = 1;
    public static final int AppVersion = 1;

    /********************** 以下 WAON関係の定数 ***********************/

    // ◆ WAONポイント関連定数

    // アプリケーションID
    public static final String WaonApplicationID = "YOUR_WAON_APPLICATION_ID";

    // ショップコード
    public static final String WaonShopCode = "YOUR_WAON_SHOP_CODE";

    // クラブ組織ID
    public static final String WaonClubOrgId = "8113";

    // 発行者コード
    public static final String WaonIssuerCode = "5000056";

    // 公共コード
    public static final String WaonPublicCode = "5000056";

    // ライセンスファイル
    public static final String WaonLicenceFile = "jaldeno_product.lic";

    /**
     * A non-final static starting at null, so it is one slot shared and replaceable by any class
     * in the process, as are the two Boolean flags below.
     */
    public static WaonPointClient waonPointClient = null;

    //　WAON
    public static Boolean WaonLoginSuccess = false;
    public static Boolean WaonLogoutSuccess = false;


    /********************** 以下 外部URL定数 ***********************/
    /*
     * 外部ブラウザで開くURLの既定値
     */
    public static final String[] openBrowserUrls = {
        	"https://mi-ke.tsite.jp/",
        	"https://web.tsite.jp/app/official/mbt/paypay/",
        	"https://tsite.jp/tm/pc/login/STKIp0008001.do",
        	"https://info.tsite.jp/",
        	"https://tclo2.tsite.jp/",
        	"https://web.tsite.jp/tmoney/serv/charge/",
        	"https://tsite.jp/tm/pc/tmoney/",
        	"http://tsite.jp/tapp/al/sort_url/",
        	"https://tsite.jp/tapp/al/sort_url/",
        	"https://paypay.onelink.me/Js8M/5d1a488"
    };

    /*
     * 画面の明るさを最大にする対象URLの既定値
     */
    public static final String[] brightnessMaxUrls = {
        	"https://tsite.jp/tm/pc/mbt/STKIp2601001.do"
    };

}
