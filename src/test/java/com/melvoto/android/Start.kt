package com.melvoto.android

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a phone does, from the launch intent of the package, lets the splash run its
 * 3 s and prints what a user gets. Not a test: run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = launch(launch.component!!.className, launch)
        println("splash: " + splash.findViewById<TextView>(R.id.appVersion).text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.SPLASH_TIME))
        val next = shadowOf(splash).nextStartedActivity
        println("then: " + next.component!!.className + (if (splash.isFinishing) ", splash finished" else ""))
        val webView = launch(next.component!!.className, next).findViewById<WebView>(R.id.webview)
        println("loads: " + shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).lastAdditionalHttpHeaders.forEach { (k, v) -> println("  $k: $v") }
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(className: String, intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(className) as Class<Activity>, intent).setup().get()
}
