/*
 * Receives the outcome of the point SDK's discontinue web API request. Every success and failure
 * method has an empty body, so the result and any error message are dropped.
 */
package jp.co.jaldeno.jaldeno_app.waon.callback;

import jp.co.alnevan.waonpoint.wpsdk.callback.WebApiRequestCallback;
import jp.co.alnevan.waonpoint.wpsdk.model.DiscontinueResult;

public class DiscontinueRequestCallback implements WebApiRequestCallback<jp.co.alnevan.waonpoint.wpsdk.model.DiscontinueResult> {
  @Override
  public void onSuccess(DiscontinueResult discontinueResult) {
  }

  @Override
  public void onConnectionFailure(String s) {

  }

  @Override
  public void onMemberAuthenticationFailure(String s) {
  }

  @Override
  public void onMemberStatusValidationFailure(String s) {

  }

  @Override
  public void onTokenValidationFailure(String s) {

  }

  @Override
  public void onAppValidationFailure(String s) {

  }

  @Override
  public void onFailure(String s) {

  }
}
