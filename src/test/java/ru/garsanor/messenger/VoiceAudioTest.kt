package ru.garsanor.messenger

import android.Manifest
import android.media.MediaPlayer
import android.media.PlaybackParams
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.MessageType
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The device's media player keeps its playback parameters; Robolectric's returns none. The decoder's
 * media info (a 3 s clip) is what the device would read from the file. Registered for every test in
 * robolectric.properties.
 */
@Implements(MediaPlayer::class)
class MediaPlayerWithParams : ShadowMediaPlayer() {
    private var params = PlaybackParams().setSpeed(1f)

    @Implementation
    fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    fun setPlaybackParams(value: PlaybackParams) {
        params = value
    }
}

/** Voice messages and audio. */
@RunWith(RobolectricTestRunner::class)
class VoiceAudioTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val voiceDir get() = File(ApplicationProvider.getApplicationContext<GarsanorApplication>().cacheDir, "voice")

    @Test
    fun voiceMessageIsRecordedSentAndPlayed() {
        val app = ApplicationProvider.getApplicationContext<GarsanorApplication>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        compose.startSignedIn().use {
            val bob = peer("bob", "Bob")
            val roomId = bob.roomWith("alice")
            compose.openRoom("Bob")

            // A recording that is cancelled leaves nothing behind and sends nothing.
            compose.onNodeWithContentDescription("Записать голосовое").performClick()
            compose.waitForDescription("Отменить запись")
            compose.onNodeWithContentDescription("Отменить запись").performClick()
            compose.waitForDescription("Записать голосовое")
            assertEquals(0, voiceDir.listFiles().orEmpty().size)

            compose.onNodeWithContentDescription("Записать голосовое").performClick()
            compose.waitForDescription("Отправить голосовое")
            val audio = ByteArray(2048) { (it % 251).toByte() }
            voiceDir.listFiles()!!.single().writeBytes(audio) // what the microphone recorder wrote
            compose.onNodeWithContentDescription("Отправить голосовое").performClick()
            compose.waitWithApp { bob.items(roomId).any { it.isRemote } }
            val voice = (bob.items(roomId).single().msgType() as MessageType.Audio).content
            assertTrue(voice.voice != null)
            assertArrayEquals(audio, onIo { bob.getMediaContent(voice.source) })
            assertEquals(0, voiceDir.listFiles().orEmpty().size)

            compose.waitForDescription("Слушать")
            compose.onNodeWithContentDescription("Слушать").performClick()
            compose.waitForDescription("Пауза")
            compose.waitForText("/ 0:03")
            compose.onNodeWithContentDescription("Пауза").performClick()
            compose.waitForDescription("Слушать")
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(2_100f) }
            compose.waitForText("0:02 / 0:03")
            compose.onNodeWithText("1×").performClick()
            compose.waitForText("1.5×")
            compose.onNodeWithContentDescription("Слушать").performClick()
            compose.waitForDescription("Пауза")
            val player = repository.audioPlayer!!
            assertEquals(1.5f, player.playbackParams.speed)
            assertTrue(player.currentPosition >= 2_100)
        }
    }
}
