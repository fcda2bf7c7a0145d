/*
 * Handles the point SDK's barcode-fetch result. On success it passes the barcode value and total
 * points to the optional callback, then runs a page JavaScript function on the UI thread with
 * waonUserID and the barcode value. Each failure method passes the SDK's message and 0 to
 * errorCallback when that is set. The callers must assign waonUserID and both callback fields
 * before the request completes.
 */
package jp.co.jaldeno.jaldeno_app.waon.callback;

import android.util.Log;

import java.util.function.BiConsumer;

import jp.co.alnevan.waonpoint.wpsdk.callback.WebApiRequestCallback;
import jp.co.alnevan.waonpoint.wpsdk.model.BarcodeInfo;
import jp.co.jaldeno.jaldeno_app.Stub;
import jp.co.jaldeno.jaldeno_app.Util;

public class FetchBarcodeRequestCallback  implements WebApiRequestCallback<BarcodeInfo> {
    // 成功時のコールバック
    public BiConsumer<String,Long> callback;

    // 失敗時のコールバック
    public BiConsumer<String,Long> errorCallback;

    /**
     * If it is never assigned, the page function receives an empty string as the user ID.
     */
    public String waonUserID = "";
    @Override
    public void onSuccess(BarcodeInfo barcodeInfo) {
      Log.d("test",waonUserID + ", " + barcodeInfo.getValue());
      if (callback != null) {
        // The callback runs on whatever thread the SDK uses to deliver onSuccess; only the
        // JavaScript below is moved to the UI thread.
        this.callback.accept(barcodeInfo.getValue(), barcodeInfo.getTotalPoint());
      }
      Log.d("test","successWaon");
            // runJavascript touches the WebView, so it is posted to the UI thread here.
            Stub.myApp.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Log.d("test","successWaon2");

                Util.runJavascript(
                  "$.waonWelciaMember('" + waonUserID + "','" + barcodeInfo.getValue() + "')");
              }
            });
    }

  @Override
  public void onConnectionFailure(String s) {
      // 0 is passed as the point total because a failed request has none.
      if (this.errorCallback != null) {
        this.errorCallback.accept(s, 0L);
      }
    }

  @Override
  public void onMemberAuthenticationFailure(String s) {
      if (this.errorCallback != null) {
        this.errorCallback.accept(s,0L);
      }
    }

  @Override
  public void onMemberStatusValidationFailure(String s) {
    if (this.errorCallback != null) {
      this.errorCallback.accept(s, 0L);
    }
  }

  @Override
  public void onTokenValidationFailure(String s) {
    if (this.errorCallback != null) {
      this.errorCallback.accept(s, 0L);
    }
  }

  @Override
  public void onAppValidationFailure(String s) {
    if (this.errorCallback != null) {
      this.errorCallback.accept(s, 0L);
    }
  }

  @Override
  public void onFailure(String s) {
    if (this.errorCallback != null) {
      this.errorCallback.accept(s, 0L);
    }
  }
}
