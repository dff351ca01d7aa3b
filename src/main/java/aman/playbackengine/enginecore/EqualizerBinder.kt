// Keeps the app's equalizer settings and applies them to a new Equalizer on each audio session.
package aman.playbackengine.enginecore

import android.media.audiofx.Equalizer

class EqualizerBinder {
    var equalizer: Equalizer? = null
        private set
    var settings: Equalizer.Settings? = null
        set(value) {
            field = value
            equalizer?.let(::apply)
        }

    fun bindSession(audioSessionId: Int) {
        equalizer?.release()
        equalizer = Equalizer(0, audioSessionId).also(::apply)
    }

    private fun apply(equalizer: Equalizer) = settings?.let {
        equalizer.properties = it
        equalizer.enabled = true
    }
}
