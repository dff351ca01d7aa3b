// A media3 Player over the engine's state, which it re-reads on each invalidate().
package aman.playbackengine.engineexoplayer.video

import aman.playbackengine.enginecore.EngineState
import androidx.media3.common.SimpleBasePlayer

/**
 * Built on the ExoPlayer's application looper, so its state is read and invalidated on that
 * thread.
 */
class ExoVideoEngineBridgePlayer(private val engine: ExoVideoEngine) :
    SimpleBasePlayer(engine.player.applicationLooper) {

    /**
     * Public access to invalidateState, which makes the base class call getState again.
     */
    fun invalidate() = invalidateState()

    override fun getState(): State {
        val playlist = engine.masterPlaylist.map { MediaItemData.Builder(it.uid).setMediaItem(it.toMediaItem()).build() }
        // Playing and Paused both map to READY and differ only by playWhenReady, while Idle and
        // Error fall through to IDLE.
        val playbackState = when (engine.playbackState.value) {
            EngineState.Buffering -> STATE_BUFFERING
            EngineState.Playing, EngineState.Paused -> STATE_READY
            EngineState.Ended -> STATE_ENDED
            else -> STATE_IDLE
        }
        // An empty playlist forces IDLE unless the engine has ended.
        return State.Builder()
            .setPlaybackState(if (playlist.isEmpty() && playbackState != STATE_ENDED) STATE_IDLE else playbackState)
            .setPlayWhenReady(engine.playWhenReady.value, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setPlaylist(playlist)
            .setCurrentMediaItemIndex(engine.currentMediaIndex)
            .build()
    }
}
