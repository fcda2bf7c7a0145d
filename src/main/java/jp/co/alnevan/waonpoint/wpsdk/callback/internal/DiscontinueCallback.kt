package jp.co.alnevan.waonpoint.wpsdk.callback.internal

import jp.co.alnevan.waonpoint.wpsdk.model.Type

/**
 * A discontinue step: success gives Type.deleted; an app validation failure goes to the policy
 * version error handler when there is one; a failure with no handler still succeeds as
 * Type.forceDeleted.
 */
internal class DiscontinueCallback(
    private val success: (Type) -> Unit,
    private val policyVersionError: (() -> Unit)? = null,
    private val failure: (() -> Unit)? = null,
) : SimpleApiRequestCallback<Any>() {
    override fun onSuccess(response: Any) = success(Type.deleted)

    override fun onAppValidationFailure(message: String) = policyVersionError?.invoke() ?: onFailure(message)

    override fun onFailure(message: String) = failure?.invoke() ?: success(Type.forceDeleted)
}
