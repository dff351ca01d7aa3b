/*
 * Playback states the engine reports; only Error carries data, a message and an optional cause.
 */
package aman.playbackengine.enginecore

sealed class EngineState {
    data object Idle : EngineState()
    data object Buffering : EngineState()
    data object Playing : EngineState()
    data object Paused : EngineState()
    data object Ended : EngineState()
    data class Error(val message: String, val cause: Throwable?) : EngineState()
}
