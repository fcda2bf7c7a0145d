/*
 * Keeps per-member SDK data on top of PreferenceManager's encrypted storage. Credentials and
 * policy agreement dates are each held as one JSON map under a single preference key, and each map
 * is keyed by clubOrgId joined with the member ID. Every change reads the whole map, edits one
 * entry and saves the whole map again. Gson converts the maps to and from JSON, and a missing
 * preference counts as an empty map.
 */
package jp.co.alnevan.waonpoint.wpsdk.storage

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import jp.co.alnevan.waonpoint.wpsdk.log.LogUtil
import jp.co.alnevan.waonpoint.wpsdk.model.internal.Credential

/**
 * SDKの保存情報を管理するクラス。
 */
internal class WaonPointStorageManager(
    context: Context,
    private val clubOrgId: String,
    private val gson: Gson,
) : PreferenceManager(context) {

    // 保存用
    fun save(type: Type, value: String) {
        set(type.key, value)
    }

    // 取得用
    fun load(type: Type): String? {
        return get(type.key)
    }

    /**
     * 新しいCredentialを保存する。
     *
     * @param clubOrgMemberId [clubOrgMemberId]
     * @param credential [Credential]
     */
    fun saveCredential(clubOrgMemberId: String?, credential: Credential): Boolean {
        LogUtil.debug("saveCredential: member=${LogUtil.mask(clubOrgMemberId)} ${credential.toMaskedString()}")
        // 併存した状態のMapを取得しに行く
        val existingMapString = load(Type.CREDENTIALS)
        // makeKey gives the same key for a null member ID and an empty one; clubOrgId "C1" gives
        // "C1_" for both.
        val key = clubOrgMemberId.makeKey()
        if (existingMapString != null) {
            // The other members' entries are parsed back and kept, and only this key's entry is
            // replaced.
            val credentialMap: HashMap<String, Credential> = gson.fromJson(
                existingMapString,
                object : TypeToken<HashMap<String, Credential>>() {}.type,
            )
            credentialMap[key] = credential
            save(Type.CREDENTIALS, gson.toJson(credentialMap))
        } else {
            // 初回
            save(type = Type.CREDENTIALS, value = gson.toJson(hashMapOf(key to credential)))
        }
        // This always returns true. A parse failure throws from Gson instead of returning false.
        return true
    }

    /**
     * 保存してある [Credential] を取得する。
     *
     * @param clubOrgMemberId [ClubOrgMemberId]
     * @return 認証情報、以前に保存されていない場合はnull
     */
    fun loadCredential(clubOrgMemberId: String?): Credential? {
        val key = clubOrgMemberId.makeKey()
        // The result is null when nothing is stored or when this member has no entry.
        return loadCredentialMap()[key].also {
            LogUtil.debug("loadCredential member=${LogUtil.mask(clubOrgMemberId)} ${it.toMaskedString()}")
        }
    }

    /**
     * 保存してある [Credential] を更新する。
     *
     * @param clubOrgMemberId [ClubOrgMemberId]
     * @param accessToken 新しく設定するトークン
     * @param refreshToken 新しく設定するリフレッシュトークン
     *
     * @return 保存がすんだらtrue、そもそも保存できるものがないならfalse。
     */
    fun updateCredential(
        clubOrgMemberId: String?,
        accessToken: String,
        refreshToken: String,
    ): Boolean {
        val key = clubOrgMemberId.makeKey()
        // 保存がない状態では更新しようがないのでfalseを返す
        return load(Type.CREDENTIALS)?.run {
            val currentMap = loadCredentialMap()

            // スマートフォン機種別IDを保存した状態でなければ更新しようがないのでfalse
            currentMap[key]?.smartPhoneManagementId?.let { holdingSmartPhoneManagementId ->
                currentMap[key] = Credential(
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    smartPhoneManagementId = holdingSmartPhoneManagementId,
                )
                save(Type.CREDENTIALS, gson.toJson(currentMap))
                true
            }
        } ?: false
    }

    /**
     * 保存してある認証情報を削除する。
     *
     * @param clubOrgMemberId  [ClubOrgMemberId]
     *
     * @return 削除したらtrue
     */
    fun deleteCredential(clubOrgMemberId: String?): Boolean {
        LogUtil.debug("deleteCredential: member=${clubOrgMemberId}")
        val currentMap = loadCredentialMap()
        val key = clubOrgMemberId.makeKey()
        // When the key is absent, nothing is saved.
        currentMap.remove(key) ?: return false
        save(Type.CREDENTIALS, gson.toJson(currentMap))
        return true
    }

    /**
     * トークンのみを失効させる。スマートフォン機種別IDは保持し続ける。
     */
    fun revokeOnlyToken(clubOrgMemberId: String?): Boolean {
        LogUtil.debug("revokeOnlyToken: member=$clubOrgMemberId")
        val currentMap = loadCredentialMap()
        val key = clubOrgMemberId.makeKey()
        // The entry is removed and put back under the same key with both tokens null and the old
        // smartPhoneManagementId, so the member still counts toward checkAuthLimit.
        return currentMap.remove(key)?.let { credential ->
            currentMap[key] = Credential(
                accessToken = null,
                refreshToken = null,
                smartPhoneManagementId = credential.smartPhoneManagementId,
            )
            save(Type.CREDENTIALS, gson.toJson(currentMap))
            true
        } ?: false
    }

    private fun loadCredentialMap(): HashMap<String, Credential> {
        // A missing preference gives an empty map, so callers can read and edit it without a null
        // check.
        val currentMapJson = load(Type.CREDENTIALS) ?: return hashMapOf()

        return gson.fromJson(currentMapJson, object : TypeToken<HashMap<String, Credential>>() {}.type)
    }

    /**
     * 新しい保存時に認証情報の上限に空きあるかどうかのチェック。
     * 上限に空きがあるか、同じ ClubOrgMemberId での更新時はtrueを返す。
     *
     * ※既にlimit数分の保存がある状態で下記両方に当てはまるとfalseを返す。
     *   - 今回の保存が既存の保持数にない新しいkey
     *   - 既存key内にこのclubOrgMemberIdが未存在
     *
     * @param clubOrgMemberId  ClubOrgMemberId
     *
     * @return 保存可能か
     */
    fun checkAuthLimit(
        clubOrgMemberId: String?,
        saveLimit: Int?,
    ): Boolean {
        // A null limit means there is no limit.
        saveLimit ?: return true
        val currentMap = loadCredentialMap()
        val key = clubOrgMemberId.makeKey()
        // With saveLimit 3, three other members stored gives false and two gives true. An existing
        // entry for this key gives true even at the limit, and an empty map always passes.
        return currentMap.isEmpty() ||
            currentMap.containsKey(key) ||
            currentMap.size < saveLimit
    }

    /**
     * 規約同意日を保存する。
     */
    fun savePolicyAgreedDate(agreedDate: String, clubOrgMemberId: String?) {
        LogUtil.debug("savePolicyAgreedDate: ver=$agreedDate")
        // 既存のMapを取得
        val existingMapString = load(Type.POLICY_AGREED_DATES)
        val key = clubOrgMemberId.makeKey()
        if (existingMapString != null) {
            // This is the same read-modify-write as saveCredential, with the same keys, under its
            // own preference key.
            val agreedDateMap: HashMap<String, String> = gson.fromJson(existingMapString, object : TypeToken<HashMap<String, String>>() {}.type)
            agreedDateMap[key] = agreedDate
            save(Type.POLICY_AGREED_DATES, gson.toJson(agreedDateMap))
        } else {
            save(Type.POLICY_AGREED_DATES, gson.toJson(hashMapOf(key to agreedDate)))
        }
    }

    fun loadPolicyAgreedDate(clubOrgMemberId: String?): String? {
        val policyAgreedJson = load(Type.POLICY_AGREED_DATES)
        // The result is null when no dates map is stored or when the map has no entry for this
        // member.
        if (policyAgreedJson != null) {
            val agreedDateMap: HashMap<String, String> = gson.fromJson(policyAgreedJson, object : TypeToken<HashMap<String, String>>() {}.type)
            val key = clubOrgMemberId.makeKey()
            LogUtil.debug("loadPolicyAgreedDate: ver=${agreedDateMap[key]}")
            return agreedDateMap[key]
        }
        return null
    }

    /**
     * SharedPreferencesの各項目を保持するためのキー。
     */
    enum class Type(val key: String) {
        /**
         * 規約同意日
         */
        POLICY_AGREED_DATES("policyAgreedDate"),

        /**
         * ハードウェアID
         */
        HARD_WEAR_ID("hardWearId"),

        /**
         * credential情報
         */
        CREDENTIALS("credential"),
        ;
    }

    /**
     * Prefixes each key with this instance's clubOrgId; "C1" with member "M9" gives "C1_M9", and a
     * null member gives "C1_".
     */
    private fun String?.makeKey() = "${clubOrgId}_${this ?: ""}"
    /**
     * Logs only masked token and ID values, and prints credential=null when no entry was found.
     */
    private fun Credential?.toMaskedString(): String = this?.run {
        "access=${LogUtil.mask(accessToken)} refresh=${LogUtil.mask(refreshToken)} phone=${LogUtil.mask(smartPhoneManagementId)}"
    } ?: "credential=null"
}
