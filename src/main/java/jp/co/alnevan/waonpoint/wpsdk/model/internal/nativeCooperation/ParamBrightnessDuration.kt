/*
 * How long, in milliseconds, a page asks for raised brightness.
 */
package jp.co.alnevan.waonpoint.wpsdk.model.internal.nativeCooperation

internal data class ParamBrightnessDuration(val durationMilliSec: Long)
