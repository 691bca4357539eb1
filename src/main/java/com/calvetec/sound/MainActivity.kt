/*
 * Hosts one fragment container, sets up ads and analytics, lets screens pick an audio file for a
 * named block, and stores small settings. getSound saves the block name in the companion, then
 * opens the system picker. The result callback saves the picked URI in preferences under the key
 * "<blockName>_userAudioUri". blockName goes into the saved state, so a result that arrives after
 * the activity is recreated still uses the right key. The companion gives other code the current
 * instance, the ad manager and analytics. All preference helpers read and write the same file.
 */
package com.calvetec.sound

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.appodeal.ads.Appodeal

class MainActivity : AppCompatActivity() {

    companion object{
        /**
         * Set both in the initializer and at the end of onCreate, so it always points at the
         * newest instance; a recreated activity overwrites the old reference.
         */
        var mainActivity: MainActivity? = null
        var name: String = "demo"
        var adCounter: Int = 0
        /**
         * Reading this before the first onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var adManager: AdManager
        /**
         * Prefix for the key under which the next picked audio URI is stored.
         */
        var blockName: String? = null
        var analytics: Analytics = Analytics()
    }

    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>

    init {
        mainActivity = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) initialFragment()
        // Restores the block chosen before recreation, because the picker result may be delivered
        // to the new instance.
        savedInstanceState?.getString("blockName")?.let { blockName = it }
        Appodeal.setBannerViewId(R.id.appodealBannerView)
        adManager = AdManager(applicationContext, this)
        analytics.initAnalytics(this)

        // Stores the picked audio file's URI under the current block's key
        activityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                val data: Intent? = result.data
                if (result.resultCode == RESULT_OK && data != null) {
                    val selectedFileUri: Uri? = data.data
                    // The grant is kept, so the file can still be opened after a restart.
                    selectedFileUri?.let { contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                    val sharedPreferences: SharedPreferences =
                        getSharedPreferences("mysettings", Context.MODE_PRIVATE)
                    val editor: SharedPreferences.Editor = sharedPreferences.edit()
                    // Example: blockName "rain" gives the key "rain_userAudioUri"; a later pick
                    // for the same block overwrites it.
                    editor.putString("${blockName}_userAudioUri", selectedFileUri.toString())
                    editor.apply()
                }
            }
        mainActivity = this
    }

    /**
     * The result callback reads blockName instead of receiving it, so it must be set before
     * launching; this must also run after onCreate, where the launcher is assigned.
     */
    fun getSound(_blockName: String) {
        blockName = _blockName
        val intent: Intent = Intent()
        intent.setType("audio/*")
        // ACTION_OPEN_DOCUMENT returns a document URI whose read grant can be made persistable, as
        // the result callback does.
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT)
        activityResultLauncher.launch(intent)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("blockName", blockName)
    }

    fun replaceFragment(fragment: Fragment) {
        // A commit after onSaveInstanceState throws IllegalStateException, so in that state the
        // call does nothing.
        if (supportFragmentManager.isStateSaved) {
            return
        }
        val fragmentManager: FragmentManager = supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.flContainer, fragment)
        fragmentTransaction.commit()
    }

    fun initialFragment() {
        if (supportFragmentManager.isStateSaved) {
            return
        }
        val fragmentManager: FragmentManager = supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        // Uses add rather than replace because the container starts empty; later screens go
        // through replaceFragment.
        fragmentTransaction.add(R.id.flContainer, MainFragment.NewInstance())
        fragmentTransaction.commit()
    }

    fun saveString(key: String, value: String) {
        // All helpers share the private "mysettings" file. apply() writes to disk
        // asynchronously.
        val sharedPreferences: SharedPreferences = getSharedPreferences("mysettings", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun setInt(key: String, def: Int) {
        val sharedPreferences: SharedPreferences = getSharedPreferences("mysettings", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        editor.putInt(key, def)
        editor.apply()
    }

    /**
     * Returns def when the key is absent; a key stored under another type makes getInt throw
     * ClassCastException.
     */
    fun getInt(key: String, def: Int): Int {
        val sharedPreferences: SharedPreferences = getSharedPreferences("mysettings", Context.MODE_PRIVATE)
        return sharedPreferences.getInt(key, def)
    }

    fun getString(key: String, def: String): String? {
        val sharedPreferences: SharedPreferences = getSharedPreferences("mysettings", Context.MODE_PRIVATE)
        return sharedPreferences.getString(key, def)
    }

    fun getFloat(key: String, def: Float): Float {
        val sharedPreferences: SharedPreferences = getSharedPreferences("mysettings", Context.MODE_PRIVATE)
        return sharedPreferences.getFloat(key, def)
    }

    fun setBoolean(key: String, def: Boolean) {
        val sharedPreferences: SharedPreferences = getSharedPreferences("mysettings", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(key, def)
        editor.apply()
    }

    fun getBoolean(key: String, def: Boolean): Boolean? {
        val sharedPreferences: SharedPreferences = getSharedPreferences("mysettings", Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean(key, def)
    }

    fun makeRequestExternalStorage() {
        // From Android 13 (TIRAMISU) audio access needs READ_MEDIA_AUDIO instead of
        // READ_EXTERNAL_STORAGE. Both branches pass the same request code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) ActivityCompat.requestPermissions(
            this,
            arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE),
            312
        ) else ActivityCompat.requestPermissions(
            this,
            arrayOf<String>(Manifest.permission.READ_MEDIA_AUDIO),
            312
        )
    }


    /**
     * Only delegates to the superclass; the ad manager and analytics get no lifecycle calls here.
     */
    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }
}
