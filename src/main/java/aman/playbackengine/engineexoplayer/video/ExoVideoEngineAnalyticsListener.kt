/*
 * Forwards every audio session id change reported by ExoPlayer analytics to the engine's equalizer
 * binder, so effects follow the live session.
 */
package aman.playbackengine.engineexoplayer.video

import androidx.media3.exoplayer.analytics.AnalyticsListener

class ExoVideoEngineAnalyticsListener(private val engine: ExoVideoEngine) : AnalyticsListener {
    override fun onAudioSessionIdChanged(eventTime: AnalyticsListener.EventTime, audioSessionId: Int) {
        // Rebind the equalizer to the new audio session
        engine.eqBinder.bindSession(audioSessionId)
    }
}
