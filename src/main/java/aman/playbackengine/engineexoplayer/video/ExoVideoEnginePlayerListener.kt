/*
 * Translates ExoPlayer listener callbacks into the engine's own playback state, subtitle and audio
 * track lists, and playlist position. Each callback writes directly into fields on the shared
 * engine. Most paths then call bridgePlayer.invalidate so the bridge re-reads that state.
 * Automatic item transitions are resolved against the engine's masterPlaylist rather than the
 * player's queue, because the player is trimmed back to the current item.
 */
package aman.playbackengine.engineexoplayer.video

import aman.playbackengine.enginecore.AudioTrack
import aman.playbackengine.enginecore.EngineState
import aman.playbackengine.enginecore.RepeatMode
import aman.playbackengine.enginecore.SubtitleTrack

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks

class ExoVideoEnginePlayerListener(private val engine: ExoVideoEngine) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        // playWhenReady is refreshed on every state callback, even when the mapped state stays the
        // same.
        engine._playWhenReady.value = engine.player.playWhenReady
        // Keeps the Error while the player holds it.
        if (engine.player.playerError != null) return
        val newState = when (state) {
            Player.STATE_IDLE -> EngineState.Idle
            Player.STATE_BUFFERING -> EngineState.Buffering
            // READY splits by isPlaying; for example, READY with playWhenReady false maps to
            // Paused.
            Player.STATE_READY -> if (engine.player.isPlaying) EngineState.Playing else EngineState.Paused
            Player.STATE_ENDED -> EngineState.Ended
            else -> EngineState.Idle
        }
        // Invalidate only on an actual change, so repeated identical callbacks do not refresh the
        // bridge again.
        if (engine._playbackState.value != newState) {
            engine._playbackState.value = newState
            engine.bridgePlayer.invalidate()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        engine._playWhenReady.value = engine.player.playWhenReady
        // Outside READY the current state is kept, so isPlaying dropping during buffering does not
        // overwrite Buffering with Paused.
        val newState = if (engine.player.playbackState == Player.STATE_READY) {
            if (isPlaying) EngineState.Playing else EngineState.Paused
        } else {
            engine._playbackState.value
        }
        if (engine._playbackState.value != newState) {
            engine._playbackState.value = newState
            engine.bridgePlayer.invalidate()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // A null exception message falls back to the fixed "Exo Error" text.
        engine._playbackState.value = EngineState.Error(error.message ?: "Exo Error", error)
        engine.bridgePlayer.invalidate()
    }

    override fun onTracksChanged(tracks: Tracks) {
        val subTracks = mutableListOf<SubtitleTrack>()
        val audioTracks = mutableListOf<AudioTrack>()
        
        // Ids combine the group index and the track index, so the first track of the third group
        // is "2_0". Because the ids are positional, they shift if the group order changes.
        tracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type == C.TRACK_TYPE_TEXT) {
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    val isSelected = group.isTrackSelected(i)
                    subTracks.add(
                        SubtitleTrack(
                            id = "${groupIndex}_$i",
                            language = format.language,
                            label = format.label,
                            isSelected = isSelected
                        )
                    )
                }
            } else if (group.type == C.TRACK_TYPE_AUDIO) {
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    val isSelected = group.isTrackSelected(i)
                    audioTracks.add(
                        AudioTrack(
                            id = "${groupIndex}_$i",
                            language = format.language,
                            label = format.label,
                            isSelected = isSelected
                        )
                    )
                }
            }
        }
        // Both callbacks receive complete lists on every change, and a list is empty when the
        // media has no tracks of that type.
        engine.onSubtitlesChanged?.invoke(subTracks)
        engine.onAudioTracksChanged?.invoke(audioTracks)
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // A repeat replays the same item, so the playlist position is left untouched.
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
            engine.onMediaItemTransition?.invoke()
            engine.bridgePlayer.invalidate()
            return
        } else if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
            // With 3 items, repeat ALL and current index 2, nextIndex 3 wraps to 0. Without ALL it
            // stays 3, fails the indices check, and only invalidate runs.
            var nextIndex = engine.currentMediaIndex + 1
            if (engine.currentRepeatMode == RepeatMode.ALL && nextIndex >= engine.masterPlaylist.size) {
                nextIndex = 0
            }
            
            if (nextIndex in engine.masterPlaylist.indices) {
                // The uid is set before the callback, so the callback already sees the new item.
                engine.currentMediaUid = engine.masterPlaylist[nextIndex].uid
                engine.onMediaItemTransition?.invoke()
                
                // Drop the finished item so only the current one stays in the player
                if (engine.player.mediaItemCount > 1) {
                    engine.player.removeMediaItem(0)
                }
                
                engine.syncNativeWindow()
            }
        }
        // Reached for AUTO and for every other reason, such as seeks or playlist changes.
        engine.bridgePlayer.invalidate()
    }
}
