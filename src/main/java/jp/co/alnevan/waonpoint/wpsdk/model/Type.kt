package jp.co.alnevan.waonpoint.wpsdk.model

/**
 * How the membership ended: deleted on the server, or only here when the server could not be told.
 */
enum class Type {
    deleted,
    forceDeleted,
}
