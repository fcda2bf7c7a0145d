/*
 * Adapts a function taking a Type into a success report: each call wraps the type in a
 * DiscontinueResult and passes it to the callback.
 */
package jp.co.alnevan.waonpoint.wpsdk

import jp.co.alnevan.waonpoint.wpsdk.callback.WebApiRequestCallback
import jp.co.alnevan.waonpoint.wpsdk.model.DiscontinueResult
import jp.co.alnevan.waonpoint.wpsdk.model.Type

internal class DiscontinueResultHandler(
    private val callback: WebApiRequestCallback<in DiscontinueResult>
) : (Type) -> Unit {

    override fun invoke(type: Type) {
        callback.onSuccess(DiscontinueResult(type))
    }

}
