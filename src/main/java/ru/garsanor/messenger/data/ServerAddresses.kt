package ru.garsanor.messenger.data

/**
 * The homeserver and the account service. The built-in addresses are the defaults; a run or test
 * points them elsewhere with the Java system properties garsanor.homeserver and
 * garsanor.account-service.
 */
object ServerAddresses {
    val homeserver: String
        get() = System.getProperty("garsanor.homeserver") ?: "https://matrix.homeserver.example"

    val accountService: String
        get() = System.getProperty("garsanor.account-service") ?: "https://messenger.example"
}
