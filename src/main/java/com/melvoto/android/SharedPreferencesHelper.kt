/*
 * Reads and writes String, Int and Boolean values in a single private preferences file named after
 * the app's package, opening it again on each call.
 */
package com.melvoto.android

import android.content.Context

class SharedPreferencesHelper(private val context: Context) {

    companion object {
        const val KEY_USERID = "us_id"
        const val KEY_INTRO = "intro"
        const val KEY_INSTALL_REFERRER = "install_referrer"
        const val KEY_REFERRER_GOOGLE = "referrer_google"
        const val KEY_REFERRER_BAZAAR = "referrer_bazaar"
        const val KEY_REFERRER_MYKET = "referrer_myket"
        const val KEY_INSTALL_REFERRER_SOURCE = "install_referrer_source"
    }

    /**
     * The default's runtime type picks the getter, and any default that is not an Int or Boolean
     * is cast to String. If a key holds a value of another type than the default, the preferences
     * getter throws ClassCastException.
     */
    private fun sharedPreferencesLoadObject(key: String, default: Any): Any {
        val sp = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        return when (default) {
            is Int -> sp.getInt(key, default)
            is Boolean -> sp.getBoolean(key, default)
            else -> sp.getString(key, default as String)
        }!!
    }

    fun deleteAll() {
        val sp = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // Removes every key in the file, including the referrer keys; apply() writes to disk
        // asynchronously.
        sp.edit().clear().apply()
    }

    fun sharedPreferencesLoad(key: String, defValue: String): String =
        sharedPreferencesLoadObject(key, defValue) as String

    fun sharedPreferencesLoad(key: String, defValue: Int): Int =
        sharedPreferencesLoadObject(key, defValue) as Int

    fun sharedPreferencesLoad(key: String, defValue: Boolean): Boolean =
        sharedPreferencesLoadObject(key, defValue) as Boolean

    fun sharedPreferencesSave(key: String, value: Any) {
        val sp = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val editor = sp.edit()
        // A value of any other type writes nothing, but apply() still runs with an empty edit.
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
        }
        editor.apply()
    }
}
