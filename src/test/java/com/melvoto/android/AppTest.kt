/*
 * Robolectric tests of what the app sets up before a page loads: App's start-up work, the splash
 * screen's animation and timed hand-off, the loading dialog's layout and the helpers reached
 * through the Outline alias. The start-up test reads the state App left behind and then polls the
 * log in real time for the referrer client's outcome. The splash test moves the main looper's
 * clock by hand and measures every delay against SystemClock.uptimeMillis, not wall time.
 */
package com.melvoto.android

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.Region
import android.graphics.Typeface
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.tracing.`Trace$$ExternalSyntheticApiModelOutline0` as Outline
import androidx.viewpager2.widget.ViewPager2
import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import cat.ereza.customactivityoncrash.activity.DefaultErrorActivity
import cat.ereza.customactivityoncrash.config.CaocConfig
import cat.ereza.customactivityoncrash.provider.CaocInitProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startUpSwapsMonospaceConfiguresCrashScreenAndStartsReferrerCapture() {
        assertTrue(app is App)
        // assertSame checks identity, so the field must hold the framework's MONOSPACE instance
        // itself, not an equal typeface.
        assertSame(App.typeFaceRegular, Typeface.MONOSPACE)
        val config = CustomActivityOnCrash.getConfig()
        assertEquals(CaocConfig.BACKGROUND_MODE_SILENT, config.backgroundMode)
        assertEquals(2000, config.minTimeBetweenCrashesMs)
        // aapt merges no library manifests: the crash screen's provider and activity are the app's.
        val pm = app.packageManager
        // Looks the provider up by its authority, which is the package name plus a fixed suffix;
        // the !! fails the test with a NullPointerException if nothing is declared under that
        // authority.
        assertEquals(CaocInitProvider::class.java.name, pm.resolveContentProvider("${app.packageName}.customactivityoncrashinitprovider", 0)!!.name)
        assertEquals("${app.packageName}:error_activity", pm.getActivityInfo(ComponentName(app, DefaultErrorActivity::class.java), 0).processName)
        // Bazaar's client, asked at start-up, finds no store and stores nothing.
        val deadline = System.currentTimeMillis() + 5000
        // The referrer client answers asynchronously, so this loop polls the InstallReferrer log
        // every 20 ms of real time for a message starting with bazaar error. The assertTrue inside
        // turns a message that never comes into a failure after 5 s instead of a hang.
        while (ShadowLog.getLogsForTag("InstallReferrer").none { it.msg.startsWith("bazaar error") }) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
        assertEquals("", InstallReferrerHelper.getReferrer(app))
    }

    @Test
    fun splashShowsVersionRunsIntroThenOpensMainActivity() {
        val start = SystemClock.uptimeMillis()
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        assertEquals(" Version: 1.1.3", splash.findViewById<TextView>(R.id.appVersion).text.toString())
        // Robolectric runs the animation's frames while the activity becomes visible.
        assertEquals(1f, splash.findViewById<View>(R.id.logoRow).alpha)
        val shine = splash.findViewById<View>(R.id.shineView)
        assertEquals((splash.resources.displayMetrics.widthPixels + shine.layoutParams.width).toFloat(), shine.translationX)
        val looper = shadowOf(Looper.getMainLooper())
        // Advances the looper clock to 100 ms before SPLASH_TIME has passed since start. If setup
        // already used 50 ms and SPLASH_TIME is 3000, this idles 2850 ms, and the splash must
        // still be open.
        looper.idleFor(Duration.ofMillis(start + App.SPLASH_TIME - 100 - SystemClock.uptimeMillis()))
        assertFalse(splash.isFinishing)
        // 200 ms more puts the clock 100 ms past SPLASH_TIME, so the delayed hand-off must have
        // fired by now.
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        // Back before the 3 s opens nothing.
        val left = Robolectric.buildActivity(ActivitySplash::class.java).setup()
        @Suppress("DEPRECATION")
        left.get().onBackPressed()
        // After back, the splash goes through pause, stop and destroy; then a full SPLASH_TIME
        // runs, so any launch still queued would fire.
        left.pause().stop().destroy()
        looper.idleFor(Duration.ofMillis(App.SPLASH_TIME))
        assertNull(shadowOf(left.get()).nextStartedActivity)
    }

    @Test
    fun dialogLoadingShowsItsLayout() {
        val activity = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        val fragment = DialogLoading.newInstance(object : DialogLoading.Interaction {
            override fun onCancel() {}
        })
        // commitNow attaches the fragment synchronously, so requireView below already has a view;
        // android.R.id.content is the activity's content root.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertTrue((fragment.requireView() as ViewGroup).getChildAt(0) is ProgressBar)
    }

    @Test
    fun apiModelOutlinesSetTheMembersTheyName() {
        val options = BitmapFactory.Options()
        // Each overload is chosen by its argument types and sets one member of the target. Config
        // goes to outConfig, the first ColorSpace call goes to inPreferredColorSpace and m$1 goes
        // to outColorSpace.
        Outline.m(options, Bitmap.Config.RGB_565)
        Outline.m(options, ColorSpace.get(ColorSpace.Named.DISPLAY_P3))
        Outline.`m$1`(options, ColorSpace.get(ColorSpace.Named.SRGB))
        assertEquals(Bitmap.Config.RGB_565, options.outConfig)
        assertEquals(ColorSpace.get(ColorSpace.Named.DISPLAY_P3), options.inPreferredColorSpace)
        assertEquals(ColorSpace.get(ColorSpace.Named.SRGB), options.outColorSpace)
        val editorInfo = EditorInfo()
        Outline.m(editorInfo, arrayOf("image/png"))
        assertEquals("image/png", editorInfo.contentMimeTypes.single())
        val info: AccessibilityNodeInfo.TouchDelegateInfo = Outline.m(mapOf(Region(0, 0, 1, 1) to View(app)))
        assertEquals(1, info.regionCount)
        val attributes = app.obtainStyledAttributes(intArrayOf())
        // These two calls assert nothing; they pass as long as neither throws for these views with
        // an empty attribute array.
        Outline.m(RecyclerView(app), app, intArrayOf(), null, attributes, 0, 0)
        Outline.m(ViewPager2(app), app, intArrayOf(), null, attributes, 0, 0)
    }
}
