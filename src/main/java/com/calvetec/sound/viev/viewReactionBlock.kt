/*
 * Builds one settings block from XML attributes. loadAttrs copies the attributes into fields
 * before initializeViews inflates and wires the layout, so the order in init matters. Every
 * persisted value goes through MainActivity's getBoolean, setBoolean and getInt under keys
 * prefixed with the block's name, such as name_isActive and name_isUnlocked. While the stored lock
 * flag reads true, clicking the block or toggling its switch asks MainActivity.adManager for a
 * rewarded ad. adCallback then clears the flag and restores the controls. The edit button opens an
 * ItemFragment with the block's settings.
 */
package com.calvetec.sound.viev

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.calvetec.sound.AdManagerCallback
import com.calvetec.sound.ItemFragment
import com.calvetec.sound.MainActivity
import com.calvetec.sound.R

class viewReactionBlock(context: Context, attrsSet: AttributeSet ): ConstraintLayout(context, attrsSet) {

    private var name: String? = null
    private var mainTitle: String? = null
    private var mainIcon: Int? = null
    private var keyForAudioClipList:Int? = null
    /**
     * Fallback lock state, used only when nothing is yet stored under name_isUnlocked.
     */
    private var isAdLocked: Boolean? = false
    private var isActiveOnFirstStart: Boolean? = false
    private var stateText: TextView? = null
    /**
     * When true, the block shows a stored percentage in place of its icon, and percentage is the
     * fallback when no value is stored.
     */
    private var isPercentage: Boolean = false
    private var percentage: Int = 0

    init {
        loadAttrs(attrsSet)
        initializeViews()
    }

    /**
     * Leaves mainConstraintLayout untouched, so the background set by an earlier hideAdIcon call
     * stays.
     */
    fun showAdIcon(switchIsActive: Switch, adIcon: ImageView, editbutton: ImageButton, mainConstraintLayout: ConstraintLayout){
        switchIsActive.text = ""
        adIcon.visibility = View.VISIBLE
        switchIsActive.visibility = View.GONE
        editbutton.visibility = View.GONE
    }

    fun hideAdIcon(switchIsActive: Switch, adIcon: ImageView, editbutton: ImageButton, mainConstraintLayout: ConstraintLayout){
        switchIsActive.text = ""
        adIcon.visibility = View.GONE
        switchIsActive.visibility = View.VISIBLE
        editbutton.visibility = View.VISIBLE
        mainConstraintLayout.setBackgroundColor(Color.WHITE)
    }

    // After a rewarded ad the block is unlocked and its controls are shown again
    val adCallback = object : AdManagerCallback {
        override fun userEarnedReward() {
            // Storing false here makes every lock check in initializeViews treat the block as open
            // on this and later launches.
            MainActivity.mainActivity?.setBoolean("${name}_isUnlocked", false)
            hideAdIcon(findViewById(R.id.switch_isActive), findViewById(R.id.adImage), findViewById(R.id.setAudio), findViewById(R.id.main_constraintLayout))
        }
        override fun userRewardedAdClosed() {
        }
    }

    private fun loadAttrs(attributeSet: AttributeSet){
        // Attributes are read by position in the viewReactionBlock styleable. Missing booleans and
        // ints fall back to the given defaults, so isActiveOnFirstStart is true unless the XML
        // says otherwise.
        val typedArray = context.theme.obtainStyledAttributes(attributeSet, R.styleable.viewReactionBlock, 0,0)
        name = typedArray.getString(1)
        mainTitle = typedArray.getString(6)
        mainIcon = typedArray.getResourceId(0, 0)
        isAdLocked = typedArray.getBoolean(3, false)
        isActiveOnFirstStart = typedArray.getBoolean(2, true)
        keyForAudioClipList = typedArray.getInt(5, 0)
        percentage = typedArray.getInt(7, 0)
        isPercentage = typedArray.getBoolean(4, false)
    }

    private fun initializeViews(){
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_reaction_block, this)

        val mainIconView = findViewById<ImageView>(R.id.mainIconBlock)
        // In percentage mode the icon layout is hidden but kept in place (INVISIBLE), and mainIcon
        // is never read, so it needs no resource.
        if (isPercentage){
            findViewById<FrameLayout>(R.id.main_layout).visibility = View.INVISIBLE
            findViewById<FrameLayout>(R.id.hiden_layout).visibility = View.VISIBLE

            // A stored value of 40 shows "40%". With nothing stored, the percentage attribute is
            // shown. The !! throws if MainActivity.mainActivity is null.
            findViewById<TextView>(R.id.hidePercentText).text = "${MainActivity.mainActivity?.getInt("${name}_currentPercent", percentage)!!}%"
        }
        else
            mainIconView.setImageResource(mainIcon!!)

        findViewById<ConstraintLayout>(R.id.main_constraintLayout).setOnClickListener {
            val isLocked = MainActivity.mainActivity?.getBoolean("${name}_isUnlocked", isAdLocked!!)
            // Clicks on an unlocked block do nothing here.
            if (isLocked!!){
                MainActivity.adManager.showRewardedAd(adCallback)
            }
        }

        val isActiveSwitch = findViewById<Switch>(R.id.switch_isActive)
        val isActive = MainActivity.mainActivity?.getBoolean("${name}_isActive", isActiveOnFirstStart!!)
        isActiveSwitch.isChecked = isActive!!

        isActiveSwitch.setOnCheckedChangeListener { _, isChecked ->
            val isLocked = MainActivity.mainActivity?.getBoolean("${name}_isUnlocked", isAdLocked!!)
            if (isLocked!!){
                // Forcing the switch off keeps a locked block from ever reading as active.
                isActiveSwitch.isChecked = false
                MainActivity.adManager.showRewardedAd(adCallback)
            }
            else if (isChecked)
                MainActivity.mainActivity?.setBoolean("${name}_isActive", true)
            else
                MainActivity.mainActivity?.setBoolean("${name}_isActive", false)
        }

        // Picks the initial layout from the stored lock state, so a block unlocked earlier opens
        // with its switch and edit button visible.
        val isLocked = MainActivity.mainActivity?.getBoolean("${name}_isUnlocked", isAdLocked!!)
        if (isLocked!!){
            showAdIcon(findViewById(R.id.switch_isActive), findViewById(R.id.adImage), findViewById(R.id.setAudio), findViewById(R.id.main_constraintLayout))
        }
        else{
            hideAdIcon(findViewById(R.id.switch_isActive), findViewById(R.id.adImage), findViewById(R.id.setAudio), findViewById(R.id.main_constraintLayout))
        }

        val setAudios = findViewById<ImageButton>(R.id.setAudio)
        setAudios.setOnClickListener {
            // Passes the attribute values, not the stored ones, to the fragment.
            MainActivity.mainActivity?.replaceFragment(ItemFragment.NewInstance(name, mainTitle, mainIcon, keyForAudioClipList, isPercentage, percentage))
        }

        stateText = findViewById<TextView>(R.id.firstTextsecondFlashlight)
        // A block with no stored type state starts at state 0.
        val typeState = MainActivity.mainActivity?.getInt("${name}_type_state", 0)
        setTextState(typeState)

        val mainTitleView = findViewById<TextView>(R.id.mainTitle)
        mainTitleView.text = mainTitle
    }

    /**
     * A null state or any value outside 0 to 2 leaves the current text unchanged.
     */
    fun setTextState(state: Int?){
        when(state){
            0 -> stateText?.setText(R.string.checkbox_default)
            1 -> stateText?.setText(R.string.checkbox_sound)
            2 -> stateText?.setText(R.string.checkbox_text)
        }
    }
}
