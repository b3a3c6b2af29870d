/*
 * Lists six device key health states, with UNKNOWN first at ordinal zero.
 */
package ru.garsanor.messenger.data

enum class DeviceKeyHealth {
    UNKNOWN,
    MATCH,
    MISMATCH,
    NOT_PUBLISHED,
    NOT_READY,
    UNAVAILABLE,
}
