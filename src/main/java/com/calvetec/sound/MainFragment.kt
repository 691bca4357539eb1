/*
 * Builds the app's main screen: it inflates the layout, then wires a tap target that starts or
 * stops ForegroundService, two rows that open URLs taken from string resources, and an auto-volume
 * switch and seek bar whose values are kept in customPrefs. The toggle's icon and label are set
 * from ForegroundService.isActive at inflation and are flipped by switchImageBetweenState after
 * each tap. All listeners are registered in onCreateView, while onCreate and onViewCreated only
 * call super.
 */
package com.calvetec.sound

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.calvetec.sound.PrefsHelper.customPrefs
import com.calvetec.sound.PrefsHelper.set

class MainFragment : Fragment() {
    /**
     * Assigned in onCreateView before any view lookup, and reading it earlier throws because it is
     * lateinit.
     */
    private lateinit var mainView: View

    companion object {
        /**
         * Factory that returns a new fragment with no arguments.
         */
        fun NewInstance() = MainFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.main_fragment, container, false)
        mainView = rootView

        val turnOnLayout: LinearLayout = mainView.findViewById<LinearLayout>(R.id.turnOnLayout)
        val turnOnButton: ImageView = mainView.findViewById(R.id.turnOnButton)
        val turnOnDescription: TextView = mainView.findViewById(R.id.turnOnDescription)

        // The first state shown matches whether the service is already running when the view is
        // built.
        switchImageBetweenState(
            turnOnButton,
            turnOnDescription,
            ForegroundService.isActive
        )

        turnOnLayout.setOnClickListener {

            // Ask to ignore battery optimizations on the first two taps only
            val tryCount = context?.let { customPrefs(it).getInt("tryToaccept", 0) }

            // tryCount is null only when no context is attached, which skips the prompt. The
            // counter is saved before the check, so taps with stored values 0 and 1 may prompt,
            // and from the third tap the stored 2 fails the test. The count rises even when
            // optimizations are already ignored and no screen opens.
            if (tryCount != null && tryCount < 2) {

                context?.let { customPrefs(it).set("tryToaccept", tryCount + 1) }

                val intent = Intent()
                val packageName = context?.packageName ?: "com.calvetec.sound"
                // The `as` cast throws if activity is null, since a null cannot be cast to the
                // non-null PowerManager.
                val pm =
                    activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.data = Uri.parse("package:" + packageName)
                    startActivity(intent)
                }

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later this asks again on every tap until the permission is
                // granted. The request does not wait for an answer, so the toggle below still runs
                // on the same tap.
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                        context as Activity,
                        arrayOf(POST_NOTIFICATIONS),
                        123
                    )
                }
            }

            // The branch depends on isActive at tap time, and the icon changes right away without
            // waiting for the service to report back.
            if (ForegroundService.isActive) {
                context?.let { ctx -> ForegroundService.stopService(ctx) }
                switchImageBetweenState(turnOnButton, turnOnDescription, false)
            }
            else {
                context?.let { ctx ->
                    ForegroundService.startService(
                        ctx,
                        "Foreground Service is running..."
                    )
                }
                switchImageBetweenState(turnOnButton, turnOnDescription, true)
            }
        }

        val rateUsButton = mainView.findViewById<ConstraintLayout>(R.id.expand_button_RateUs)

        rateUsButton.setOnClickListener {
            val rateUrl = Intent(Intent.ACTION_VIEW, Uri.parse(this@MainFragment.getString(R.string.rate_url)))
            // Opening only when some activity resolves the intent avoids an
            // ActivityNotFoundException, and a toast is shown instead.
            if (rateUrl.resolveActivity(requireContext().packageManager) != null) {
                startActivity(rateUrl)
            } else {
                Toast.makeText(context, "No application found to open URL", Toast.LENGTH_SHORT).show()
            }
        }

        val ppButton = mainView.findViewById<ConstraintLayout>(R.id.expand_button_PP)

        ppButton.setOnClickListener {
            val ppUrl = Intent(Intent.ACTION_VIEW, Uri.parse(this@MainFragment.getString(R.string.pp_url)))
            if (ppUrl.resolveActivity(requireContext().packageManager) != null) {
                startActivity(ppUrl)
            } else {
                Toast.makeText(context, "No application found to open URL", Toast.LENGTH_SHORT).show()
            }
        }

        val autoVolumeSwitchView = mainView.findViewById<Switch>(R.id.autoVolumeSwitchView)

        // The default is true when nothing is stored, and the !! throws only if the fragment has
        // no context.
        autoVolumeSwitchView.isChecked = context?.let { ctx ->
            customPrefs(ctx).getBoolean(getString(R.string.pp_auto_volume_state),true)
        }!!

        // Every flip is written at once, so the stored value always follows the switch.
        autoVolumeSwitchView.setOnCheckedChangeListener { _, isChecked ->

            context?.let {
                customPrefs(it).set(getString(R.string.pp_auto_volume_state),isChecked)
            }

        }

        val volumeText = mainView.findViewById<TextView>(R.id.volumeText)
        val seekBar = mainView.findViewById<SeekBar>(R.id.volumeSeekBar)

        // With nothing stored, the bar and label start at 50, shown as "50%".
        val savedProgress = context?.let {
            customPrefs(it).getInt(getString(R.string.pp_auto_volume_progress),50)
        }!!
        seekBar.progress = savedProgress

        volumeText.text = "$savedProgress%"

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seek: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // The label follows every change, including programmatic ones, but nothing is
                // saved here.
                volumeText.text = "$progress%"
            }

            override fun onStartTrackingTouch(seek: SeekBar) {}

            // The value is saved once, when the drag ends, instead of on every step of the drag.
            override fun onStopTrackingTouch(seek: SeekBar) {
                volumeText.text = "${seek.progress}%"
                context?.let {
                    customPrefs(it).set(getString(R.string.pp_auto_volume_progress),seek.progress)
                }
            }
        })

        return mainView
    }

    /**
     * A true state pairs deactivation_text with turn_on_img, and a false state pairs
     * activation_text with turn_off_img.
     */
    fun switchImageBetweenState(
        button: ImageView,
        description: TextView,
        state: Boolean
    ) {
        if (state) {
            description.text = getString(R.string.deactivation_text)
            button.setImageResource(R.drawable.turn_on_img)
        } else {
            description.text = getString(R.string.activation_text)
            button.setImageResource(R.drawable.turn_off_img)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }
}
