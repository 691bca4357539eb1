/*
 * Holds one TextToSpeech engine, made with the object, that play() and stop() share; once stop()
 * has shut it down, play() can no longer speak.
 */
package com.calvetec.sound

import android.content.Context
import android.speech.tts.TextToSpeech

/**
 * Speaks text through the system TextToSpeech engine; stop() also releases the engine.
 */
class TextToVoiceAssist(context: Context) {

    private val textToSpeech = TextToSpeech(context) { }

    /**
     * Replaces whatever is being spoken.
     */
    fun play(text: String?) {
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
    }

    fun stop() {
        textToSpeech.stop()
        textToSpeech.shutdown()
    }
}
