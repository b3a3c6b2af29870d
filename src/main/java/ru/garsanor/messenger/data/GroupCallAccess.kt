/*
 * Pairs a room id with an enabled flag, compared by value.
 */
package ru.garsanor.messenger.data

data class GroupCallAccess(val roomId: String, val enabled: Boolean)
