/*
 * Hosts the portal in a single WebView and connects it to Android. onCreate configures the
 * WebView, installs a JavaScript bridge named "app", and sets a WebChromeClient for file choosers,
 * dialogs and camera grants. It also sets a WebViewClient that loads links inside the WebView or
 * hands them to other apps. Load errors and lost connectivity show one of two overlay fragments
 * whose retry callbacks reload the page. Camera answers reach the page through javascript: URLs
 * that call req_camera_res with '1', '0' or '-1'. The referrer and client info are pushed after
 * every finished page, and filePathCallback and cameraPhotoPath carry state from openFileChooser
 * to onActivityResult.
 */
package com.melvoto.android

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    var defaultUserAgent: String = ""

    /**
     * Assigned in onCreate from the layout; pushReferrerToWeb and pushClientInfoToWeb test
     * isInitialized before touching it.
     */
    private lateinit var webview: WebView

    /**
     * Kept so showPermissionDialog can skip building a second dialog while one is on screen, since
     * onResume and the permission result can both ask for it.
     */
    private var permissionDialog: AlertDialog? = null

    /**
     * Returns false at the first permission that is not granted; an empty array yields true.
     */
    private fun arePermissionsGranted(permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Request code for the startup batch; onRequestPermissionsResult tells it apart from code 1,
     * which the page's camera request uses.
     */
    private val RUNTIME_PERMISSIONS_REQUEST_CODE = 5
    private val requiredPermissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * Only decides whether to show the explanation dialog; the system request itself starts when
     * the user taps Allow. Because onResume calls this, the dialog comes back on each resume while
     * any required permission is missing.
     */
    private fun checkRuntimePermissions() {
        val permissionsToRequest = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (permissionsToRequest.isNotEmpty()) {
            showPermissionDialog()
        }
    }

    private fun showPermissionDialog() {
        // Prevents stacked dialogs when several callers ask for it in a row.
        if (permissionDialog?.isShowing == true) return
        permissionDialog = AlertDialog.Builder(this)
            .setTitle("Required Permissions")
            .setMessage("To work correctly, this application needs access to:\n\n\u2022 Camera\n\u2022 Location\n\nPlease allow these permissions to continue.")
            .setPositiveButton("Allow Permissions") { dialog, _ ->
                dialog.dismiss()
                // The outcome of the system request arrives in onRequestPermissionsResult with
                // RUNTIME_PERMISSIONS_REQUEST_CODE.
                requestRuntimePermissions()
            }
            .setNegativeButton("Exit") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
        permissionDialog?.show()
    }

    /**
     * Filters again at tap time so only permissions still missing are requested; if all were
     * granted meanwhile, no request is made.
     */
    private fun requestRuntimePermissions() {
        val permissionsToRequest = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsToRequest, RUNTIME_PERMISSIONS_REQUEST_CODE)
        }
    }

    /**
     * Result of the last checkInternet call, overwritten on each call.
     */
    var isOnline = true
    private lateinit var fragmentError: FragmentError
    private lateinit var fragmentNoNet: FragmentNoInternet
    /**
     * True for App.EXIT_INTERVAL milliseconds after a first back press outside web history; a
     * second press inside that window finishes the activity.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Set when navigation reaches defaultwebpage.cgi; makes the error overlay's retry start over
     * from App.MAIN_ADDRESS instead of reloading the failed page.
     */
    var isSiteCrash = false
    /**
     * Last URL seen by shouldOverrideUrlLoading; onBackPressed compares it with App.MAIN_ADDRESS.
     */
    var currentURL = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Forces the light theme whatever the system night setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        this.setContentView(R.layout.activity_main)
        webview = findViewById(R.id.webview)
        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are a per-WebView setting and are off by default on current Android,
        // so they are switched on here.
        cookieManager.setAcceptThirdPartyCookies(webview, true)
        if (!::fragmentError.isInitialized) {
            fragmentError = FragmentError.newInstance(object :
                FragmentError.Interaction {
                // Error-overlay retry: after a defaultwebpage.cgi hit it loads App.MAIN_ADDRESS as
                // is, without the referrer that mainAddress appends, and clears the flag;
                // otherwise it reloads the current page. The overlay is hidden in both cases.
                override fun onTry() {
                    if (isSiteCrash) {
                        webview.loadUrl(App.MAIN_ADDRESS, getCustomHeaders())
                        isSiteCrash = false
                    } else {
                        webview.reload()
                    }
                    hideFrgError()
                }
            })
        }
        if (!::fragmentNoNet.isInitialized) {
            fragmentNoNet = FragmentNoInternet.newInstance(object :
                FragmentNoInternet.Interaction {
                // No-internet retry checks connectivity again. When online, it waits 800 ms, then
                // hides the overlay and reloads; when still offline, it shows the overlay again.
                override fun onTry() {
                    if (checkInternet()) {
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            hideFrgNoNet()
                            webview.reload()
                        }, 800)
                    } else {
                        showFrgNoNet()
                    }
                }
            })
        }
        //region INIT
        //region WebView
        webview.settings.builtInZoomControls = false
        webview.settings.setSupportZoom(false)
        // Push the referrer and client info to the page once they are captured.
        InstallReferrerHelper.captureAll(applicationContext) {
            // WebView must be used from the UI thread, so both pushes are posted there.
            runOnUiThread {
                pushReferrerToWeb()
                pushClientInfoToWeb()
            }
        }
        // The first load uses mainAddress so the referrer travels on the first URL. When offline,
        // only the no-internet overlay appears, and nothing loads until its retry succeeds.
        if (checkInternet()) {
            hideFrgError()
            hideFrgNoNet()
            webview.loadUrl(mainAddress(), getCustomHeaders())
        } else {
            showFrgNoNet()
        }
        webview.settings.domStorageEnabled = true
        webview.settings.setSupportZoom(false)
        webview.settings.allowFileAccess = false
        webview.settings.pluginState = WebSettings.PluginState.ON
        webview.settings.loadsImagesAutomatically = true
        // LOAD_NO_CACHE makes every resource come from the network rather than the HTTP cache.
        webview.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webview.settings.allowContentAccess = false
        webview.settings.javaScriptEnabled = true
        webview.settings.saveFormData = true
        // Exposes WebViewJavaScriptInterfaceForCache to page scripts as window.app, with five
        // callbacks in the order the bridge's constructor takes them. Every callback that touches
        // the WebView or the fragments wraps its work in runOnUiThread.
        webview.addJavascriptInterface(
            WebViewJavaScriptInterfaceForCache(this@MainActivity, {
                runOnUiThread {
                    // Answers the page by calling its set_android_version with the app's
                    // versionName.
                    val versionName = packageManager.getPackageInfo(packageName, 0).versionName
                    webview.loadUrl("javascript: set_android_version('$versionName')")
                }
            }, {
                runOnUiThread {
                    // If the camera is already granted, the page gets '1' at once. Otherwise a
                    // system request with code 1 starts, and onRequestPermissionsResult sends the
                    // answer later.
                    if (arePermissionsGranted(arrayOf(Manifest.permission.CAMERA))) {
                        showMsgLog("req_camera_res 1")
                        webview.loadUrl("javascript: req_camera_res('1')")
                    } else {
                        ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.CAMERA), 1)
                        showMsgLog("req_camera move for perm")
                    }
                }
            }, {
                runOnUiThread {
                    // Status query only: reports '1' or '0' and never prompts.
                    val cameraPermissionStatus = arePermissionsGranted(arrayOf(Manifest.permission.CAMERA))
                    if (cameraPermissionStatus) {
                        webview.loadUrl("javascript: req_camera_res('1')")
                        showMsgLog("req_camera_res 1")
                    } else {
                        webview.loadUrl("javascript: req_camera_res('0')")
                        showMsgLog("req_camera_res 0")
                    }
                }
            }, {
                // Shows a fragment, so it runs on the UI thread like the handlers above.
                runOnUiThread {
                    showFrgNoNet()
                }
            },{ s, userId ->
                val pref = SharedPreferencesHelper(App.context)
                // Stores the userId sent by the page; the first argument is not used.
                pref.sharedPreferencesSave(SharedPreferencesHelper.KEY_USERID, userId)
            }), "app"
        )
        webview.settings.allowFileAccess = false
        // Compatibility mode lets an HTTPS page load some insecure subresources, such as images,
        // while others stay blocked.
        webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        if (savedInstanceState != null) webview.restoreState(savedInstanceState)
        webview.settings.loadWithOverviewMode = true
        webview.settings.useWideViewPort = true
        webview.setWebChromeClient(object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Holds the page's callback until onActivityResult returns the chosen URIs.
                // Returning true tells WebView the app runs the chooser, so the callback has to be
                // invoked once, with null on cancel.
                this@MainActivity.filePathCallback = filePathCallback
                openFileChooser()
                return true
            }

            override fun onJsConfirm(
                webView: WebView,
                url: String?,
                message: String?,
                jsResult: JsResult?
            ): Boolean {
                // Holds the page's confirm() until a button is pressed: done confirms (true in JS)
                // and back cancels (false). The dialog is not cancelable, so the JsResult is
                // always settled by one of the two buttons.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton("done") { _, _ -> jsResult?.confirm() }
                    .setNegativeButton("back") { _, _ -> jsResult?.cancel() }
                    .setCancelable(false)
                    .show()
                return true
            }

            override fun onJsAlert(
                webView: WebView,
                url: String?,
                message: String?,
                jsResult: JsResult?
            ): Boolean {
                // Same dialog for alert(); either button releases the waiting script.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton("done") { _, _ -> jsResult?.confirm() }
                    .setNegativeButton("back") { _, _ -> jsResult?.cancel() }
                    .setCancelable(false)
                    .show()
                return true
            }

            // Only camera capture is granted, and only to an origin that isPortal accepts. A
            // request for camera plus microphone gets the camera alone, and a request without
            // video capture, such as microphone only, is denied.
            override fun onPermissionRequest(request: PermissionRequest) {
                val allowedResources = mutableListOf<String>()
                for (resource in request.resources) {
                    if (resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
                        allowedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    }
                }
                if (allowedResources.isNotEmpty() && isPortal(request.origin?.toString())) {
                    request.grant(allowedResources.toTypedArray())
                } else {
                    request.deny()
                }
            }
        })
        webview.settings.databaseEnabled = true
        webview.setWebViewClient(object : WebViewClient() {
            // Returns true for every URL, so WebView never navigates by itself. Ordinary links are
            // loaded explicitly with custom headers, defaultwebpage.cgi triggers the error
            // overlay, and the listed schemes and hosts go out as ACTION_VIEW intents.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean { // region url
                // Recorded before any branch, so links handed to other apps update it as well.
                currentURL = url
                Log.e("webview", url)
                if (url.contains("defaultwebpage.cgi")) {
                    // numDays 0 deletes every cache entry modified before now; then the error
                    // overlay opens with isSiteCrash set.
                    clearCache(this@MainActivity, 0)
                    isSiteCrash = true
                    showFrgError()
                } else if (!url.startsWith("tel:") && !url.startsWith("sms:") && !url.contains("bahamta.com") && !url.contains(
                        "instagram://"
                    ) && !url.contains("tg://") && !url.contains(
                        "whatsapp://"
                    ) && !url.contains("https://webpay.bahamta.com") && !url.contains(
                        "instagram.com"
                    ) && !url.contains("maps.google.com") && !url.contains("whatsapp")
                ) {
                    // When offline, the link is dropped and no overlay is shown from here.
                    if (checkInternet()) {
                        hideFrgError()
                        hideFrgNoNet()
                        // Passing the url lets getCustomHeaders add Origin for the two
                        // payment-gateway hosts it checks.
                        view.loadUrl(url, getCustomHeaders(url))
                    }
                } else {
                    // Phone, SMS, messaging, social, map and payment links open in whichever app
                    // handles them.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // No app handles this link; the page stays as it is.
                    }
                }
                // The user agent is set only inside this callback, so loads made before the first
                // overridden link use WebView's default string; after that, every request sends
                // this fixed mobile browser string.
                val user =
                    "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Mobile Safari/537.36"
                webview.settings.userAgentString = user
                webview.settings.setSupportMultipleWindows(true)
                webview.settings.setGeolocationEnabled(true)

                // endregion
                return true
            } // region pagefinish, onpagestart ....

            // Each finished page receives the referrer and client info again, so any page that
            // defines set_install_referrer or set_client_info gets them on each navigation.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                hideFrgLoading()
                pushReferrerToWeb()
                pushClientInfoToWeb()
            }

            // This legacy overload reports main-frame load failures. Which overlay appears depends
            // on connectivity at that moment.
            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                if (checkInternet()) {
                    showFrgError()
                } else {
                    showFrgNoNet()
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Set before the page finishes loading, so pageUrl names the page being loaded,
                // not the previous one.
                pageUrl = url
            } // endregion
        })
    }

    /**
     * Opens this app's system details screen, where a permission that can no longer be requested
     * can still be granted by hand.
     */
    private fun goToSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    private fun showMsgLog(msg:String){
    }

    // region customheader
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // One handler serves two request codes: RUNTIME_PERMISSIONS_REQUEST_CODE for the startup
        // batch and 1 for the page's camera request.
        if (requestCode == RUNTIME_PERMISSIONS_REQUEST_CODE) {
            // all() on an empty array is true, so an interrupted request with no results counts as
            // granted and is not retried.
            val allPermissionsGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (!allPermissionsGranted) {
                // Any denial brings the explanation dialog back.
                checkRuntimePermissions()
            }
        } else if (requestCode == 1) {
            var allGranted = true
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false
                    val permission = permissions[i]
                    // After a denial, a false rationale means the system will not prompt again.
                    // The page gets '-1' and the user is sent to Settings, and the return skips
                    // the '0' answer below.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        // "Don't ask again" was chosen, so send the user to Settings
                        webview.loadUrl("javascript: req_camera_res('-1')")
                        showMsgLog("req_camera_res -1")
                        goToSettings()
                        return
                    }
                }
            }

            if (allGranted) {
                webview.loadUrl("javascript: req_camera_res('1')")
                showMsgLog("req_camera_res 1")
            } else {
                // "Not now" in the system permission dialog
                webview.loadUrl("javascript: req_camera_res('0')")
                showMsgLog("req_camera_res 0")
            }
        }
    }

    private fun loadWebView() {
        if (checkInternet()) {
            hideFrgError()
            hideFrgNoNet()
            webview.loadUrl(mainAddress(), getCustomHeaders())
        } else {
            showFrgNoNet()
        }
    }

    /** URL to load into the WebView, with the install referrer appended by InstallReferrerHelper. */
    private fun mainAddress(): String =
        InstallReferrerHelper.appendReferrer(applicationContext, App.MAIN_ADDRESS)

    /** The page now shown, set as each page starts; the bridge answers only portal pages. */
    @Volatile var pageUrl: String? = null

    /** True for a URL or origin on the portal's own scheme and host. */
    fun isPortal(url: String?): Boolean {
        // A null URL is never portal. Scheme and authority, including any port, must both equal
        // those of App.MAIN_ADDRESS, and the path is ignored; an https origin on the same host
        // therefore matches, while http or another port does not.
        val uri = Uri.parse(url ?: return false)
        val portal = Uri.parse(App.MAIN_ADDRESS)
        return uri.scheme == portal.scheme && uri.authority == portal.authority
    }

    /** Passes the escaped install referrer to the page's set_install_referrer, if any. */
    private fun pushReferrerToWeb() {
        if (!::webview.isInitialized) return
        // A blank referrer means nothing is sent; a later page finish or the captureAll callback
        // calls this again.
        val ref = InstallReferrerHelper.getReferrer(applicationContext)
        if (ref.isBlank()) return
        // loadUrl decodes %XX escapes in a javascript: URL, so '%' goes as %25.
        val escaped = ref.replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25")
        webview.loadUrl(
            """javascript:try{if(window.set_install_referrer)set_install_referrer('$escaped');}catch(e){}"""
        )
    }

    /** Passes the client info JSON to the page's set_client_info, if any. */
    private fun pushClientInfoToWeb() {
        if (!::webview.isInitialized) return
        // JSONObject.quote produces a double-quoted string literal, so set_client_info receives
        // the JSON as text, not as an object. % is escaped for the same decoding reason as in
        // pushReferrerToWeb.
        val quoted = JSONObject.quote(ClientInfo.asJson(applicationContext)).replace("%", "%25")
        webview.loadUrl(
            "javascript:try{if(window.set_client_info)set_client_info($quoted);}catch(e){}"
        )
    }

    /**
     * Builds the headers for one loadUrl: every client info entry plus Referer set to
     * App.MAIN_ADDRESS, and Origin as well for the two payment-gateway hosts. With the default
     * empty url, only Referer is added beyond the client info.
     */
    private fun getCustomHeaders(url: String = ""): Map<String, String> {
        val headers = HashMap<String, String>()
        // Attach the client info to the request headers.
        headers.putAll(ClientInfo.asMap(applicationContext))
        if (url.contains("shaparak.ir") || url.contains("zarinpal.com")) {
            headers["Referer"] = App.MAIN_ADDRESS
            headers["Origin"] = App.MAIN_ADDRESS
        } else {
            headers["Referer"] = App.MAIN_ADDRESS
        }
        return headers
    }
    // endregion

    // region ActivityResult
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Only hides the container; the fragment stays attached until the next showFrgError replaces
     * it.
     */
    private fun hideFrgError() {
        val container = findViewById<FrameLayout>(R.id.frmContainerError)
        container.visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 100 is the request code openFileChooser uses for its chooser.
        if (requestCode == 100) {
            val result: Array<Uri>?
            if (resultCode == RESULT_OK) {
                // A gallery pick returns its URI as data. A camera capture written to EXTRA_OUTPUT
                // usually returns no data, so the prepared cameraPhotoPath is used.
                val resultData = data?.data
                result = if (resultData != null) {
                    // File picked from gallery
                    arrayOf(resultData)
                } else {
                    // Photo taken by camera (cameraPhotoPath contains the file URI)
                    cameraPhotoPath?.let { arrayOf(Uri.parse(it)) }
                }
            } else {
                // Cancel delivers null, which WebView treats as no file chosen. The callback is
                // still invoked so the page's file input works again.
                result = null
            }
            filePathCallback?.onReceiveValue(result)
            // Cleared so a later result cannot reuse a callback that was already answered.
            filePathCallback = null
        }
    }

    /**
     * file: URI of the temp photo prepared by openFileChooser, kept until the chooser result
     * arrives.
     */
    private var cameraPhotoPath: String? = null

    override fun onResume() {
        super.onResume()
        // Permissions are checked again on every resume, including returns from Settings and from
        // the system permission dialog.
        checkRuntimePermissions()
    }

    /**
     * Builds a chooser whose main target is an image picker and whose extra entry is the camera
     * intent, with a temp file as its output when one could be created.
     */
    private fun openFileChooser() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
                takePictureIntent.putExtra("PhotoPath", cameraPhotoPath)
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }

            if (photoFile != null) {
                // Saved with a file: prefix so onActivityResult can parse it straight into a Uri.
                // The camera app writes through the content URI from FileProvider, whose authority
                // is packageName plus .provider.
                cameraPhotoPath = "file:" + photoFile.absolutePath
                val photoURI = FileProvider.getUriForFile(applicationContext, packageName+".provider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            }
        }

        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.type = "image/*"

        val intentArray: Array<Intent> = arrayOf(takePictureIntent)

        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select Image Source")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
        startActivityForResult(chooserIntent, 100)
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The name is JPEG_ plus a yyyyMMdd_HHmmss timestamp and an underscore; createTempFile
        // appends a random part and .jpg, so two captures in the same second still get distinct
        // files.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // The app-specific pictures directory needs no storage permission. If it returns null,
        // createTempFile falls back to the system temp directory.
        val storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    // endregion

    // endregion
    // Fragment  Manipulations
    // region Fragment
    private fun showFrgError() {
        // commitAllowingStateLoss lets this run from WebView callbacks even after the activity
        // state was saved; the transaction may then be lost on restore.
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.frmContainerError, fragmentError).commitAllowingStateLoss()
        val container = findViewById<FrameLayout>(R.id.frmContainerError)
        container.visibility = View.VISIBLE
    }

    /**
     * Same pattern as showFrgError, but for the no-internet container.
     */
    private fun showFrgNoNet() {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.frmContainerNoNet, fragmentNoNet).commitAllowingStateLoss()
        val container = findViewById<FrameLayout>(R.id.frmContainerNoNet)
        container.visibility = View.VISIBLE
    }

    private fun hideFrgNoNet() {
        val container = findViewById<FrameLayout>(R.id.frmContainerNoNet)
        container.visibility = View.GONE
    }

    private fun hideFrgLoading() {
    }

    //endregion
    // Back press manipulations
    // region Back
    override fun onBackPressed() {
        // Back steps through web history unless the last overridden URL equals App.MAIN_ADDRESS
        // exactly. On that page, or when there is no history, the double-press exit applies.
        if (webview.canGoBack() && currentURL != App.MAIN_ADDRESS) {
            webview.goBack()
        } else {
            if (doubleBackToExitPressedOnce) {
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
                finish()
                return
            }
            // The first press arms the flag and shows the hint; the delayed task below disarms it
            // after App.EXIT_INTERVAL milliseconds.
            doubleBackToExitPressedOnce = true
            val exitTitle = getString(R.string.exit_title)
            showSnack(exitTitle)
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, App.EXIT_INTERVAL)
        }
    }

    private lateinit var snack: Snackbar
    private fun showSnack(str: String) {
        // The snackbar's action finishes the activity at once, a second way to exit besides
        // pressing back twice.
        snack = Snackbar.make(
            findViewById<RelativeLayout>(R.id.mainLayout),
            HtmlCompat.fromHtml(
                "<font color=\"#ffffff\">$str</font>",
                HtmlCompat.FROM_HTML_MODE_LEGACY
            ), Snackbar.LENGTH_SHORT
        )
            .setAction(getString(R.string.backExit)) {
                // snack is assigned before show, so it is set by the time this action can run.
                snack.dismiss()
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
                finish()
            }.setActionTextColor(Color.parseColor("#ff0036"))
        snack.show()
    } // endregion

    //region CheckInternet
    private fun checkInternet(): Boolean {
        // Uses activeNetworkInfo: true only when an active network exists and is connected. It
        // also updates isOnline as a side effect.
        val cm = applicationContext
            .getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        isOnline = activeNetwork != null && activeNetwork.isConnected
        return isOnline
    }

    //endregion
    //region ClearCache
    @SuppressLint("ObsoleteSdkInt")
    private fun clearCacheFolder(dir: File?, numDays: Int): Int {
        // Returns how many entries were deleted across the whole tree. Example: numDays 2 deletes
        // entries last modified more than 2 × 86400000 ms ago. If listFiles returns null,
        // iterating throws inside the try and that level ends quietly.
        var deleteCount = 0
        if (dir != null && dir.isDirectory) {
            try {
                for (child in dir.listFiles()) {

                    //first delete subdirectories recursively
                    if (child.isDirectory) {
                        // Subdirectories are emptied first because File.delete removes a directory
                        // only when it is empty. A directory whose own timestamp is recent is kept
                        // even after it is emptied.
                        deleteCount += clearCacheFolder(child, numDays)
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < Date().time - numDays * 86400000L) {
                        if (child.delete()) {
                            deleteCount++
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
        return deleteCount
    }

    // Clears the cache and restarts the app from the splash screen.
    private fun clearCacheAndRestart() {
        clearCache(this, 0)
        val intent = Intent(this, ActivitySplash::class.java)
        startActivity(intent)
        finishAffinity()
    }

    fun clearCache(context: Context, numDays: Int) {
        // Deletes cache files older than numDays.
        val cacheDir = context.cacheDir

        // Only entries under context.cacheDir are deleted; the count from clearCacheFolder is not
        // used.
        clearCacheFolder(cacheDir, numDays)

    } //endregion

}
