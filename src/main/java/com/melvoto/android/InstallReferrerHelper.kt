/*
 * Collects the install referrer string from the Google Play referrer service and the Bazaar
 * referrer client, stores each store's value in app preferences and reads the stored values back.
 * captureAll skips both lookups once a primary referrer is stored. Otherwise it starts the Google
 * Play connection and a Bazaar thread side by side, and each value that arrives goes through save.
 * save writes the per-source key and sets the primary referrer and its source only if none is
 * stored yet, so the first value saved wins. The getters, appendReferrer and getUtmParams all read
 * that primary value.
 */
package com.melvoto.android

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.cafebazaar.referrersdk.ReferrerClient
import com.cafebazaar.referrersdk.model.ReferrerDetails
import com.cafebazaar.servicebase.state.ClientError
import com.cafebazaar.servicebase.state.ClientStateListener
import org.json.JSONObject

object InstallReferrerHelper {

    private const val TAG = "InstallReferrer"

    const val SOURCE_GOOGLE = "play"
    const val SOURCE_BAZAAR = "cafe"
    const val SOURCE_MYKET = "myket"

    /**
     * getUtmParams takes only these keys from the referrer; any other parameter in it is ignored.
     */
    private val UTM_KEYS = listOf(
        "utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content"
    )

    /**
     * onUpdated may run more than once: at once if a referrer is already stored, or once for each
     * store whose save succeeds; this code does not move it to any particular thread.
     */
    fun captureAll(context: Context, onUpdated: (() -> Unit)? = null) {
        // captureBazaar casts this context to Application and quietly does nothing if the cast
        // fails.
        val app = context.applicationContext
        if (getReferrer(app).isNotBlank()) {
            onUpdated?.invoke()
            return
        }
        // Neither lookup waits for the other, so the order in which they finish decides which one
        // becomes the primary referrer.
        captureGooglePlay(app, onUpdated)
        captureBazaar(app, onUpdated)
    }

