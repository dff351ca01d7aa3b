// Builds the ExoPlayer and holds the state that its two listeners write.
package aman.playbackengine.engineexoplayer.video

import aman.playbackengine.enginecore.AudioTrack
import aman.playbackengine.enginecore.EngineState
import aman.playbackengine.enginecore.EqualizerBinder
import aman.playbackengine.enginecore.PlaylistItem
import aman.playbackengine.enginecore.RepeatMode
import aman.playbackengine.enginecore.SubtitleTrack
import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The engine keeps the whole playlist itself and gives ExoPlayer only the current item plus the
 * one after it, so syncNativeWindow has to run after a change to the playlist or the repeat mode.
 */
class ExoVideoEngine(context: Context) {
    val player: ExoPlayer = ExoPlayer.Builder(context).build()
    val eqBinder = EqualizerBinder()
    /**
     * Declared after player because the bridge's constructor reads engine.player's application
     * looper.
     */
    val bridgePlayer = ExoVideoEngineBridgePlayer(this)

    internal val _playbackState = MutableStateFlow<EngineState>(EngineState.Idle)
    val playbackState: StateFlow<EngineState> = _playbackState
    internal val _playWhenReady = MutableStateFlow(false)
    val playWhenReady: StateFlow<Boolean> = _playWhenReady

    var onSubtitlesChanged: ((List<SubtitleTrack>) -> Unit)? = null
    var onAudioTracksChanged: ((List<AudioTrack>) -> Unit)? = null
    var onMediaItemTransition: (() -> Unit)? = null

    var masterPlaylist: List<PlaylistItem> = emptyList()
        private set
    var currentMediaUid: String? = null
        internal set
    /**
     * This is -1 when currentMediaUid is null or matches no item, and the first match wins when
     * uids repeat.
     */
    val currentMediaIndex: Int
        get() = masterPlaylist.indexOfFirst { it.uid == currentMediaUid }
    var currentRepeatMode = RepeatMode.OFF
        private set

    init {
        player.addListener(ExoVideoEnginePlayerListener(this))
        player.addAnalyticsListener(ExoVideoEngineAnalyticsListener(this))
        // ExoPlayer reports only later sessions.
        eqBinder.bindSession(player.audioSessionId)
    }

    /**
     * startIndex must lie within items; an empty list throws even with the default 0.
     */
    fun setPlaylist(items: List<PlaylistItem>, startIndex: Int = 0) {
        masterPlaylist = items
        currentMediaUid = items[startIndex].uid
        player.setMediaItem(items[startIndex].toMediaItem())
        syncNativeWindow()
        player.prepare()
    }

    // ALL is resolved through masterPlaylist.
    fun setRepeatMode(mode: RepeatMode) {
        currentRepeatMode = mode
        // ALL maps to REPEAT_MODE_OFF, so ExoPlayer stops at its last queued item and the
        // wraparound comes only from the item syncNativeWindow appends.
        player.repeatMode = if (mode == RepeatMode.ONE) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        syncNativeWindow()
    }

    fun syncNativeWindow() {
        val index = currentMediaIndex
        if (index < 0) return
        // Drops every item queued after the one playing, so the follow-up chosen below is the only
        // item left behind it.
        val keep = player.currentMediaItemIndex + 1
        if (player.mediaItemCount > keep) player.removeMediaItems(keep, player.mediaItemCount)
        // With three items at index 2, ALL gives next 0 and the other modes give 3, which
        // getOrNull turns into nothing appended.
        val next = if (currentRepeatMode == RepeatMode.ALL) (index + 1) % masterPlaylist.size else index + 1
        masterPlaylist.getOrNull(next)?.let { player.addMediaItem(it.toMediaItem()) }
    }
}

/**
 * The uid becomes the media id, so a queued item carries the same key as its masterPlaylist entry.
 */
internal fun PlaylistItem.toMediaItem() = MediaItem.Builder().setMediaId(uid).setUri(uri).build()
