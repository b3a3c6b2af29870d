/*
 * Enumerates two login choices, Password and Invitation, in that order.
 */
package ru.garsanor.messenger.ui.main

enum class LoginMethod {
    Password,
    Invitation,
}
