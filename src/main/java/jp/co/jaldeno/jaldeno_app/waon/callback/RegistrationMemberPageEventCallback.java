/*
 * Reacts to page events from the point SDK's member screen. A successful authentication sets
 * Const.WaonLoginSuccess and calls a page JavaScript function. A failure whose message is exactly
 * "already have token" calls the same function. A discontinue success sets
 * Const.WaonLogoutSuccess, and the other events only log.
 */
package jp.co.jaldeno.jaldeno_app.waon.callback;

import android.util.Log;

import jp.co.alnevan.waonpoint.wpsdk.callback.PageEventCallback;
import jp.co.jaldeno.jaldeno_app.Const;
import jp.co.jaldeno.jaldeno_app.Stub;
import jp.co.jaldeno.jaldeno_app.Util;

public class RegistrationMemberPageEventCallback implements
        PageEventCallback {

    @Override
    public void onPageClosed() {
        Log.d("test","onPageClosed");
    }

    @Override
    public void onAuthLimitFailure(String s) {
    Log.d("test",s + "CCCCC");
    }

    @Override
    public void onAuthenticationSuccess() {
    Log.d("test","onAuthenticationSuccess");
      // WAON連携時または再ログイン時のコールバック
      Const.WaonLoginSuccess = true;
      // The JavaScript runs through runOnUiThread because it drives the WebView.
      Stub.myApp.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Util.runJavascript("$.waonLogind()");
        }
      });
    }

    @Override
    public void onDiscontinueSuccess() {
      // The flag is only set here and never cleared by this class.
      Const.WaonLogoutSuccess = true;
    }

    @Override
    public void onFailure(String s) {
      Log.d("test",s);
      // The exact string compare means any other wording is only logged. This path runs the script
      // but does not set Const.WaonLoginSuccess.
      if("already have token".equals(s)){
        // 既にログイン済なので成功と同じ動きをしなければならない
        Stub.myApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Util.runJavascript("$.waonLogind()");
            }
          });
      }

      Log.d("test","onFailure:" + s);

    }

    @Override
    public void onAppValidationFailure(String s) {
    Log.d("test",s + "bbbb");
    }
}
