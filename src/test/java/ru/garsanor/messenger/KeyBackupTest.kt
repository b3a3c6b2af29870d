/*
 * Exercises key backup through the profile screen, and the recovery-key vault directly. The UI
 * tests start from a fresh stub account and launch MainActivity themselves. One makes a backup in
 * the app; the other has a second SDK session of the same account make it, then restores it on the
 * app's side. The vault test needs no screen and checks account binding and tamper rejection on a
 * file of its own.
 */
package ru.garsanor.messenger

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garsanor.messenger.data.RecoveryKeyVault
import stubs.StubServer

/** The server-side key backup and its recovery key. */
@RunWith(RobolectricTestRunner::class)
class KeyBackupTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<GarsanorApplication>()

    /**
     * Scrolls first because the profile's controls may lie below the visible area.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun openProfile() {
        compose.signIn("alice")
        compose.onNodeWithText("Профиль").performClick()
        compose.waitForText("Резервная копия ключей")
    }

    /**
     * Unlike startSignedIn, this starts no activity: each test launches MainActivity inside use,
     * so it closes when done.
     */
    private fun freshAccount() {
        Device.prepare()
        StubServer.reset()
        StubServer.createAccount("alice", "password-alice", "Alice")
    }

    @Test
    fun createdBackupShowsRecoveryKeyKeptUntilConfirmed() {
        freshAccount()
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            compose.waitForText("Резервной копии нет")
            tap("Создать копию")
            compose.waitForText("Я сохранил ключ")
            // The key on screen is the one kept (encrypted) on the phone until the user confirms.
            val vault = app.matrixRepository.recoveryKeyVault("@alice:localhost")
            // The key is readable from the vault before confirming; after the tap the vault holds
            // nothing.
            val key = vault.load()!!
            compose.onNodeWithText(key).assertExists()
            tap("Я сохранил ключ")
            compose.waitForText("Резервная копия ключей включена.")
            compose.onNodeWithText("Резервная копия есть на сервере").assertExists()
            assertNull(vault.load())
        }
    }

    @Test
    fun refreshShowsAnotherDevicesBackupWhichRestoresWithItsKeyAfterAWrongOne() {
        freshAccount()
        val firstPhone = deviceOf("alice")
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            compose.waitForText("Резервной копии нет")
            // Alice's first phone makes the backup meanwhile; the app, her second device, refreshes.
            val key = runBlocking { firstPhone.encryption().enableRecovery(false, null) {} }
            tap("Обновить")
            compose.waitForText("Резервная копия есть на сервере")
            // A key unlike the one just made must fail and show a dialog. Waiting for its close
            // button to vanish makes sure the dialog is gone before the right key is entered.
            compose.onNodeWithText("Ключ восстановления").performScrollTo().performTextReplacement("EsTa aaaa bbbb")
            tap("Восстановить ключи")
            compose.waitForText("Закрыть")
            tap("Закрыть")
            compose.waitForGone("Закрыть")
            compose.onNodeWithText("Ключ восстановления").performScrollTo().performTextReplacement(key)
            tap("Восстановить ключи")
            compose.waitForText("Секреты восстановлены")
            assertEquals("ENABLED", app.matrixRepository.keyBackup.value.recoveryState)
        }
    }

    @Test
    fun vaultRecordIsBoundToItsAccountAndRejectsTampering() {
        Device.prepare()
        val file = File(app.filesDir, "matrix/recovery-test.enc")
        val vault = RecoveryKeyVault(file, "@alice:localhost")
        vault.save("EsTc 1234 abcd")
        assertEquals("EsTc 1234 abcd", vault.load())
        // Another account's vault has its own keystore key and cannot read this record.
        assertThrows(Exception::class.java) { RecoveryKeyVault(file, "@bob:localhost").load() }
        // Flips the lowest bit of the last byte, e.g. 0x41 becomes 0x40, so loading the changed
        // record must throw.
        file.writeBytes(file.readBytes().also { it[it.lastIndex] = (it[it.lastIndex].toInt() xor 1).toByte() })
        assertThrows(Exception::class.java) { vault.load() }
        vault.clear()
        assertNull(vault.load())
    }
}
