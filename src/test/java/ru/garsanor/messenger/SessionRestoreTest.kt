/*
 * Checks that a session saved by one MatrixRepository is picked up on a later start, both through
 * the UI and by calling restoreSessionUnlocked directly with a Trace that records how the restore
 * ended. Each test starts from a reset StubServer that holds Alice's account. The vault tests work
 * on their own file and check four things: SessionVault encrypts the record, drops its key when
 * cleared, checks the form of the store id, and refuses a file that has been changed.
 */
package ru.garsanor.messenger

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.KeyStore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.Session
import org.matrix.rustcomponents.sdk.SlidingSyncVersion
import org.robolectric.RobolectricTestRunner
import ru.garsanor.messenger.data.MatrixRepository
import ru.garsanor.messenger.data.SessionRestoreDiagnostics.Outcome
import ru.garsanor.messenger.data.SessionRestoreDiagnostics.Trace
import ru.garsanor.messenger.data.SessionVault
import ru.garsanor.messenger.data.restoreSessionUnlocked
import stubs.StubServer

/** The saved session is restored on the next start. */
@RunWith(RobolectricTestRunner::class)
class SessionRestoreTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<GarsanorApplication>()

    @Before
    fun freshServer() {
        StubServer.reset()
        Device.prepare()
        StubServer.createAccount("alice", "password-alice", "Alice")
    }

    /**
     * JUnit runs this after every test, even one that fails, so a test that takes the server
     * offline never leaves it offline for the next one.
     */
    @After
    fun serverUp() {
        StubServer.reachable = true
    }

    /** An earlier run of the app signed in and saved the session; its process is gone. */
    private fun signedInEarlier(login: String = "alice") = runBlocking {
        // The client is closed but the vault is not cleared, which leaves a saved session behind,
        // as a finished process would.
        MatrixRepository(app).run {
            login(login, "password-$login")
            client?.close()
        }
    }

    @Test
    fun nextStartRestoresTheSessionWithoutSigningIn() {
        signedInEarlier()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Профиль")
            compose.onNodeWithText("Войти").assertDoesNotExist()
            assertEquals("@alice:localhost", app.matrixRepository.client?.userId())
        }
    }

    @Test
    fun failedConnectionShowsItsTextWithARetry() {
        signedInEarlier()
        // The server is offline from launch, so the saved session is found but the connection
        // cannot finish, and the screen offers a retry.
        StubServer.reachable = false
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Вход сохранён. Не удалось завершить подключение к чатам. Повтори подключение.")
            StubServer.reachable = true
            compose.onNodeWithText("Повторить подключение").performClick()
            compose.waitForText("Профиль")
        }
    }

    /** Each way a restore ends is told apart: nothing saved, the same client, a new one, another account. */
    @Test
    fun restoreOutcomes() = runBlocking {
        StubServer.createAccount("bob", "password-bob")
        val repository = MatrixRepository(app)
        // Pairs the restore's result with the outcome the Trace recorded. runCatching keeps a
        // thrown error as a failed Result, so the failing case can be compared instead of ending
        // the test.
        suspend fun restore(on: MatrixRepository) = Trace(1).let { trace -> runCatching { on.restoreSessionUnlocked(trace) } to trace.outcome }
        // Nothing has been saved yet, so the result is null with NOT_FOUND.
        assertEquals(Result.success(null) to Outcome.NOT_FOUND, restore(repository))
        repository.login("alice", "password-alice")
        // The same repository after login already holds a client for Alice, so the outcome is
        // REUSED.
        assertEquals(Result.success("@alice:localhost") to Outcome.REUSED, restore(repository))
        val nextRun = MatrixRepository(app)
        // A new repository has no client, so it builds one from the saved session and reports
        // RESTORED.
        assertEquals(Result.success("@alice:localhost") to Outcome.RESTORED, restore(nextRun))
        // Another account saved meanwhile: the signed-in client is not silently swapped.
        signedInEarlier("bob")
        // The vault now holds Bob's session while this repository still has Alice's client. The
        // restore therefore throws with a user-facing message and reports FAILED.
        restore(repository).let { (result, outcome) ->
            assertEquals("Профиль изменился. Войди заново.", result.exceptionOrNull()?.message)
            assertEquals(Outcome.FAILED, outcome)
        }
    }

    @Test
    fun vaultKeepsTheSessionEncryptedUntilCleared() {
        val file = File(app.filesDir, "vault-test.enc")
        val vault = SessionVault(file)
        val session = Session("syt_token", null, "@alice:localhost", "DEVICE", "https://hs", null, SlidingSyncVersion.NATIVE)
        val storeId = UUID.randomUUID().toString()
        vault.save(session, storeId)
        // ISO_8859_1 maps each byte to exactly one char, so indexOf searches the raw file bytes
        // for the plain token.
        assertTrue(String(file.readBytes(), Charsets.ISO_8859_1).indexOf("syt_token") < 0)
        // A second SessionVault on the same file reads the record, so the round trip goes through
        // the file.
        SessionVault(file).loadStoredSession()!!.let {
            assertEquals(session, it.session)
            assertEquals(storeId, it.storeId)
        }
        vault.clear()
        assertNull(vault.load())
        // The key goes with the record, so the next save encrypts under a new one.
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("garsanor.matrix.session.v1"))
        vault.save(session)
        // A session saved without a store id loads back with storeId null.
        assertNull(vault.loadStoredSession()!!.storeId)
    }

    @Test
    fun vaultRejectsBadStoreIdAndTamperedRecord() {
        val file = File(app.filesDir, "vault-test.enc")
        val vault = SessionVault(file)
        val session = Session("syt_token", "refresh", "@alice:localhost", "DEVICE", "https://hs", null, SlidingSyncVersion.NATIVE)
        // An upper-case UUID is refused with IllegalArgumentException, and the null load that
        // follows shows nothing was written.
        assertThrows(IllegalArgumentException::class.java) { vault.save(session, UUID.randomUUID().toString().uppercase()) }
        assertNull(vault.load())
        vault.save(session, UUID.randomUUID().toString())
        val bytes = file.readBytes()
        // Flips the lowest bit of the last byte, so the file differs by one bit. Loading it must
        // then throw rather than return a session.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        file.writeBytes(bytes)
        assertThrows(Exception::class.java) { vault.load() }
    }
}
