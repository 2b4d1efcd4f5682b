package com.melvoto.android

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

class ActivitySplash : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // برنامه همیشه light mode بمونه
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        setContentView(R.layout.activity_splash)

        try {
            // Flag 0 requests no extra package data; only versionName is read below.
            val pInfo: PackageInfo = packageManager.getPackageInfo(packageName,0)
            // read version name
            val version =  pInfo.versionName
            val view = findViewById<TextView>(R.id.appVersion)
            // Shown as " Version: " followed by versionName, for example " Version: 1.1.3".
            view.text=" Version: "+version

        } catch(e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // انیمیشن نام و شاین روی splash، بعد از یه delay رفتن به MainActivity
        playIntroAnimation()
        // Runs on the main looper after App.SPLASH_TIME (3000 ms), which outlasts both animations:
        // the shine ends at 150 + 900 = 1050 ms and the row at 300 + 600 = 900 ms.
        handler.postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, App.SPLASH_TIME)
    }

    override fun onDestroy() {
        // Leaving with Back before App.SPLASH_TIME cancels the switch to MainActivity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * ردیف لوگو با fade-in ظاهر می‌شه و شاین يه بار از چپ به راست عبور می‌کنه.
     *
     * شاین کاملاً بیرون صفحه شروع می‌کنه (TranslationX = -width) و با
     * duration 900ms به screenWidth + width می‌رسه تا از لبهٔ راست خارج بشه.
     */
    private fun playIntroAnimation() {
        val row = findViewById<View>(R.id.logoRow)
        val shine = findViewById<View>(R.id.shineView)

        // This is the declared layout width, so the shine needs a fixed pixel width in the layout
        // for the start and end offsets to fall fully off screen.
        val shineWidth = shine.layoutParams.width.toFloat()
        val screenWidth = resources.displayMetrics.widthPixels.toFloat()

        // شاین خارج از صفحه شروع
        shine.translationX = -shineWidth
        // Starting at zero keeps the row hidden through its 300 ms start delay instead of showing
        // it before the fade begins.
        row.alpha = 0f

        // شاین از -width به screenWidth + width (بیرون لبهٔ راست)
        val shineAnim = ObjectAnimator.ofFloat(
            shine,
            View.TRANSLATION_X,
            -shineWidth,
            screenWidth + shineWidth,
        ).apply {
            duration = 900
            startDelay = 150
            interpolator = AccelerateDecelerateInterpolator()
        }

        // fade-in ردیف لوگو همزمان
        val rowAnim = ObjectAnimator.ofFloat(row, View.ALPHA, 0f, 1f).apply {
            duration = 600
            startDelay = 300
        }

        AnimatorSet().apply {
            playTogether(shineAnim, rowAnim)
            start()
        }
    }
}
