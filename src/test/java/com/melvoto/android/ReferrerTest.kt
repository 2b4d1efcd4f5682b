/*
 * Robolectric tests of install-referrer capture and of the data built from it. They cover the
 * three store channels (a manifest broadcast receiver, a ContentProvider query and a bound Play
 * service), the rule that the first saved referrer wins, parsing into UTM parameters and query
 * strings, ClientInfo's keys and the preferences helper. Each channel test sets up the store side
 * in the simulated framework, triggers capture and reads the result back through
 * InstallReferrerHelper. setNetwork is shared with MainActivityTest.
 */
package com.melvoto.android

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Sets the active network: a connected one of [type], or none. */
fun setNetwork(type: Int?) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    // Builds a connected, available NetworkInfo of the given type; null leaves no active network,
    // which ClientInfo reports as none.
    shadowOf(cm).setActiveNetworkInfo(type?.let {
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
    })
}

/** The Bazaar app's referrer provider, as the store would answer. */
class BazaarStore : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the URI and projection and answers every query with one row whose referrer column is
     * utm_source=cafe; the other operations do nothing.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf("referrer")).apply { addRow(arrayOf("utm_source=cafe")) }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ReferrerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Robolectric starts each test with empty preferences, so nothing saved in one test is seen by
     * another.
     */
    private val pref = SharedPreferencesHelper(app)

    @Test
    fun myketBroadcastReachesTheManifestReceiver() {
        // A referrer of only a space stores nothing, so the second, real referrer is the first one
        // saved.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", " "))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", InstallReferrerHelper.getReferrer(app))
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=myket"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("utm_source=myket", InstallReferrerHelper.getReferrer(app))
        // The source names the channel the broadcast arrived on and is not read from utm_source;
        // firstReferrerWins shows this with utm_source=a b and source play.
        assertEquals("myket", InstallReferrerHelper.getPrimarySource(app))
    }

    @Test
    fun bazaarStoreReferrerIsCaptured() {
        // Registers BazaarStore under the authority the referrer client queries, so the query
        // returns its row instead of null.
        Robolectric.buildContentProvider(BazaarStore::class.java).create("com.farsitel.bazaar.referrer")
        val updated = CountDownLatch(1)
        InstallReferrerHelper.captureAll(app) { updated.countDown() }
        // Waits up to 5 s of real time for captureAll's update callback; a false result fails the
        // test.
        assertTrue(updated.await(5, TimeUnit.SECONDS))
        assertEquals("utm_source=cafe", InstallReferrerHelper.getReferrer(app))
        assertEquals("cafe", InstallReferrerHelper.getPrimarySource(app))
    }

    @Test
    fun googlePlayReferrerIsCaptured() {
        val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        // Installs the store package, declares its referrer service under the bind action and
        // hands bindService this binder, so the Play client can connect.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = service.packageName
            @Suppress("DEPRECATION")
            versionCode = 80837300
        })
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            // The override returns the referrer under install_referrer for any request bundle.
            override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", "utm_source=play") }
        })
        InstallReferrerHelper.captureAll(app)
        // Binding completes through posted callbacks, so the looper must idle before the referrer
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("utm_source=play", InstallReferrerHelper.getReferrer(app))
        assertEquals("play", InstallReferrerHelper.getPrimarySource(app))
    }

    @Test
    fun firstReferrerWinsAndIsParsed() {
        InstallReferrerHelper.save(app, InstallReferrerHelper.SOURCE_GOOGLE, "utm_source=a%20b&utm_medium=cpc&junk&other=1")
        // A later save from another channel doesn't replace the stored referrer, but its value is
        // still kept under that channel's key.
        InstallReferrerHelper.save(app, InstallReferrerHelper.SOURCE_BAZAAR, "utm_source=later")
        val info = JSONObject(InstallReferrerHelper.getReferrerInfoJson(app))
        assertEquals("utm_source=a%20b&utm_medium=cpc&junk&other=1", info.getString("referrer"))
        assertEquals("play", info.getString("source"))
        assertEquals(info.getString("referrer"), info.getString("play"))
        assertEquals("utm_source=later", info.getString("cafe"))
        assertEquals("", info.getString("myket"))
        // Only the five UTM keys come back: %20 is decoded to a space, missing keys are empty, and
        // junk and other=1 are dropped.
        assertEquals(
            mapOf("utm_source" to "a b", "utm_medium" to "cpc", "utm_campaign" to "", "utm_term" to "", "utm_content" to ""),
            InstallReferrerHelper.getUtmParams(app),
        )
        val encoded = Uri.encode(info.getString("referrer"))
        // appendReferrer adds the encoded referrer as a query parameter, prefixed with ? or &
        // depending on whether the URL already has a query.
        assertEquals("https://x/?referrer=$encoded", InstallReferrerHelper.appendReferrer(app, "https://x/"))
        assertEquals("https://x/?a=1&referrer=$encoded", InstallReferrerHelper.appendReferrer(app, "https://x/?a=1"))
    }

    @Test
    fun appendReferrerLeavesUrlWithoutReferrer() {
        // With no referrer saved, the URL comes back unchanged.
        assertEquals("https://x/", InstallReferrerHelper.appendReferrer(app, "https://x/"))
    }

    @Test
    fun clientInfoCarriesReferrerAppAndNetwork() {
        InstallReferrerHelper.save(app, InstallReferrerHelper.SOURCE_MYKET, "utm_source=myket&utm_campaign=spring")
        setNetwork(ConnectivityManager.TYPE_WIFI)
        val json = JSONObject(ClientInfo.asJson(app))
        // The list comparison checks order too: JSONObject keeps keys in insertion order, so
        // ClientInfo must add them in this sequence.
        assertEquals(
            listOf(
                "app", "market", "install-referrer", "referrer-source", "utm_source", "utm_medium", "utm_campaign",
                "utm_term", "utm_content", "device-model", "device-brand", "device-manufacturer", "os-version", "sdk-int",
                "app-version", "app-version-code", "device-id", "language", "network-type", "screen-density", "timezone",
            ),
            json.keys().asSequence().toList(),
        )
        assertEquals("utm_source=myket&utm_campaign=spring", json.getString("install-referrer"))
        assertEquals("myket", json.getString("referrer-source"))
        assertEquals("spring", json.getString("utm_campaign"))
        assertEquals("1.1.3", json.getString("app-version"))
        assertEquals("wifi", json.getString("network-type"))
        setNetwork(ConnectivityManager.TYPE_MOBILE)
        // network-type follows the active network: wifi, mobile, or none when there is no network.
        assertEquals("mobile", ClientInfo.asMap(app)["network-type"])
        setNetwork(null)
        assertEquals("none", ClientInfo.asMap(app)["network-type"])
    }

    @Test
    fun preferencesRoundTripAndDeleteAll() {
        pref.sharedPreferencesSave("s", "text")
        pref.sharedPreferencesSave("i", 7)
        pref.sharedPreferencesSave("b", true)
        assertEquals("text", pref.sharedPreferencesLoad("s", ""))
        assertEquals(7, pref.sharedPreferencesLoad("i", 0))
        assertEquals(true, pref.sharedPreferencesLoad("b", false))
        // deleteAll clears values of every type, so each load returns its default.
        pref.deleteAll()
        assertEquals("", pref.sharedPreferencesLoad("s", ""))
        assertEquals(0, pref.sharedPreferencesLoad("i", 0))
        assertEquals(false, pref.sharedPreferencesLoad("b", false))
    }
}
