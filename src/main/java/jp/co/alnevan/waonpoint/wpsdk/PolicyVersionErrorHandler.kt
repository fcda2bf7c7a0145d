/*
 * When invoked with no arguments, reports an app validation failure with a fixed policy version
 * message to the given callback.
 */
package jp.co.alnevan.waonpoint.wpsdk

import jp.co.alnevan.waonpoint.wpsdk.callback.WebApiRequestCallback
import jp.co.alnevan.waonpoint.wpsdk.model.DiscontinueResult

internal class PolicyVersionErrorHandler(
    private val callback: WebApiRequestCallback<in DiscontinueResult>
) : () -> Unit {

    override fun invoke() {
        callback.onAppValidationFailure("policy version error")
    }

}
