/*
 * No-op implementation of the point SDK's PageEventCallback, so a subclass can override only the
 * page events it needs; the type parameter R is not used by any member.
 */
package jp.co.jaldeno.jaldeno_app.waon.callback;

import jp.co.alnevan.waonpoint.wpsdk.callback.PageEventCallback;

public class BasePageEventCallback<R> implements PageEventCallback {
  @Override
  public void onPageClosed() {

  }

  @Override
  public void onAuthLimitFailure(String s) {

  }

  @Override
  public void onAuthenticationSuccess() {

  }

  @Override
  public void onFailure(String s) {

  }

  @Override
  public void onAppValidationFailure(String s) {

  }

  @Override
  public void onDiscontinueSuccess() {
  }
}
