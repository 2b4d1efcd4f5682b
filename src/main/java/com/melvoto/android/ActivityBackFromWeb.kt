package com.melvoto.android

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * با باز شدن این اکتیویتی فوری برمی‌گردیم به MainActivity
 */
class ActivityBackFromWeb : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backToMain()
    }

    /**
     * Clearing the task drops every activity stacked above, so Back from MainActivity leaves the
     * app instead of returning here or to the web screen.
     */
    private fun backToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK + CLEAR_TASK: تسک قبلی پاک می‌شه و MainActivity در تسک تازه باز می‌شه
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
