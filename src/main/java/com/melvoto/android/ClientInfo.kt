/*
 * Builds a flat string-to-string snapshot of app identity, install referrer, device, network,
 * display, locale and timezone. asMap fills a LinkedHashMap in a fixed key order, networkType
 * supplies one of its fields, and asJson copies the entries into a JSONObject. Values the platform
 * may return as null become empty strings. Failures in the device id or network lookup yield
 * fallback strings instead of exceptions.
 */
package com.melvoto.android

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings

import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * جمع‌آوری اطلاعات کلاینت (device + app + install referrer).
 */
object ClientInfo {

    /**
     * map از فیلدهای کلاینت. جایی که ممکنه null باشه،
     * value به "" تبدیل می‌شه.
     */
    fun asMap(context: Context): LinkedHashMap<String, String> {
        val ctx = context.applicationContext
        val map = LinkedHashMap<String, String>()

        // --- identity ---
        map["app"] = "android"
        map["market"] = "play"

        // --- install referrer ---
        map["install-referrer"] = InstallReferrerHelper.getReferrer(ctx)
        map["referrer-source"] = InstallReferrerHelper.getPrimarySource(ctx)
        // UTM entries go in after the fixed referrer keys. A UTM key equal to an earlier key
        // replaces that value in its original position. A later put of the same key, such as
        // device-model, overwrites the UTM value.
        InstallReferrerHelper.getUtmParams(ctx).forEach { (k, v) -> map[k] = v }

        // --- device ---
        map["device-model"] = Build.MODEL ?: ""
        map["device-brand"] = Build.BRAND ?: ""
        map["device-manufacturer"] = Build.MANUFACTURER ?: ""
        map["os-version"] = Build.VERSION.RELEASE ?: ""
        map["sdk-int"] = Build.VERSION.SDK_INT.toString()

        // --- app ---
        map["app-version"] = "1.1.3"
        map["app-version-code"] = "10103"

        // --- device id ---
        map["device-id"] = try {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Exception) { "" }

        // --- locale ---
        map["language"] = Locale.getDefault().language

        // --- network ---
        map["network-type"] = networkType(ctx)

        // --- display ---
        map["screen-density"] = ctx.resources.displayMetrics.density.toString()

        // --- timezone ---
        map["timezone"] = TimeZone.getDefault().id

        return map
    }

    /**
     * JSON string of the fields returned by asMap.
     */
    fun asJson(context: Context): String {
        val obj = JSONObject()
        // Keys reach the JSON in map order. Every value is a string, so numeric fields such as
        // sdk-int and screen-density are emitted as quoted strings.
        asMap(context).forEach { (k, v) -> obj.put(k, v) }
        return obj.toString()
    }

    private fun networkType(ctx: Context): String {
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetworkInfo
            // A missing active network and one that exists but is not connected both report none.
            // Any exception during the lookup gives unknown.
            if (net == null) "none"
            else if (!net.isConnected) "none"
            else when (net.type) {
                ConnectivityManager.TYPE_WIFI -> "wifi"
                ConnectivityManager.TYPE_MOBILE -> "mobile"
                else -> "other"
            }
        } catch (_: Exception) { "unknown" }
    }
}
