/*
 * Robolectric tests of MainActivity's WebView shell: what it loads and with which headers, the
 * offline and error screens, link routing, the JavaScript bridge, permissions, the file chooser,
 * JS alerts and back handling. Most tests start the activity with start() and then call the
 * WebViewClient or WebChromeClient it installed, as the WebView itself would. They read the
 * effects from the shadow's records, such as lastLoadedUrl, the headers and the reload and goBack
 * counts. Screens shown through posted work are checked only after idle() drains the main looper.
 */
package com.melvoto.android

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

/** Keeps every URL the WebView was asked to load, not only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Filled by the override below; there is one list per shadowed WebView, read back through
     * Shadow.extract.
     */
    val loaded = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String) {
        loaded += url
        // Calling super keeps lastLoadedUrl and the other shadow records current, so a test using
        // this shadow can still assert on them.
        super.loadUrl(url)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = App.MAIN_ADDRESS
    private lateinit var activity: MainActivity
    /**
     * These are getters, not stored values: each access looks the WebView and its shadow up again
     * in whichever activity start() built last.
     */
    private val web get() = activity.findViewById<WebView>(R.id.webview)
    private val shadow get() = shadowOf(web)

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it.get() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun container(id: Int) = activity.findViewById<FrameLayout>(id)

    private fun tryButton(id: Int) = container(id).findViewById<Button>(R.id.btnTry)

    /**
     * Writes a file into cacheDir and sets its modification time a minute back; tests then check
     * that a cache clear deletes it.
     */
    private fun oldFileInCache() = File(activity.cacheDir, "page.cache").apply {
        writeText("x")
        setLastModified(System.currentTimeMillis() - 60_000)
    }

    /**
     * Hands a URL to the activity's WebViewClient as a navigation would; callers ignore the
     * returned Boolean and check what the client did.
     */
    private fun link(url: String) = shadow.webViewClient.shouldOverrideUrlLoading(web, url)

    @Test
    fun onlineLoadsMainAddressWithReferrerAndClientInfoHeaders() {
        InstallReferrerHelper.save(app, InstallReferrerHelper.SOURCE_GOOGLE, "utm_source=google")
        start()
        // The saved referrer goes out URL-encoded in a referrer query parameter, so
        // utm_source=google becomes utm_source%3Dgoogle.
        assertEquals(main + "?referrer=utm_source%3Dgoogle", shadow.lastLoadedUrl)
        // This is map equality: the headers must be exactly ClientInfo's entries plus Referer set
        // to the main address, with nothing else.
        assertEquals(ClientInfo.asMap(app) + ("Referer" to main), shadow.lastAdditionalHttpHeaders)
    }

    @Test
    fun offlineScreenRetriesOnlyWhenBackOnline() {
        setNetwork(null)
        start()
        idle()
        assertEquals(View.VISIBLE, container(R.id.frmContainerNoNet).visibility)
        tryButton(R.id.frmContainerNoNet).performClick()
        idle()
        assertEquals(View.VISIBLE, container(R.id.frmContainerNoNet).visibility)
        setNetwork(ConnectivityManager.TYPE_WIFI)
        tryButton(R.id.frmContainerNoNet).performClick()
        // Once online, Try retries after a delay. At 799 ms the screen is still up; at 800 ms it
        // is gone and the WebView has reloaded exactly once, so the earlier offline click caused
        // no reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(799))
        assertEquals(View.VISIBLE, container(R.id.frmContainerNoNet).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(View.GONE, container(R.id.frmContainerNoNet).visibility)
        assertEquals(1, shadow.reloadInvocations)
    }

    @Test
    fun loadErrorShowsErrorScreenAndTryReloads() {
        val controller = start()
        @Suppress("DEPRECATION")
        shadow.webViewClient.onReceivedError(web, -2, "host lookup", main)
        idle()
        assertEquals(View.VISIBLE, container(R.id.frmContainerError).visibility)
        tryButton(R.id.frmContainerError).performClick()
        assertEquals(View.GONE, container(R.id.frmContainerError).visibility)
        // Try hides the screen at once, with no idle needed, and reloads the current page.
        assertEquals(1, shadow.reloadInvocations)
        // A load that fails while the app is in the background shows the screen on return.
        controller.pause().stop()
        @Suppress("DEPRECATION")
        shadow.webViewClient.onReceivedError(web, -2, "host lookup", main)
        controller.start().resume()
        idle()
        assertEquals(View.VISIBLE, container(R.id.frmContainerError).visibility)
    }

    @Test
    fun siteCrashClearsCacheAndTryLoadsMainAddress() {
        start()
        val cached = oldFileInCache()
        // This path on the main address counts as the site having crashed: the handler deletes the
        // cache and shows the error screen.
        link(main + "cgi-sys/defaultwebpage.cgi")
        idle()
        assertFalse(cached.exists())
        assertEquals(View.VISIBLE, container(R.id.frmContainerError).visibility)
        tryButton(R.id.frmContainerError).performClick()
        assertEquals(main, shadow.lastLoadedUrl)
        // Try here loads the main address with loadUrl instead of reloading the current page.
        assertEquals(0, shadow.reloadInvocations)
    }

    @Test
    fun linksLoadInsideWithHeadersOrOpenOutside() {
        start()
        link(main + "shop")
        assertEquals(main + "shop", shadow.lastLoadedUrl)
        assertEquals(main, shadow.lastAdditionalHttpHeaders["Referer"])
        // Portal links load inside the WebView with Referer only; Origin is added for the outside
        // https URL below.
        assertFalse(shadow.lastAdditionalHttpHeaders.containsKey("Origin"))
        link("https://www.zarinpal.com/pg/StartPay/1")
        assertEquals(main, shadow.lastAdditionalHttpHeaders["Origin"])
        // Non-web schemes leave the WebView: each one becomes an ACTION_VIEW intent with the link
        // as its data.
        for (url in listOf("tel:+982100000000", "whatsapp://send?text=hi")) {
            link(url)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
        // The WebView's last load is still the outside page, so neither scheme link was loaded
        // inside.
        assertEquals("https://www.zarinpal.com/pg/StartPay/1", shadow.lastLoadedUrl)
        // A device with no app for the link stays on the page.
        shadowOf(app).checkActivities(true)
        link("tg://resolve?domain=melvoto")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    @Config(shadows = [RecordingWebView::class])
    fun pageFinishedHandsReferrerAndClientInfoToThePage() {
        // The apostrophe and the %22 exercise the escaping of a value placed inside a
        // single-quoted JavaScript string.
        InstallReferrerHelper.save(app, InstallReferrerHelper.SOURCE_BAZAAR, "utm_source=it's&utm_content=%22")
        start()
        val loaded = Shadow.extract<RecordingWebView>(web).loaded
        // Drops the URLs from the first load, so only the two sends made by onPageFinished are
        // compared.
        loaded.clear()
        // onPageFinished sends the referrer first and the client info second, each guarded by try
        // and a check that the page function exists. After decoding, it's reads it\'s and %22 is
        // still as typed, so the sent URL had its percent sign encoded. The client info arrives as
        // JSONObject.quote of its JSON text.
        shadow.webViewClient.onPageFinished(web, main)
        // The WebView decodes %XX escapes in a javascript: URL before it runs the script.
        assertEquals(
            listOf(
                "javascript:try{if(window.set_install_referrer)set_install_referrer('utm_source=it\\'s&utm_content=%22');}catch(e){}",
                "javascript:try{if(window.set_client_info)set_client_info(" +
                    org.json.JSONObject.quote(ClientInfo.asJson(app)) + ");}catch(e){}",
            ),
            loaded.map { Uri.decode(it) },
        )
    }

    @Test
    fun bridgeAnswersThePage() {
        start()
        // Makes a portal page the current page, so fromPortal lets the bridge calls through.
        shadow.webViewClient.onPageStarted(web, main + "account", null)
        val bridge = shadow.getJavascriptInterface("app") as WebViewJavaScriptInterfaceForCache
        bridge.get_android_version()
        assertEquals("javascript: set_android_version('1.1.3')", shadow.lastLoadedUrl)
        bridge.check_camera()
        // Without the camera permission the answer is '0'. req_camera then asks for CAMERA with
        // request code 1, and once the permission is granted the check answers '1'.
        assertEquals("javascript: req_camera_res('0')", shadow.lastLoadedUrl)
        bridge.req_camera()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        bridge.check_camera()
        assertEquals("javascript: req_camera_res('1')", shadow.lastLoadedUrl)
        bridge.set_user_id("user", "42")
        // The second argument is stored under KEY_USERID; the first argument isn't checked here.
        assertEquals("42", SharedPreferencesHelper(app).sharedPreferencesLoad(SharedPreferencesHelper.KEY_USERID, ""))
        bridge.no_internet()
        idle()
        assertEquals(View.VISIBLE, container(R.id.frmContainerNoNet).visibility)
        val cached = oldFileInCache()
        bridge.clear_cache()
        assertFalse(cached.exists())
        // A page off the portal gets no answer and can't write the user id.
        shadow.webViewClient.onPageStarted(web, "http://app.portal.example/", null)
        // After a page off the portal starts, the call is dropped and the stored id stays 42.
        bridge.set_user_id("user", "7")
        assertEquals("42", SharedPreferencesHelper(app).sharedPreferencesLoad(SharedPreferencesHelper.KEY_USERID, ""))
        // The WebView may read neither file: nor content: URLs, and mixed content runs in
        // compatibility mode.
        assertFalse(web.settings.allowFileAccess || web.settings.allowContentAccess)
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.settings.mixedContentMode)
    }

    @Test
    fun cameraPermissionAnswerReachesThePage() {
        start()
        val camera = arrayOf(Manifest.permission.CAMERA)
        // Request code 1 matches the request that req_camera makes; a grant answers '1'.
        activity.onRequestPermissionsResult(1, camera, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("javascript: req_camera_res('1')", shadow.lastLoadedUrl)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        // A denial while a rationale may still be shown answers '0' and opens nothing.
        activity.onRequestPermissionsResult(1, camera, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("javascript: req_camera_res('0')", shadow.lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        // A denial with no rationale left to show answers '-1' and opens this app's details screen
        // in system Settings.
        activity.onRequestPermissionsResult(1, camera, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("javascript: req_camera_res('-1')", shadow.lastLoadedUrl)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
    }

    @Test
    fun permissionsPromptRequestsAndAsksAgainAfterRefusal() {
        start()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(5, request.requestCode)
        // Accepting the prompt asks for three permissions at once, with request code 5.
        assertEquals(3, request.requestedPermissions.size)
        val denied = IntArray(3) { PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(5, request.requestedPermissions, denied)
        // Refusing all three shows a new prompt rather than the old dialog again.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun fileChooserOffersGalleryAndCameraAndReturnsThePick() {
        val capture = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" } }
        // Registers an app for image capture, so the activity finds a camera and puts a camera
        // intent in the chooser.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), capture)
        start()
        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked += it }
        shadow.webChromeClient.onShowFileChooser(web, callback, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(100, chooser.requestCode)
        @Suppress("DEPRECATION")
        val gallery = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        assertEquals("image/*", gallery.type)
        @Suppress("DEPRECATION")
        val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        @Suppress("DEPRECATION")
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content://com.melvoto.android.provider", "${output.scheme}://${output.authority}")
        val image = Uri.parse("content://media/external/images/1")
        // A picked image reaches the callback as a one-element array. The second chooser is
        // cancelled and must answer null; until the callback is answered, the WebView won't open
        // another chooser.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(image))
        shadow.webChromeClient.onShowFileChooser(web, callback, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(image), null), picked.map { it?.toList() })
    }

    @Test
    fun jsAlertShowsMessageAndDoneConfirms() {
        start()
        var confirmed: Boolean? = null
        val result = JsResult { confirmed = it.result }
        shadow.webChromeClient.onJsAlert(web, main, "Saved", result)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Saved", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(true, confirmed)
    }

    @Test
    fun webCameraGetsVideoCaptureOnly() {
        start()
        // A PermissionRequest the test controls: it reports the given resources and origin, and
        // records whether it was granted or denied.
        class Request(private val asked: Array<String>, private val origin: String = main) : PermissionRequest() {
            var granted: List<String>? = null
            var denied = false
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = asked
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() { denied = true }
        }
        val video = Request(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        shadow.webChromeClient.onPermissionRequest(video)
        // Only video capture is granted, even when audio is asked for too. Audio alone is denied,
        // and so is any request from another origin.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), video.granted)
        val audio = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        shadow.webChromeClient.onPermissionRequest(audio)
        assertTrue(audio.denied)
        val elsewhere = Request(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), "https://elsewhere.example/")
        shadow.webChromeClient.onPermissionRequest(elsewhere)
        assertTrue(elsewhere.denied)
    }

    @Test
    fun backGoesBackThenAsksBeforeExit() {
        start()
        link(main + "shop")
        // canGoBack is set true here and stays true for the rest of the test.
        shadow.setCanGoBack(true)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        // On the main address, back doesn't go back even though canGoBack is still true. It shows
        // the exit snackbar instead, and a second back finishes the activity.
        link(main)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        idle()
        val snack = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(activity.getString(R.string.exit_title), snack.text.toString())
        assertFalse(activity.isFinishing)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun returnFromWebOpensMainActivityInClearedTask() {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("melvoto://back"))
        val target = app.packageManager.resolveActivity(view, 0)!!.activityInfo.name
        assertEquals(ActivityBackFromWeb::class.java.name, target)
        val back = Robolectric.buildActivity(ActivityBackFromWeb::class.java, view).setup().get()
        val next = shadowOf(back).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Comparing the whole flags value means exactly NEW_TASK and CLEAR_TASK, so MainActivity
        // starts in a fresh task with the old one cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(back.isFinishing)
    }
}
