/*
 * Runs as a foreground service that watches battery broadcasts and reacts to charging starting or
 * stopping, to reaching 100 percent, and to three configurable percentage slots, by playing a
 * bundled clip, a user audio URI or spoken text. onStartCommand posts the required notification,
 * then startTrack records the current battery state and registers broadCastReceiver. The receiver
 * compares each update with saveState and batteryPctTmp, reloads settings through loadPrefs, and
 * dispatches to the reaction methods, which set the volume and call the play methods. startService
 * must run before the service starts, because con is set only there and startTrack, the receiver
 * and playText all use it.
 */
package com.calvetec.sound

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class ForegroundService : Service() {
    /**
     * The same ID is used to create the channel and to build the notification, so the two must
     * stay equal.
     */
    private val CHANNEL_ID = "ForegroundService battery sound"

    /**
     * Holds at most one player: each play method releases the previous one before creating the
     * next, so a new clip cuts off the one still playing.
     */
    var mediaPlayer: MediaPlayer? = null
    lateinit var textAssist: TextToVoiceAssist

    /**
     * Latest EXTRA_STATUS read. saveState is the status at the last reaction, and a difference
     * between the two marks a charging transition.
     */
    var status: Int = 0
    var saveState : Int = 0

    var isCharging: Boolean = false
    var usbCharge: Boolean = false
    var acCharge: Boolean = false
    var chargePlug : Int = 0

    /**
     * Percentage of the maximum music volume, loaded by loadPrefs with a default of 50.
     */
    var volumeAutoVolume : Int = 0
    /**
     * These per-event settings are overwritten by loadPrefs, which the receiver calls before every
     * reaction, so these initial values are never what a reaction reads.
     */
    var textOnChargeOff : String? = ""
    var customOnChargeOffUriString : String? = ""
    var defSoundChargeOff: Int = 0
    var stateReactionOnChargeOff  : Int = 0
    var isActiveChargeOff : Boolean = true
    var textOnFullyCharged : String? = ""
    var customOnFullyChargedUriString : String? = ""
    var defSoundFullyCharged: Int = 0
    var stateReactionOnFullyCharged : Int = 0
    var isActiveFullyCharged : Boolean = true
    var textOnChargeOn : String? = ""
    var customOnChargeOnUriString : String? = ""
    var defSoundChargeOn: Int = 0
    var stateReactionOnChargeOn : Int = 0
    var isActiveChargeOn : Boolean = true
    var isActiveAutoVolume : Boolean = true

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()

        val notificationIntent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notify_content_text))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .build()

        // From API 34 the service type is passed explicitly, and it must be among the types
        // declared for this service in the manifest, or startForeground throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else
            startForeground(1, notification)

        // Runs on every start command. A repeated start is handled inside startTrack.
        startTrack()

        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // monitoring stops until the service is started again.
        return START_NOT_STICKY
    }

    companion object {
        /**
         * Set true by startTrack and false by stopTrack.
         */
        var isActive: Boolean = false
        fun startService(context: Context, message: String) {
            // Stored statically for later battery reads, AudioManager lookups and Toasts.
            con = context
            val startIntent = Intent(context, ForegroundService::class.java)
            startIntent.putExtra("inputExtra", message)
            ContextCompat.startForegroundService(context, startIntent)
        }

        lateinit var con: Context

        /**
         * Stopping leads to onDestroy, which unregisters the receiver and releases audio through
         * stopTrack.
         */
        fun stopService(context: Context) {
            val stopIntent = Intent(context, ForegroundService::class.java)
            context.stopService(stopIntent)
        }

    }

    /**
     * Called on every start. Creating a channel with an ID that already exists does not add a
     * duplicate.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager!!.createNotificationChannel(serviceChannel)
        }
    }

    fun startTrack() {
        // A repeated start releases the previous run's speech engine and receiver first.
        if (::textAssist.isInitialized) stopTrack()
        isActive = true

        textAssist = TextToVoiceAssist(this)

        // registerReceiver with a null receiver registers nothing and only returns the current
        // sticky ACTION_BATTERY_CHANGED intent.
        batteryStatus = IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { filter ->
            con.registerReceiver(null, filter)
        }

        // check battery percent on start
        batteryPct = batteryStatus?.let { intent ->
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            // Percent equals level * 100 / scale. For example, level 45 with scale 100 gives 45.0,
            // and level 81 with scale 200 gives 40.5.
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            (level * 100 / scale.toFloat())
        }

        // Seeding the previous percent with the current one keeps the first broadcast from
        // counting as a change.
        batteryPctTmp = batteryPct

        // check charged state on start
        status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        saveState = status  // the receiver reacts only when status differs from this
        // A full battery counts as charging.
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL

        chargePlug = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
        acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC

        val batteryStatusFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Registering for a sticky broadcast delivers the current intent at once. Since saveState
        // and batteryPctTmp already match it, that first onReceive triggers nothing.
        applicationContext.registerReceiver(broadCastReceiver, batteryStatusFilter)
    }

    var batteryPct : Float? = 0f
    var batteryPctTmp : Float? = 0f
    var batteryStatus: Intent? = null

    /**
     * Every change is judged against the fields from the previous call, so each reaction fires
     * once per transition rather than on every broadcast.
     */
    val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            // Reads the sticky intent again instead of using the intent parameter, but both carry
            // the latest battery data.
            batteryStatus = IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { ifilter ->
                con.registerReceiver(null, ifilter)
            }
            batteryPct = batteryStatus?.let { intent ->
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                (level * 100 / scale.toFloat())
            }

            status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            // doesn't run at power on
            if (saveState != status) {
                loadPrefs()

                // Updated before reacting, so the same status cannot trigger twice.
                saveState = status

                // Only CHARGING and DISCHARGING produce a reaction. Other statuses such as FULL
                // only update saveState.
                when(status){
                    BatteryManager.BATTERY_STATUS_CHARGING -> reactionOn()
                    BatteryManager.BATTERY_STATUS_DISCHARGING -> reactionOff()
                }
            }

            // Fires when the percent changes to a value of 100 or more, for example on 99 to 100.
            // Later broadcasts that stay at 100 are ignored.
            if(batteryPct!! >= 100f && batteryPctTmp != batteryPct){
                loadPrefs()

                reactionFull()
            }
            if(batteryPctTmp != batteryPct) {
                loadPrefs()
                val pref = getSharedPreferences("mysettings", Context.MODE_PRIVATE)
                // Checks slots 1, 2 and 3, whose default percents are 20, 40 and 60.
                for (i in 1..<4){
                    val slotId = "slot_$i"
                    // This is an exact float match against the slot's integer percent. 40.0
                    // matches a slot set to 40, while 40.5 matches no slot.
                    if(batteryPct == pref.getInt("${slotId}_currentPercent", (i * 20)) * 1f ) {
                        reactionPercent(slotId, pref)
                    }
                }
            }
            // Records this percent so the next broadcast can detect a change.
            batteryPctTmp = batteryPct


        }
    }

    /**
     * Integer scaling: with a maximum of 15 and a setting of 50, 15 * 50 / 100 gives 7. Flags 0
     * shows no volume UI.
     */
    fun setVolume () {
        if (isActiveAutoVolume) {
            val audioManager = con.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            var volume: Int =
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volumeAutoVolume / 100
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        }
    }

    /**
     * Reads the slot's settings straight from the preferences passed in, using keys built from the
     * slot ID. Type 0 plays a bundled clip, 1 a user URI and 2 spoken text. Any other type, or an
     * inactive slot, does nothing.
     */
    fun reactionPercent(id: String, sharedPreferences: SharedPreferences) {
        if (sharedPreferences.getBoolean(id + "_isActive", false)) {
            setVolume()
            when(sharedPreferences.getInt(id + "_type_state", 0)) {
                0  -> {
                    // default
                    val mediaResourceId = sharedPreferences.getInt(id + "_currentDefSound", 0)
                    playRawSound(mediaResourceId)
                }
                1  -> {
                    val uriLink = sharedPreferences.getString("${id}_userAudioUri", "none")
                    playSound(uriLink)
                }
                2  -> {
                    val text = sharedPreferences.getString("${id}_userTextReaction", "none")
                    // The literal "percentage" is what gets spoken when the slot's text counts as
                    // blank.
                    playText(text, "percentage")
                }
                else -> {

                }
            }
        }
    }

    /**
     * Uses the fully charged fields loaded by loadPrefs, with the same 0, 1 and 2 type meanings as
     * the other reactions.
     */
    fun reactionFull() {
        if (isActiveFullyCharged) {
            setVolume()
            when(stateReactionOnFullyCharged) {
                0  ->
                    playRawSound(defSoundFullyCharged)
                1  -> {
                    playSound(customOnFullyChargedUriString)
                }
                2  -> {
                    playText(textOnFullyCharged, getString(R.string.def_voice_text_fully_charged))
                }
                else -> {

                }
            }
        }
    }

    /**
     * Reacts to the DISCHARGING status using the charge-off fields.
     */
    fun reactionOff() {
        if (isActiveChargeOff) {
            setVolume()
            when (stateReactionOnChargeOff) {
                0  ->
                    playRawSound(defSoundChargeOff)
                1  -> {
                    playSound(customOnChargeOffUriString)
                }
                2  -> {
                    playText(textOnChargeOff, getString(R.string.def_voice_text_charge_off))
                }
                else -> {

                }
            }
        }
    }

    /**
     * Reacts to the CHARGING status using the charge-on fields.
     */
    fun reactionOn() {
        if (isActiveChargeOn) {
            setVolume()
            when (stateReactionOnChargeOn) {
                0  ->
                    playRawSound(defSoundChargeOn)
                1  -> {
                    playSound(customOnChargeOnUriString)
                }
                2  -> {
                    playText(textOnChargeOn, getString(R.string.def_voice_text_charge_on))
                }
                else -> {

                }
            }
        }
    }

    fun playSound(uriLink : String?) {
        mediaPlayer?.release()
        // MediaPlayer.create returns null if the source cannot be prepared, and the safe call then
        // skips start.
        mediaPlayer = MediaPlayer.create(this, Uri.parse(uriLink))
        mediaPlayer?.start()
    }

    fun playRawSound(index: Int) {
        mediaPlayer?.release()
        // An index missing from the map falls back to R.raw.mew.
        mediaPlayer = MediaPlayer.create(this, AudioClipMaps.audioClipRawID.getOrDefault(index, R.raw.mew))
        mediaPlayer?.start()
    }

    /**
     * Speaks the text as given, with no fallback.
     */
    fun playText(text : String?){
        textAssist.play(text)
    }

    fun playText(text : String?, defText: String?){
        // Text counts as blank when it is null, empty, a single space, or "none", which is the
        // default used when reading preferences. In that case a Toast appears and the default text
        // is spoken instead.
        if(text.isNullOrEmpty() || text == " " || text == "none") {
            Toast.makeText(con, R.string.text_input_empty, Toast.LENGTH_SHORT).show()
            textAssist.play(defText)
        } else {
            textAssist.play(text)
        }
    }

    /**
     * Unregisters the receiver that startTrack registered on applicationContext. Unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    fun stopTrack() {
        isActive = false
        applicationContext.unregisterReceiver(broadCastReceiver)
        mediaPlayer?.release()
        textAssist.stop()
    }
    /**
     * Returning null means clients cannot bind; the service only runs when started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        stopTrack()
        super.onDestroy()
    }

    /**
     * Each key is a block prefix from a string resource plus a suffix. Charge-off and charge-on
     * default to active, while fully charged defaults to inactive. Default clip indices come from
     * audioClipDefValue entries 1, 2 and 0, falling back to 0.
     */
    fun loadPrefs(){
        val pref = this.getSharedPreferences("mysettings", Context.MODE_PRIVATE)

        //custom prefs load
        customOnChargeOffUriString = pref.getString(getString(R.string.pp_turn_off_charge_block) + "_userAudioUri", "none")
        textOnChargeOff = pref.getString(getString(R.string.pp_turn_off_charge_block) + "_userTextReaction", "none")
        stateReactionOnChargeOff = pref.getInt(getString(R.string.pp_turn_off_charge_block) + "_type_state", 0)
        isActiveChargeOff = pref.getBoolean(getString(R.string.pp_turn_off_charge_block) + "_isActive", true)
        defSoundChargeOff = pref.getInt(getString(R.string.pp_turn_off_charge_block) + "_currentDefSound",
            AudioClipMaps.audioClipDefValue.getOrDefault(1, 0))

        customOnFullyChargedUriString = pref.getString(getString(R.string.pp_fully_charged) + "_userAudioUri", "none")
        textOnFullyCharged = pref.getString(getString(R.string.pp_fully_charged) + "_userTextReaction", "none")
        stateReactionOnFullyCharged = pref.getInt(getString(R.string.pp_fully_charged) + "_type_state", 0)
        isActiveFullyCharged = pref.getBoolean(getString(R.string.pp_fully_charged) + "_isActive", false)
        defSoundFullyCharged = pref.getInt(getString(R.string.pp_fully_charged) + "_currentDefSound",
            AudioClipMaps.audioClipDefValue.getOrDefault(2, 0))

        customOnChargeOnUriString = pref.getString(getString(R.string.pp_turn_on_charge_block) + "_userAudioUri", "none")
        textOnChargeOn = pref.getString(getString(R.string.pp_turn_on_charge_block) + "_userTextReaction", "none")
        stateReactionOnChargeOn = pref.getInt(getString(R.string.pp_turn_on_charge_block) + "_type_state", 0)
        isActiveChargeOn = pref.getBoolean(getString(R.string.pp_turn_on_charge_block) + "_isActive", true)
        defSoundChargeOn = pref.getInt(getString(R.string.pp_turn_on_charge_block) + "_currentDefSound",
            AudioClipMaps.audioClipDefValue.getOrDefault(0, 0))

        // The defaults turn auto volume on at 50 percent.
        volumeAutoVolume = pref.getInt(getString(R.string.pp_auto_volume_progress), 50)
        isActiveAutoVolume = pref.getBoolean(getString(R.string.pp_auto_volume_state), true)
    }
}
