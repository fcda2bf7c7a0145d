/*
 * Bundles the member's properties with the authenticated card's summary; either part may be null.
 */
package jp.co.alnevan.waonpoint.wpsdk.model.internal

import jp.co.alnevan.waonpoint.wpsdk.model.AuthCardSummary
import jp.co.alnevan.waonpoint.wpsdk.model.UserProperties

internal data class UserPropertiesResponse(val userProperties: UserProperties?, val authCardSummary: AuthCardSummary?)
