/*
 * Runs the app's attachment flow under Robolectric, from tapping the attach control to a peer's
 * timeline. Files are written into the app's files directory and handed back to the activity as
 * file Uris, standing in for the system picker and the save dialog. The first test sends ten mixed
 * files and checks what the peer receives: the message types, the image bytes, the staged video
 * and a saved copy of one file. The second test checks that eleven files, or one empty file, are
 * refused and that nothing is sent.
 */
package ru.garsanor.messenger

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.MessageType
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Attachments. Files come back from the system picker and the save dialog as file Uris. */
@RunWith(RobolectricTestRunner::class)
class AttachmentTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use reads the current application's files directory and recreates the
     * folder with mkdirs.
     */
    private val dir get() = File(ApplicationProvider.getApplicationContext<GarsanorApplication>().filesDir, "picked").apply { mkdirs() }

    private fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }

    /** Answers the activity's pending system request (picker or save dialog) with [data]. */
    private fun ActivityScenario<MainActivity>.answer(action: String, data: Intent) = onActivity { activity ->
        val started = shadowOf(activity).nextStartedActivityForResult
        // Fails the test when the pending request is a different system action, for example a
        // picker where a save dialog was expected.
        assertEquals(action, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    private fun ActivityScenario<MainActivity>.pick(files: List<File>) {
        compose.onNodeWithContentDescription("Прикрепить файл").performClick()
        compose.onNodeWithText("Файлы (до 10)").performClick()
        // The first Uri creates the ClipData and each further file is appended as an item, so ten
        // files make one plus nine items; an empty list would throw at files[0].
        val clip = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        // The picked files travel in clipData, not in data.
        answer(Intent.ACTION_GET_CONTENT, Intent().apply { clipData = clip })
    }

    @Test
    fun tenFilesAreSentPreviewedAndSaved() {
        compose.startSignedIn().use { scenario ->
            val bob = peer("bob", "Bob")
            val roomId = bob.roomWith("alice")
            compose.openRoom("Bob")
            // A real 8×6 RGB PNG is encoded in memory, so the image is decodable and its bytes can
            // be compared after the round trip.
            val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
            // The bytes run 0 to 127 and then wrap to -128, repeating across 4096 bytes.
            val video = ByteArray(4096) { it.toByte() }
            val notes = (1..8).map { file("note-$it.txt", "Заметка $it".toByteArray()) }
            scenario.pick(listOf(file("photo.png", png), file("clip.mp4", video)) + notes)

            // Waits up to 20 seconds until the peer sees all ten items with isRemote set.
            compose.waitWithApp(20_000) { bob.items(roomId).count { it.isRemote } == 10 }
            val types = bob.items(roomId).map { it.msgType() }
            // The expected order follows the pick order: photo, video, then the eight notes.
            assertEquals(listOf("Image", "Video") + List(8) { "File" }, types.map { it.javaClass.simpleName })
            // Downloads the image from its media source on the IO side and compares it byte for
            // byte with the PNG that was sent.
            assertArrayEquals(png, onIo { bob.getMediaContent((types[0] as MessageType.Image).content.source) })

            val list = compose.onNode(hasScrollToIndexAction())
            // Index 9 is photo.png and index 0 is note-8.txt, so indices count back from the
            // newest message.
            list.performScrollToIndex(9)
            compose.waitForDescription("photo.png")
            list.performScrollToIndex(8)
            compose.onNodeWithContentDescription("Смотреть видео").performClick()
            compose.waitForText("Закрыть")
            // single() also asserts that playback staged exactly one file in the cache.
            val staged = File(ApplicationProvider.getApplicationContext<GarsanorApplication>().cacheDir, "playback").listFiles()!!.single()
            assertArrayEquals(video, staged.readBytes())
            compose.onNodeWithText("Закрыть").performClick()

            list.performScrollToIndex(0)
            // Finds the save button inside the bubble of note-8.txt.
            compose.inBubble("note-8.txt", hasText("Сохранить")).performClick()
            val target = File(dir, "saved.txt")
            scenario.answer(Intent.ACTION_CREATE_DOCUMENT, Intent().setData(Uri.fromFile(target)))
            compose.waitForText("Файл «note-8.txt» сохранён.")
            assertEquals("Заметка 8", target.readText())
        }
    }

    @Test
    fun elevenFilesOrAnEmptyFileAreRefused() {
        compose.startSignedIn().use { scenario ->
            val bob = peer("bob", "Bob")
            val roomId = bob.roomWith("alice")
            compose.openRoom("Bob")
            scenario.pick((1..11).map { file("note-$it.txt", "Заметка $it".toByteArray()) })
            compose.waitForText("Можно отправить не больше 10 файлов за раз.")
            compose.onNodeWithText("Закрыть").performClick()
            scenario.pick(listOf(file("empty.txt", ByteArray(0))))
            compose.waitForText("Файл пустой.")
            // Neither refused pick left any item in the peer's room.
            assertEquals(0, bob.items(roomId).size)
        }
    }
}
