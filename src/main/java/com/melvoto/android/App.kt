/*
 * Sets up process-wide state at startup. attachBaseContext installs MultiDex; onCreate then stores
 * the application context, calls InstallReferrerHelper.captureAll, loads a font from assets into
 * typeFaceRegular, swaps it into Typeface.MONOSPACE and configures the crash screen. The lateinit
 * companion fields can only be read after onCreate has assigned them.
 */
package com.melvoto.android

import android.app.Application
import android.content.Context
import android.graphics.Typeface

import androidx.multidex.MultiDex

import cat.ereza.customactivityoncrash.config.CaocConfig

class App : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        /**
         * ایجاد مولتی دکس
         */
        MultiDex.install(this)
    }

    companion object {
        const val CURRENT_VERSION: Int = 132
        const val SPLASH_TIME: Long = 3000
        const val EXIT_INTERVAL: Long = 1500

        var MAIN_ADDRESS: String = "https://app.portal.example/"

        lateinit var context: Context
        lateinit var typeFaceRegular:Typeface
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        InstallReferrerHelper.captureAll(this)
        typeFaceRegular = Typeface.createFromAsset(assets, "vazir.ttf")
        replaceFont()
        CaocConfig.Builder.create()
            .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
            .showErrorDetails(true)
            .showRestartButton(true)
            .logErrorOnRestart(true)
            .trackActivities(true)
            .minTimeBetweenCrashesMs(2000)
            .apply()
    }

    /**
     * Writes the loaded font into the static Typeface.MONOSPACE field through reflection, so later
     * reads of MONOSPACE return it. It must run after typeFaceRegular is assigned, or the lateinit
     * read throws.
     */
    private fun replaceFont() {
        val monospaceField = Typeface::class.java.getDeclaredField("MONOSPACE")
        monospaceField.isAccessible = true
        monospaceField.set(null, typeFaceRegular)
    }
}
