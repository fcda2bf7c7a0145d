/*
 * Static helpers for an app built around one WebView screen: opening URLs, checking connectivity,
 * running JavaScript in the WebView or clearing its cache, reading the package version, showing
 * alert and confirm dialogs, copying a JSONArray without one element, formatting and parsing
 * dates, and logging. Most helpers reach the UI through the shared static Stub.myApp, so it must
 * be set before they are called. The WebView helpers do nothing unless that object is a
 * MainActivity. The dialog overloads that take resource ids turn them into strings through
 * Stub.myApp and hand off to the Context-based versions.
 */
package jp.co.jaldeno.jaldeno_app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

public class Util {
  //ブラウザでのURLオープン
  public static String openBrowser(String url) {
    // The return value is always an empty string. If no installed app can handle the URI,
    // startActivity throws ActivityNotFoundException, which is not caught here.
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    Stub.myApp.startActivity(intent);
    return "";
  }

  //インターネット接続判定
  public static boolean isConnected(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);

    // No active network at all counts as offline, so the result is false rather than a null
    // dereference.
    if (cm.getActiveNetworkInfo() != null) {
      return cm.getActiveNetworkInfo().isConnected();
    }

    return false;
  }

  /**
   * Splits a call-like string into its name and arguments, trimming each part and stripping quote
   * marks, for example "foo('a', 'b')" gives ["foo", "a", "b"].
   */
  static public String[] parseJavaSript(String src) {

    // Every '(', ',' and ')' is a split point, even one inside a quoted argument. Limit 0 drops
    // trailing empty strings, so the empty piece after the closing ')' disappears.
    String dat[] = src.split("[(,)]", 0);
    for (int cnt = 0, l = dat.length; cnt < l; cnt++) {
      dat[cnt] = dat[cnt].trim();
      // At most one single quote is removed from each end; double quotes are left as they are.
      if (dat[cnt].startsWith("\'")) {
        dat[cnt] = dat[cnt].substring(1);
      }
      if (dat[cnt].endsWith("\'")) {
        dat[cnt] = dat[cnt].substring(0, dat[cnt].length() - 1);
      }
    }
    return dat;
  }

  /**
   * WEBViewキャッシュクリア
   */
  static public void clearBrowserCache() {
    // The cache is cleared later, when Stub.mHandler runs the posted task, not before this method
    // returns; clearCache(true) also deletes the cache files on disk.
    if (Stub.myApp instanceof MainActivity) {
      final WebView wv = Stub.myApp.findViewById(R.id.webview);

      try {
        Stub.mHandler.post(new Runnable() {
          @Override
          public void run() {
            wv.clearCache(true);
          }
        });
      } catch (Exception e) {
        // This catch covers only the post call; an exception thrown inside run() is not caught
        // here.
        Util.error(e.getMessage(), e);
      }
    }
  }

  /**
   * Callers in the callbacks reach this through runOnUiThread, because WebView calls belong on the
   * UI thread. The result callback is null, so any value the script returns is discarded.
   */
  static public void runJavascript(final String src) {
    Log.d("test", "RUN JAVASCRIPT:" + src);
    if (Stub.myApp instanceof MainActivity) {
      final WebView wv = Stub.myApp.findViewById(R.id.webview);

      try {
        wv.evaluateJavascript("javascript:" + src, null);
      } catch (Exception e) {
        Util.error(e.getMessage(), e);
      }
    }
  }

  /**
   * アプリのバージョンを取得
   *
   * @return バージョン
   */
  public static String getApplicationVerionName() {
    // Stays an empty string if the package lookup fails.
    String versionName = "";

    PackageManager packageManager = Stub.myApp.getPackageManager();
    try {
      PackageInfo packageInfo = packageManager
          .getPackageInfo(Stub.myApp.getPackageName(), 0);
      versionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return versionName;
  }

  /**
   * バージョンコード
   */
  public static int getApplicationVerionCode() {
    // -1 is returned when the package lookup fails, so callers can tell that case from a real
    // version code.
    int result = -1;

    PackageManager packageManager = Stub.myApp.getPackageManager();
    try {
      PackageInfo packageInfo = packageManager
          .getPackageInfo(Stub.myApp.getPackageName(), 0);
      result = packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return result;
  }
  /**
   * アラートを表示します
   *
   * @param titleId
   * @param messageId
   */
  static public void alert(int titleId, int messageId) {
    // Both ids must be valid string resources, or getString throws before any dialog is built.
    Util.alert(Stub.myApp, Stub.myApp.getString(titleId), Stub.myApp.getString(messageId));
  }

  /**
   * アラートを表示します
   *
   * @param context
   * @param title
   * @param message
   */
  static public void alert(final Context context, final String title, final String message) {

    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // A null or empty title or message is skipped, so the dialog can show with no title or no
    // body.
    if (title != null && title.length() > 0) {
      builder.setTitle(title);
    }
    if (message != null && message.length() > 0) {
      builder.setMessage(message);
    }
    builder.setIcon(android.R.drawable.ic_dialog_info);
    // The dialog is not cancelable, so the back key cannot close it; only the OK button dismisses
    // it.
    builder.setCancelable(false);

    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    });

    builder.show();
  }

  static public void confirm(final int titleId, final int messageId,
      DialogInterface.OnClickListener onPosClicked, DialogInterface.OnClickListener onNegClicked) {
    Util.confirm(Stub.myApp, Stub.myApp.getString(titleId), Stub.myApp.getString(messageId),
        onPosClicked, onNegClicked);
  }

  /**
   * 確認ダイアログの表示
   */
  static public void confirm(final Context context, final String title, final String message,
      DialogInterface.OnClickListener onPosClicked, DialogInterface.OnClickListener onNegClicked) {

    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    if (title != null && title.length() > 0) {
      builder.setTitle(title);
    }
    if (message != null && message.length() > 0) {
      builder.setMessage(message);
    }
    builder.setIcon(android.R.drawable.ic_dialog_info);
    // Used for either button whose handler is null, so that button just closes the dialog.
    DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    };
    builder.setPositiveButton("はい", onPosClicked == null ? close : onPosClicked);
    builder.setNegativeButton("いいえ", onNegClicked == null ? close : onNegClicked);
    // Back and search keys are consumed so they cannot close the dialog; every other key is passed
    // on by returning false.
    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
          return true;
        }
        return false;
      }
    });

    builder.show();
  }

  /**
   * JSONArrayの要素を一つRemoveします
   *
   * @param source
   * @param position
   */
  public static JSONArray RemoveJSONArray(JSONArray source, int position) {
    // Builds a new array and leaves source untouched, for example [a, b, c] with position 1 gives
    // [a, c]. A position outside 0..length-1 yields a full copy. If get throws, the copy made so
    // far is returned.
    JSONArray replace = new JSONArray();

    try {
      for (int i = 0; i < source.length(); i++) {
        if (i != position) {
          replace.put(source.get(i));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return replace;
  }
  /**
   * 現在日時を文字列型で返します
   */
  static public String getNowDate() {
    return getNowDate("yyyy/MM/dd HH:mm:ss");
  }

  /**
   * 現在日時を文字列型で返します
   *
   * @param format
   */
  static public String getNowDate(String format) {
    return getFormatDate(format, System.currentTimeMillis());
  }

  /**
   * 現在日時を数値型で返します
   */
  static public long getNowDateToLong() {
    // Formats the current time as yyyyMMdd and parses it back, which drops the time of day and
    // gives the epoch milliseconds of local midnight today.
    return getFormatStringToTime("yyyyMMdd", getNowDate("yyyyMMdd"));
  }

  /**
   * 日付フォーマットを変換して返します
   *
   * @param format
   * @param date
   */
  static public String getFormatDate(String format, long date) {
    // SimpleDateFormat uses the device's default locale and time zone, and a new instance is built
    // on each call.
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    return sdf.format(new Date(date));
  }

  /**
   * 日付文字列を数値型に変換します
   *
   * @param format
   * @param str
   */
  static public long getFormatStringToTime(String format, String str) {
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    // Stays 0 when parsing fails, which is the same value as the epoch itself.
    long rtn = 0;
    try {
      Date date = sdf.parse(str);
      rtn = date.getTime();
    } catch (Exception e) {
    }

    return rtn;
  }

  /**
   * デバッグメッセージを出力します
   *
   * @param str
   */
  static public void debug(String str) {
    Log.d(Const.LogTag, str);
  }

  static public void debugLog(String str) {
    try {
      // Appends to debug.log in the app's files directory. No newline is added, so callers must
      // include their own separators.
      String fn = Stub.myApp.getFilesDir() + "/debug.log";
      FileOutputStream fos = null;
      OutputStreamWriter osw = null;
      BufferedWriter bw = null;
      try {
        File file = new File(fn);
        fos = new FileOutputStream(file, true);
        osw = new OutputStreamWriter(fos, "UTF-8");
        bw = new BufferedWriter(osw);
        bw.write(str);
        bw.flush();
      } catch (Exception e) {
      } finally {
        // Streams are closed from the outermost writer inward, and errors while closing are
        // ignored. The outer catch also absorbs failures while building the path, so this method
        // never throws.
        try {
          if (bw != null) bw.close();
          if (osw != null) osw.close();
          if (fos != null) fos.close();
        } catch (Exception e) {
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * エラー
   *
   * @param msg
   * @param e
   */
  static public void error(String msg, Exception e) {
    Log.e(Const.LogTag, msg, e);
  }

  static public void assertion(boolean b, String msg) {
  }

  /**
   * トースト表示
   *
   * @param str
   */
  static public void toast(String str) {
    Rect rect = new Rect();
    Window window = Stub.myApp.getWindow();
    // rect.top is the top of the visible area, so with rect.top of 63 the toast is pushed 63
    // pixels down and appears just below the top inset.
    window.getDecorView().getWindowVisibleDisplayFrame(rect);

    Toast toast = Toast.makeText(Stub.myApp, str, Toast.LENGTH_LONG);
    // 画面上部中央、表示領域の上端に合わせて表示
    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, rect.top);
    toast.show();
  }
}
