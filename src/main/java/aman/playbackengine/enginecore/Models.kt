/*
 * Plain values shared by the engine: playlist entries keyed by uid, repeat modes and track
 * descriptions.
 */
package aman.playbackengine.enginecore

data class PlaylistItem(val uid: String, val uri: String)

enum class RepeatMode { OFF, ONE, ALL }

data class SubtitleTrack(val id: String, val language: String?, val label: String?, val isSelected: Boolean)

data class AudioTrack(val id: String, val language: String?, val label: String?, val isSelected: Boolean)
