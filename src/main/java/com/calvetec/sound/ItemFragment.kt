/*
 * Builds the settings screen for one item identified by `name`, with a percentage slider or an
 * icon, a list of sound clips that may be locked behind rewarded ads, a text field that can be
 * spoken aloud, and three exclusive modes. Every persisted value goes through mainActivity's
 * getters and setters under keys made of `name` plus a suffix. NewInstance sets the fields and the
 * arguments, onCreate restores them, and onCreateView builds the views and wires the listeners.
 * onCreateView fills listOfClipItems before setUnlockSounds and setActiveDefSound run, because
 * both only scan that list.
 */
package com.calvetec.sound

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.calvetec.sound.AudioClipMaps.Companion.audioClipDefValue
import com.calvetec.sound.AudioClipMaps.Companion.audioClipDescription
import com.calvetec.sound.AudioClipMaps.Companion.audioClipRawID
import com.calvetec.sound.AudioClipMaps.Companion.audioClipsArray
import com.calvetec.sound.MainActivity.Companion.adManager
import com.calvetec.sound.MainActivity.Companion.mainActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.crashlytics.FirebaseCrashlytics

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * The view fields below are assigned in onCreateView and stay null before it, so setCheckBox
 * called earlier changes nothing.
 */
class ItemFragment : Fragment() {

    var name : String? = null
    var mainTitle : String? = null
    var mainIcon : Int? = null
    /**
     * Selects the entries in audioClipsArray and audioClipDefValue, and onCreate may set it to
     * null when the argument is absent.
     */
    var keyForAudioClipList : Int? = 0
    var isPercentage : Boolean = false
    /**
     * Clip that counts as unlocked without an ad and is the current clip when none is stored;
     * onCreateView replaces this value.
     */
    var defSoundId = 0
    var percentage = 0
    private var checkBoxDef: CardView? = null
    private var checkBoxSound: CardView? = null
    private var checkBoxText: CardView? = null
    private var defaultText: TextView? = null
    private var customText: TextView? = null
    private var voiceText: TextView? = null
    private var expandSound: ExpandableLayout? = null
    private var expandText: ExpandableLayout? = null
    private var expandDefault: ExpandableLayout? = null
    /**
     * Holds one link per inflated clip row in clipArray order, and lookups by clip id scan it
     * linearly.
     */
    private var listOfClipItems = mutableListOf<audioItemLink>()
    /**
     * Only a starting value; onCreateView replaces it from audioClipsArray.
     */
    private var clipArray : Array<Int> = arrayOf(0, 1, 2)

