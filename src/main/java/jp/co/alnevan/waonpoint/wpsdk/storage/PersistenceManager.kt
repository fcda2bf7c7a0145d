package jp.co.alnevan.waonpoint.wpsdk.storage

/**
 * Key-value storage of the SDK's saved values.
 */
internal interface PersistenceManager {
    fun get(key: String): String?
    fun set(key: String, value: String)
    fun setAll(values: Map<String, String>)
}
