/*
 * Robolectric tests that play short silent WAV files through the engine and poll until its state,
 * callbacks, bridge player and equalizer reach the expected values. Each test gets a fresh engine
 * from the field initializer. idleUntil advances the main looper in 10 ms steps while the player's
 * own threads run in real time, and it fails after 2000 tries.
 */
package aman.playbackengine.engineexoplayer.video

import aman.playbackengine.enginecore.*
import android.media.audiofx.Equalizer
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Player
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import javax.sound.sampled.*

@RunWith(RobolectricTestRunner::class)
class ExoVideoEngineTest {
    private val engine = ExoVideoEngine(RuntimeEnvironment.getApplication())
    private val state get() = engine.playbackState.value

    private fun wav(): PlaylistItem {
        val file = File.createTempFile("silence", ".wav")
        // 16000 bytes of 16-bit mono at 8000 Hz make 8000 frames, which is one second of zero
        // samples.
        val second = AudioInputStream(ByteArray(16000).inputStream(), AudioFormat(8000f, 16, 1, true, false), 8000)
        AudioSystem.write(second, AudioFileFormat.Type.WAVE, file)
        // The temp file's name serves as uid, so each call gives a distinct uid.
        return PlaylistItem(file.name, file.toURI().toString())
    }

    private fun idleUntil(condition: () -> Boolean) {
        repeat(2000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10) // so that the player's threads keep up
        }
        // This is reached only if the condition stays false through all 2000 rounds.
        fail()
    }

    @Test
    fun playbackStateFollowsThePlayer() {
        engine.setPlaylist(listOf(wav()))
        // After prepare with playWhenReady false, the engine is expected to report Paused.
        idleUntil { state == EngineState.Paused && !engine.playWhenReady.value }
        engine.player.play()
        idleUntil { state == EngineState.Playing && engine.playWhenReady.value }
        idleUntil { state == EngineState.Ended }
    }

    @Test
    fun aMissingFileStaysAnError() {
        engine.setPlaylist(listOf(PlaylistItem("gone", "file:///no/such/file.wav")))
        idleUntil { engine.player.playbackState == Player.STATE_IDLE }
        // The engine's Error is expected to keep the player's own exception as its cause.
        assertEquals(engine.player.playerError, (state as EngineState.Error).cause)
        assertEquals(Player.STATE_IDLE, engine.bridgePlayer.playbackState)
    }

    @Test
    fun tracksAreHandedToTheApp() {
        val lists = mutableListOf<List<Any>>()
        engine.onSubtitlesChanged = { lists += it }
        engine.onAudioTracksChanged = { lists += it.map { track -> track.id to track.isSelected } }
        engine.setPlaylist(listOf(wav()))
        // The last two callbacks are expected to be an empty subtitle list, then one audio track
        // with id "0_0" that is selected.
        idleUntil { lists.takeLast(2) == listOf(emptyList(), listOf("0_0" to true)) }
    }

    private fun transitions(mode: RepeatMode, until: (List<Int>) -> Boolean): List<Int> {
        val seen = mutableListOf<Int>()
        engine.onMediaItemTransition = { seen += engine.currentMediaIndex }
        engine.setPlaylist(listOf(wav(), wav(), wav()))
        engine.setRepeatMode(mode)
        // Robolectric plays audio at once; without it the player keeps time by its clock.
        engine.player.trackSelectionParameters = engine.player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
        engine.player.play()
        // A count of at most 2 checks that the player holds no more than the current item and the
        // next.
        idleUntil { engine.player.mediaItemCount <= 2 && until(seen) }
        return seen
    }

    @Test
    fun playlistAdvancesThroughMasterPlaylist() {
        // ALL wraps from 2 back to 0, OFF stops after index 2, and ONE enters index 0 again.
        assertEquals(listOf(1, 2, 0), transitions(RepeatMode.ALL) { it.size == 3 })
        assertEquals(listOf(1, 2), transitions(RepeatMode.OFF) { state == EngineState.Ended })
        assertEquals(listOf(0, 0), transitions(RepeatMode.ONE) { it.size == 2 })
    }

    @Test
    fun bridgePlayerReadsTheEngineState() {
        val bridge = engine.bridgePlayer
        engine.setPlaylist(listOf(wav(), wav()))
        engine.player.play()
        idleUntil { bridge.playbackState == Player.STATE_READY && bridge.playWhenReady }
        // Index 1 shows that the bridge follows the engine's current uid once the first item ends.
        idleUntil { bridge.currentMediaItemIndex == 1 }
    }

    @Test
    fun equalizerFollowsTheAudioSession() {
        val old = engine.eqBinder.equalizer!!
        // Five bands at level 100 each; they are compared below through toString.
        val settings = Equalizer.Settings().apply { curPreset = -1; numBands = 5; bandLevels = ShortArray(5) { 100 } }
        engine.eqBinder.settings = settings
        // The assertions below expect the old Equalizer to be released and a new one to carry the
        // same settings.
        engine.player.audioSessionId = 4242
        shadowOf(Looper.getMainLooper()).idle()
        assertThrows(IllegalStateException::class.java) { old.enabled } // released
        assertEquals(settings.toString(), engine.eqBinder.equalizer!!.properties.toString())
    }
}