    /**
     * Ties a clip id to the views of its row so unlock and selection updates can find them.
     */
    data class audioItemLink(
        val index: Int,
        val adIcon : ImageView,
        val audioCheckbox : Switch,
        val layout : ConstraintLayout
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates gets its values back from the arguments.
        arguments?.let {
            name = it.getString("name")
            mainTitle = it.getString("mainTitle")
            // Casting `get` yields null for a missing key, unlike getInt's 0, so a missing icon
            // later falls back to ic_charge_on.
            mainIcon = it.get("mainIcon") as Int?
            keyForAudioClipList = it.get("keyForAudioClipList") as Int?
            isPercentage = it.getBoolean("isPercentage")
            percentage = it.getInt("percentage")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.item_fragment, container, false)

        val overlayMainImage: ImageView = view.findViewById(R.id.mainIconBlock)

        // Percentage mode shows the slider panel and hides the main icon; otherwise the panel is
        // gone and the icon is shown.
        if (isPercentage) {
            val frameLayout : FrameLayout = view.findViewById(R.id.hiden_layout)
            frameLayout.isVisible = true

            val textInfo : TextView = view.findViewById(R.id.hidePercentText)
            // Falls back to `percentage` only when nothing is stored yet. The `!!` throws if
            // mainActivity is null.
            val progress = mainActivity?.getInt(name + "_currentPercent", percentage)!!
            textInfo.text = "$progress%"
            overlayMainImage.isInvisible = true

            val percentageText : TextView = view.findViewById(R.id.volumeText)
            val seekProgress : SeekBar = view.findViewById(R.id.volumeSeekBar)

            // The progress is set before the listener is attached, so this initial value is not
            // written back to storage.
            seekProgress.progress = progress
            percentageText.setText("$progress%")

            // Both labels follow the thumb while dragging, but the value is stored only when the
            // drag stops, once per gesture.
            seekProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                    percentageText.setText("$progress%")
                    textInfo.text = "$progress%"
                    // Display the value in textview
                }

                override fun onStartTrackingTouch(seek: SeekBar) {
                }

                override fun onStopTrackingTouch(seek: SeekBar) {
                    percentageText.setText("${seek.progress}%")
                    textInfo.text = "${seek.progress}%"
                    // Stored under e.g. "x_currentPercent" when name is "x"; the `!!` throws if
                    // mainActivity is null.
                    mainActivity?.setInt(name + "_currentPercent", seek.progress)!!
                }
            })
        } else {
            val percentageCard : CardView = view.findViewById(R.id.percentagePanel)
            percentageCard.isGone = true
            overlayMainImage.setImageResource(mainIcon ?: R.drawable.ic_charge_on)
        }

        // When the key has no entry, the list falls back to clips 0, 1 and 2 and the default clip
        // to 0.
        clipArray = audioClipsArray.getOrDefault(keyForAudioClipList, arrayOf(0, 1, 2))
        defSoundId = audioClipDefValue.getOrDefault(keyForAudioClipList, 0)

        ///multiple buttons
        val exit_setting: CardView = view.findViewById(R.id.exit)
        val custom_sound: CardView = view.findViewById(R.id.custom_song_cardview)
        checkBoxDef = view.findViewById(R.id.default_card_view)
        checkBoxSound = view.findViewById(R.id.custom_card_view)
        checkBoxText = view.findViewById(R.id.voice_card_view)
        defaultText = view.findViewById(R.id.default_text)
        customText = view.findViewById(R.id.custom_text)
        voiceText = view.findViewById(R.id.voice_text)
        expandText = view.findViewById(R.id.expandable_text)
        expandSound = view.findViewById(R.id.settings)
        expandDefault = view.findViewById(R.id.expandable_defoultSounds)

        val clipList : LinearLayout = view.findViewById(R.id.AudioClipsList)

        // Each clip id gets its own row, whose click passes that id to checkAndActivateDefSound;
        // missing descriptions fall back to def_sound_meow.
        for (i in clipArray) {
            val item = View.inflate(context, R.layout.audio_clip_item, null)

            val icon : ImageView = item.findViewById(R.id.adimageItem)
            val checkBox : Switch = item.findViewById(R.id.switchView)
            val layout : ConstraintLayout = item.findViewById(R.id.mainLayout)
            val link = audioItemLink(i, icon, checkBox, layout)
            listOfClipItems.add(link)

            item.findViewById<TextView>(R.id.clip_description).setText(audioClipDescription.getOrDefault(i, R.string.def_sound_meow))

            item.findViewById<CardView>(R.id.clip_item).setOnClickListener {
                checkAndActivateDefSound(i)
            }

            clipList.addView(item)
        }

        // Runs only after the loop so every row already has its link in listOfClipItems.
        for (link in listOfClipItems) {
            setUnlockSounds(link.index)
        }

        setActiveDefSound()

        ///text input
        val mainTitleText : TextView = view.findViewById(R.id.mainTitle)
        val inputEditText: TextInputEditText = view.findViewById(R.id.inputEditText)
        // assist is null when the fragment has no context, and the `?.` calls below then do
        // nothing.
        val assist = context?.let { TextToVoiceAssist(it) }

        mainTitleText.setText(mainTitle)
        // The saved text is restored before the watcher is attached, so restoring does not trigger
        // a save.
        inputEditText.setText(mainActivity?.getString(name + "_userTextReaction", ""))
        inputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // Each edit stores the whole current text, not just the change.
                mainActivity?.saveString(name + "_userTextReaction", inputEditText.text.toString())
            }
        })
        val playTextButton : CardView = view.findViewById(R.id.playText)
        playTextButton.setOnClickListener {
            assist?.play(inputEditText.text.toString())
        }

        //// checkbox on click
        val value = mainActivity?.getInt(name + "_type_state", 0)
        setCheckBox(value, false)

        checkBoxDef?.setOnClickListener {
            setCheckBoxState(0)
        }

        checkBoxSound?.setOnClickListener {
            var hasPermission = 0
            // Below API 33 (TIRAMISU) the check uses READ_EXTERNAL_STORAGE and from 33 on
            // READ_MEDIA_AUDIO; `context!!` throws if the fragment is detached.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                hasPermission = ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_EXTERNAL_STORAGE)
            } else {
                hasPermission = ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_MEDIA_AUDIO)
            }

            if (hasPermission != PackageManager.PERMISSION_GRANTED)
            {
                // Without permission the stored mode is redrawn and the permission request starts,
                // but the mode is not switched to 1 here.
                setCheckBox(mainActivity?.getInt(name + "_type_state", 0), true)
                mainActivity?.makeRequestExternalStorage()
            }
            else
            {
                setCheckBoxState(1)
            }
        }

        checkBoxText?.setOnClickListener {
            setCheckBoxState(2)
        }

        ///click on sound
        custom_sound.setOnClickListener {
            getSound()
        }

        // Stops any speech first, then returns to MainFragment and shows an interstitial.
        exit_setting.setOnClickListener {
            assist?.stop()
            mainActivity?.replaceFragment(MainFragment.NewInstance())
            adManager.showInterstitial()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Stores the mode before drawing it, so the next onCreateView restores the same choice.
     */
    fun setCheckBoxState(state : Int) {
        mainActivity?.setInt(name + "_type_state", state)
        setCheckBox(state, true)
    }

    /**
     * Mode 0 opens the default-clip section, 1 the custom-sound section and 2 the voice-text
     * section, coloring that label green and collapsing the other two. Null or any other value
     * leaves the views unchanged.
     */
    fun setCheckBox(state: Int?, animate: Boolean) {
        when (state) {
            0 -> {
                voiceText?.setColor(R.color.main_text_color)
                customText?.setColor(R.color.main_text_color)
                defaultText?.setColor(R.color.green)

                expandDefault?.isSelected = true
                expandDefault?.expand(animate)
                expandSound?.isSelected = false
                expandSound?.collapse(animate)
                expandText?.isSelected = false
                expandText?.collapse(animate)
            }
            1 -> {
                voiceText?.setColor(R.color.main_text_color)
                customText?.setColor(R.color.green)
                defaultText?.setColor(R.color.main_text_color)

                expandSound?.isSelected = true
                expandSound?.expand(animate)
                expandText?.isSelected = false
                expandText?.collapse(animate)
                expandDefault?.isSelected = false
                expandDefault?.collapse(animate)
            }
            2 -> {
                voiceText?.setColor(R.color.green)
                customText?.setColor(R.color.main_text_color)
                defaultText?.setColor(R.color.main_text_color)

                expandSound?.isSelected = false
                expandSound?.collapse(animate)
                expandText?.isSelected = true
                expandText?.expand(animate)
                expandDefault?.isSelected = false
                expandDefault?.collapse(animate)
            }
        }
    }

    /**
     * Local copies of the mutable properties let the null checks smart-cast, and each null case is
     * logged to Crashlytics instead of failing.
     */
    fun getSound() {
        val curMainActivity = mainActivity
        if (curMainActivity == null) {
            FirebaseCrashlytics.getInstance().log("MainActivity is null")
            return
        }

        val curName = name
        if (curName == null) {
            FirebaseCrashlytics.getInstance().log("Track name is null")
            return
        }

        curMainActivity.getSound(curName)
    }

    /**
     * A clip counts as unlocked when its stored flag is true or it equals defSoundId. Its row then
     * hides the ad icon, shows the switch and turns white. Nothing here ever locks a row again.
     */
    fun setUnlockSounds(soundId : Int) {
        if (mainActivity?.getBoolean(name + "_DefSoundUnlocked_" + soundId, false) == true ||
            soundId == defSoundId)
        {
            for (link in listOfClipItems) {
                if (link.index == soundId) {
                    link.adIcon.setVisibility(View.INVISIBLE)
                    link.audioCheckbox.setVisibility(View.VISIBLE)
                    link.layout.setBackgroundColor(Color.WHITE)
                }
            }
        }
    }

    /**
     * An unlocked clip becomes the stored current clip, gets the only checked switch and plays. A
     * locked clip shows a rewarded ad, and only an earned reward stores its unlock flag and
     * reveals its row, without selecting or playing it. Closing the ad without a reward changes
     * nothing.
     */
    fun checkAndActivateDefSound(soundId : Int) {
        val afterCheck = object : AdManagerCallback {
            override fun userEarnedReward() {
                mainActivity?.setBoolean(name + "_DefSoundUnlocked_" + soundId, true)
                setUnlockSounds(soundId)
            }
            override fun userRewardedAdClosed() {
            }
        }

        for (link in listOfClipItems) {
            if (link.index == soundId) {
                if (soundId == defSoundId || mainActivity?.getBoolean(name + "_DefSoundUnlocked_" + soundId, false) == true)
                {
                    mainActivity?.setInt(name + "_currentDefSound", soundId)
                    setActiveDefSound(soundId)
                    // Unknown clip ids fall back to R.raw.mew. A new player is created on every
                    // tap and released when its clip ends.
                    MediaPlayer.create(context, audioClipRawID.getOrDefault(soundId, R.raw.mew))
                        .apply { setOnCompletionListener { it.release() } }.start()
                }
                else
                {
                    adManager.showRewardedAd(afterCheck)
                }
            }
        }
    }

    /**
     * Checks only the row whose id equals currentSound, so with rows 0, 1, 2 and currentSound 2
     * just row 2 is checked; null unchecks all.
     */
    fun setActiveDefSound(currentSound : Int?) {
        for (linkSound in listOfClipItems) {

            val id = linkSound.index

            if (currentSound != null && id == currentSound) {
                linkSound.audioCheckbox.isChecked = true
            } else {
                linkSound.audioCheckbox.isChecked = false
            }
        }
    }

    fun setActiveDefSound() {
        // Uses the stored current clip, or defSoundId when none is stored.
        val current = mainActivity?.getInt(name + "_currentDefSound", defSoundId)
        setActiveDefSound(current)
    }

    companion object {
        /**
         * Values are assigned to fields and kept in the arguments Bundle for a recreated fragment.
         */
        fun NewInstance(_name: String?, _mainTitle : String?, _mainIcon : Int?, _keyForAudioClipList : Int?,
                        _isPercentage : Boolean, _percentage : Int): ItemFragment {
            val fragment = ItemFragment()
            fragment.name = _name
            fragment.mainTitle = _mainTitle
            fragment.mainIcon = _mainIcon
            fragment.keyForAudioClipList = _keyForAudioClipList
            fragment.isPercentage = _isPercentage
            fragment.percentage = _percentage
            // These keys must match the ones onCreate reads back.
            fragment.arguments = bundleOf("name" to _name, "mainTitle" to _mainTitle, "mainIcon" to _mainIcon,
                "keyForAudioClipList" to _keyForAudioClipList, "isPercentage" to _isPercentage, "percentage" to _percentage)
            return fragment
        }
    }
}
