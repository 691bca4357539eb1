/*
 * Holds static lookup tables keyed by integers. A clip ID resolves to a raw audio resource and a
 * description string. An occasion number maps to the clip IDs selectable for it and to its default
 * clip. Occasion 3 has choices but no default entry.
 */
package com.calvetec.sound

class AudioClipMaps {

    companion object {

        //                            *ID*,   *RAW*
        private val AudioClipRawID = mapOf( 0 to R.raw.mew, 1 to R.raw.funny, 2 to R.raw.nya,
                3 to R.raw.connected, 4 to R.raw.disconnected, 5 to R.raw.fullycharged,
                6 to R.raw.anime_connected, 7 to R.raw.anime_disconnected,
                8 to R.raw.anime_fully)

        //                            *ID*,   *Description*
        private val AudioClipDescription = mapOf( 0 to R.string.def_sound_meow,1 to R.string.def_sound_funny,
                2 to R.string.def_sound_nya, 3 to R.string.def_sound_connected,
                4 to R.string.def_sound_disconnected, 5 to R.string.def_sound_fully_charged,
                6 to R.string.def_sound_nya, 7 to R.string.def_sound_nya, 8 to R.string.def_sound_nya)

        //                occasion to the clip IDs selectable for it
        private val AudioClipsArray = mapOf( 0 to arrayOf(3,0,1,6), 1 to arrayOf(4,0,1,7),
            2 to arrayOf(5,0,1,8), 3 to arrayOf(0,1,3))

        //                             *occasion*     *default clip ID*
        private val AudioClipDefValue = mapOf(0 to 3, 1 to 4, 2 to 5)

        /**
         * These getters return the same read-only maps on every access.
         */
        val audioClipRawID get() = AudioClipRawID


        val audioClipDescription get() = AudioClipDescription

        /**
         * For example, occasion 1 offers clips 4, 0, 1 and 7, which resolve through audioClipRawID
         * to disconnected, mew, funny and anime_disconnected.
         */
        val audioClipsArray get() = AudioClipsArray


        /**
         * For occasions 0 to 2 the default is the first entry of that occasion's list (0→3, 1→4,
         * 2→5). Looking up occasion 3 returns null.
         */
        val audioClipDefValue get() = AudioClipDefValue
    }

}
