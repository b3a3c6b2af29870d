/*
 * Checks sign-in from the UI and how MatrixRepository turns failures into text for the user,
 * starting each test from a reset StubServer. The UI tests launch MainActivity with an account
 * already on the server. One signs in and expects a saved session. The other submits a missing
 * password and then a wrong one, and expects error text, no saved session and no store directory
 * left behind. The last test calls toUserMessage directly with errors of several kinds and checks
 * each fixed message.
 */
package ru.garsanor.messenger

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.net.ConnectException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.ErrorKind
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** Sign in with login and password. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<GarsanorApplication>()

    @Before
    fun freshServer() = StubServer.reset()

    @Test
    fun validLoginSavesSessionAndShowsRoomList() {
        Device.launchWithAccount("alice").use {
            compose.signIn("alice")
            // A successful sign-in leaves a session in the vault.
            assertNotNull(app.matrixRepository.vault.loadStoredSession())
        }
    }

    @Test
    fun emptyFieldOrWrongPasswordShowsErrorAndSavesNothing() {
        Device.launchWithAccount("bob").use {
            compose.waitForText("Войти")
            compose.onNodeWithText("Логин").performTextInput("bob")
            // Only the login is filled in, so the first error is the one about the missing
            // password.
            compose.onNodeWithText("Войти").performClick()
            compose.waitForText("Введи пароль.")
            compose.onNodeWithText("Пароль").performTextInput("wrong-password")
            compose.onNodeWithText("Войти").performClick()
            compose.waitForText("Неверный логин или пароль.")
            compose.onNodeWithText("Профиль").assertDoesNotExist()
            // The refused sign-in leaves nothing in the vault, so the next start would show the
            // sign-in screen again.
            assertNull(app.matrixRepository.vault.loadStoredSession())
            // The refused login's fresh store is removed too.
            assertTrue(File(app.filesDir, "matrix/stores").listFiles().isNullOrEmpty())
        }
    }

    /** What the user reads for a failure: short Russian text, never a raw English server message. */
    @Test
    fun errorsBecomeShortRussianMessages() {
        Device.prepare()
        val repository = app.matrixRepository
        // Builds a MatrixApi error in which only the error code varies. The kind and the raw
        // message stay the same, so the code alone chooses between the next two messages.
        fun api(code: String) = ClientException.MatrixApi(ErrorKind.Forbidden, code, "raw", null)
        assertEquals("Сеанс завершён. Войди заново.", repository.toUserMessage(api("M_UNKNOWN_TOKEN")))
        // Any code other than M_UNKNOWN_TOKEN, here an invented one, gets the generic refusal
        // text.
        assertEquals("Сервер отклонил запрос. Повтори попытку.", repository.toUserMessage(api("M_WHATEVER")))
        assertEquals(
            "Нет соединения с сервером. Проверь интернет и повтори.",
            repository.toUserMessage(ConnectException("Connection refused")),
        )
        assertEquals("Что-то пошло не так. Повтори попытку.", repository.toUserMessage(IllegalStateException("index out of range")))
        // ConnectException is itself an IOException subclass, yet it got the connection text
        // above, so toUserMessage must tell the more specific type apart before this general one.
        assertEquals("Ошибка сети или файла. Повтори попытку.", repository.toUserMessage(IOException("EPIPE")))
        assertEquals(
            "Не удалось выполнить запрос к серверу. Повтори попытку.",
            repository.toUserMessage(ClientException.Generic("dns error", null)),
        )
    }
}
