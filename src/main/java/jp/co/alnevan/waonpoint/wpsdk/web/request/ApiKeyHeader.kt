/*
 * Builds the value of the X-WP-API-KEY request header from a license, SDK version, scope and
 * optional device, policy and club fields. Callers fill a Builder through chained setters, call
 * build to get a Serializable header, then read apiKey or toHeaderMap, which rebuild the string on
 * every read. The policy agreed date is the only value that can still change after build.
 */
package jp.co.alnevan.waonpoint.wpsdk.web.request

import java.io.Serializable

class ApiKeyHeader private constructor(
    private val license: String?,
    private val hardwareID: String?,
    private val hardwareName: String?,
    private val sdkVersion: String?,
    private var policyAgreedDate: String?,
    private val clubOrgId: String?,
    val clubOrgMemberId: String?,
    private val scope: String?,
) : Serializable {

    companion object {
        const val HEADER_NAME = "X-WP-API-KEY"
    }

    /**
     * True whenever a member id was set, even when clubOrgId is null and apiKey therefore leaves
     * the clubmember segment out.
     */
    fun hasClubOrgMemberId(): Boolean {
        return clubOrgMemberId != null
    }

    /**
     * The next apiKey read includes the segment policy=<date>;.
     */
    fun setPolicyAgreedDate(date: String) {
        this.policyAgreedDate = date
    }

    val apiKey: String
        get() {
            // Each optional field adds "key=value;" only when it is non-null, so a null field adds
            // nothing.
            val hardwareIDStr = hardwareID?.let { "hwid=$it;" } ?: ""
            val hardwareNameStr = hardwareName?.let { "hwname=$it;" } ?: ""
            val policyAgreedDateStr = policyAgreedDate?.let { "policy=$it;" } ?: ""
            val clubOrgIdStr = clubOrgId?.let { "club=$it;" } ?: ""
            // The member id is written only together with club, so a member id without an
            // organization id is dropped.
            val clubOrgMemberIdStr =
                if (clubOrgId != null && clubOrgMemberId != null) "clubmember=$clubOrgMemberId;" else ""

            // Example: license A, sdk 1.0, scope S, hardwareID H and all else null gives
            // "lic=A;sdk=1.0;scope=S;hwid=H;".
            return "lic=$license;sdk=$sdkVersion;scope=$scope;$hardwareIDStr$hardwareNameStr$policyAgreedDateStr$clubOrgIdStr$clubOrgMemberIdStr"
        }

    fun toHeaderMap(): Map<String, String> = mapOf(HEADER_NAME to apiKey)

    /**
     * Setters return the same builder for chaining, and build checks none of the values.
     */
    class Builder {
        var license: String? = null
            private set
        var hardWareID: String? = null
            private set
        var hardWareName: String? = null
            private set
        var sdkVersion: String? = null
            private set
        var policyAgreedDate: String? = null
            private set
        var clubOrgId: String? = null
            private set
        var clubOrgMemberId: String? = null
            private set
        var scope: String? = null
            private set

        fun license(license: String): Builder {
            this.license = license
            return this
        }

        fun sdkVersion(sdkVersion: String): Builder {
            this.sdkVersion = sdkVersion
            return this
        }
        fun hardWareID(hardWareID: String): Builder {
            this.hardWareID = hardWareID
            return this
        }

        fun hardWareName(hardWareName: String): Builder {
            this.hardWareName = hardWareName
            return this
        }

        fun policyAgreedDate(policyAgreedDate: String?): Builder {
            this.policyAgreedDate = policyAgreedDate
            return this
        }

        fun clubOrgId(clubOrgId: String?): Builder {
            this.clubOrgId = clubOrgId
            return this
        }

        fun clubOrgMemberId(clubOrgMemberId: String?): Builder {
            this.clubOrgMemberId = clubOrgMemberId
            return this
        }

        fun scope(scope: String): Builder {
            this.scope = scope
            return this
        }

        fun build(): ApiKeyHeader {
            return ApiKeyHeader(this)
        }
    }

    /**
     * Builder fields are passed by position, so this order must match the primary constructor;
     * swapping two String fields would still compile.
     */
    private constructor(builder: Builder) : this(
        builder.license,
        builder.hardWareID,
        builder.hardWareName,
        builder.sdkVersion,
        builder.policyAgreedDate,
        builder.clubOrgId,
        builder.clubOrgMemberId,
        builder.scope
    )
}
