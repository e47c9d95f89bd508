/*
 * Application subclass that publishes the application context through a static companion field,
 * creates the app-open ad manager, applies the saved night mode, and supplies Coil with an image
 * loader. Other code reads MyApp.context (the database builder does), so it is assigned first in
 * onCreate, before anything else can run.
 */
package com.bratafen.misacciones

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class MyApp : Application(), ImageLoaderFactory {

    /**
     * Coil calls this to build the app-wide ImageLoader; registering SvgDecoder lets it decode SVG
     * images as well as bitmaps.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(applicationContext)
            .componentRegistry {
                add(SvgDecoder(applicationContext))
       }
            .build()
    }

    lateinit var appOpenAdManager: AppOpenAdManager

    override fun onCreate() {
        context = this.applicationContext
        super.onCreate()

        appOpenAdManager = AppOpenAdManager(this)

        val preference = PreferenceManager.getDefaultSharedPreferences(context)
        // The theme preference is stored as a string holding an AppCompatDelegate night-mode
        // constant, so toInt throws if it is not numeric; an unset value falls back to following
        // the system.
        val themeModePreference = preference.getString(getString(R.string.pref_key_theme), null)
        if (themeModePreference == null) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        } else {
            AppCompatDelegate.setDefaultNightMode(themeModePreference.toInt())
        }
    }

    companion object AppCompanion {
        /**
         * SupervisorJob keeps one failing coroutine launched here from cancelling its siblings.
         */
        val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        @SuppressLint("StaticFieldLeak")
        @Volatile
        lateinit var context: Context
    }
}