    private fun captureGooglePlay(context: Context, onUpdated: (() -> Unit)?) {
        try {
            val client = InstallReferrerClient.newBuilder(context).build()
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    // On any other response code nothing is saved, and the connection is only
                    // closed.
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            val ref = client.installReferrer.installReferrer
                            save(context, SOURCE_GOOGLE, ref, onUpdated)
                        } catch (e: Exception) {
                            Log.e(TAG, "google play read error", e)
                        } finally {
                            // Runs in finally so the connection is closed whether the read
                            // succeeds or throws.
                            try { client.endConnection() } catch (_: Exception) {}
                        }
                    } else {
                        try { client.endConnection() } catch (_: Exception) {}
                    }
                }

                // A disconnect is ignored, with no retry, so a lost connection leaves the Google
                // Play value unsaved.
                override fun onInstallReferrerServiceDisconnected() {}
            })
        } catch (e: Exception) {
            Log.e(TAG, "google play connect error", e)
        }
    }

    private fun captureBazaar(context: Context, onUpdated: (() -> Unit)?) {
        // The Bazaar connection is set up on its own thread; any exception there is logged and the
        // thread ends.
        Thread {
            try {
                // If the context is not an Application, the thread returns without connecting.
                val client = ReferrerClient.getClient(context as? Application ?: return@Thread)
                client.startConnection(object : ClientStateListener {
                    override fun onReady() {
                        try {
                            val details: ReferrerDetails? = client.referrerDetails
                            if (details != null) {
                                save(context, SOURCE_BAZAAR, details.referrer, onUpdated)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "bazaar read error", e)
                        } finally {
                            try { client.endConnection() } catch (_: Exception) {}
                        }
                    }

                    // On error nothing is saved and the connection is not explicitly ended.
                    override fun onError(clientError: ClientError) {
                        Log.e(TAG, "bazaar error: $clientError")
                    }
                })
            } catch (e: Exception) {
                Log.e(TAG, "bazaar connect error", e)
            }
        }.start()
    }

    /**
     * Synchronized so that two stores saving at once cannot both see a blank primary and both
     * write it.
     */
    @Synchronized
    fun save(context: Context, source: String, referrer: String?, onUpdated: (() -> Unit)? = null) {
        // A null or blank referrer is dropped without calling onUpdated.
        if (referrer.isNullOrBlank()) return
        val app = context.applicationContext
        val pref = SharedPreferencesHelper(app)

        // An unknown source writes straight into the primary key, so the check below then finds it
        // non-blank and the source key is left unchanged.
        val key = when (source) {
            SOURCE_GOOGLE -> SharedPreferencesHelper.KEY_REFERRER_GOOGLE
            SOURCE_BAZAAR -> SharedPreferencesHelper.KEY_REFERRER_BAZAAR
            SOURCE_MYKET -> SharedPreferencesHelper.KEY_REFERRER_MYKET
            else -> SharedPreferencesHelper.KEY_INSTALL_REFERRER
        }
        pref.sharedPreferencesSave(key, referrer)

        // The first referrer received becomes the primary one.
        val current = pref.sharedPreferencesLoad(SharedPreferencesHelper.KEY_INSTALL_REFERRER, "")
        // apply() updates the in-memory preferences at once, so this read already sees the write
        // made just above.
        if (current.isBlank()) {
            pref.sharedPreferencesSave(SharedPreferencesHelper.KEY_INSTALL_REFERRER, referrer)
            pref.sharedPreferencesSave(SharedPreferencesHelper.KEY_INSTALL_REFERRER_SOURCE, source)
        }
        Log.i(TAG, "referrer[$source] = $referrer")
        onUpdated?.invoke()
    }

    fun getReferrer(context: Context): String {
        val app = context.applicationContext
        return SharedPreferencesHelper(app)
            .sharedPreferencesLoad(SharedPreferencesHelper.KEY_INSTALL_REFERRER, "")
    }

    /**
     * The result always has these five fields, each "" when nothing has been stored for it.
     */
    fun getReferrerInfoJson(context: Context): String {
        val app = context.applicationContext
        val pref = SharedPreferencesHelper(app)
        val obj = JSONObject().apply {
            put("referrer", pref.sharedPreferencesLoad(SharedPreferencesHelper.KEY_INSTALL_REFERRER, ""))
            put("source", pref.sharedPreferencesLoad(SharedPreferencesHelper.KEY_INSTALL_REFERRER_SOURCE, ""))
            put("play", pref.sharedPreferencesLoad(SharedPreferencesHelper.KEY_REFERRER_GOOGLE, ""))
            put("cafe", pref.sharedPreferencesLoad(SharedPreferencesHelper.KEY_REFERRER_BAZAAR, ""))
            put("myket", pref.sharedPreferencesLoad(SharedPreferencesHelper.KEY_REFERRER_MYKET, ""))
        }
        return obj.toString()
    }

    fun appendReferrer(context: Context, url: String): String {
        val referrer = getReferrer(context)
        if (referrer.isBlank()) return url
        // The parameter goes before any '#fragment'. Example: "a?x=1#f" becomes
        // "a?x=1&referrer=...#f"
        val base = url.substringBefore('#')
        val sep = if (base.contains("?")) "&" else "?"
        // Uri.encode escapes the referrer's own '&' and '=' so they stay inside the one parameter,
        // e.g. "utm_source=a&x=b" becomes "utm_source%3Da%26x%3Db".
        return "$base${sep}referrer=${Uri.encode(referrer)}${url.substring(base.length)}"
    }

    /**
     * Returns "" until a first referrer has been saved.
     */
    fun getPrimarySource(context: Context): String {
        val app = context.applicationContext
        return SharedPreferencesHelper(app)
            .sharedPreferencesLoad(SharedPreferencesHelper.KEY_INSTALL_REFERRER_SOURCE, "")
    }

    /**
     * Returns the shared list itself, typed as a read-only List.
     */
    fun getUTM_KEYS(): List<String> {
        return UTM_KEYS
    }

    fun getUtmParams(context: Context): Map<String, String> {
        // Every UTM key is present in the result, mapped to "" unless the referrer supplies it.
        val params = UTM_KEYS.associateWith { "" }.toMutableMap()
        val referrer = getReferrer(context)
        if (referrer.isBlank()) return params
        // Parses "utm_source=a&utm_medium=b" into utm_source=a, utm_medium=b; pairs with no '=' or
        // an empty key are skipped, and a repeated key keeps its last value.
        referrer.split("&").forEach { pair ->
            val idx = pair.indexOf('=')
            // An index of -1 means there is no '=', and 0 means the key is empty.
            if (idx <= 0) return@forEach
            val key = pair.substring(0, idx)
            if (key in UTM_KEYS) {
                // If Uri.decode throws, the raw undecoded text is kept.
                params[key] = try {
                    Uri.decode(pair.substring(idx + 1))
                } catch (_: Exception) {
                    pair.substring(idx + 1)
                }
            }
        }
        return params
    }
}
