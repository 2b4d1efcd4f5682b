package com.melvoto.android

import android.webkit.JavascriptInterface

/**
 * شیء `app` صفحه: هر متد یکی از هندلرهای MainActivity رو صدا می‌زنه.
 * The page calls these on the WebView's JavaScript thread; the app answers through javascript:
 * callbacks such as set_android_version and req_camera_res.
 */
class WebViewJavaScriptInterfaceForCache(
    private val activity: MainActivity,
    private val onAndroidVersion: () -> Unit,
    private val onRequestCamera: () -> Unit,
    private val onCheckCamera: () -> Unit,
    private val onNoInternet: () -> Unit,
    private val onUserId: (String, String) -> Unit,
) {

    @JavascriptInterface
    fun get_android_version() = onAndroidVersion()

    @JavascriptInterface
    fun req_camera() = onRequestCamera()

    @JavascriptInterface
    fun check_camera() = onCheckCamera()

    // The handler shows a fragment, so it runs on the UI thread.
    @JavascriptInterface
    fun no_internet() = activity.runOnUiThread { onNoInternet() }

    @JavascriptInterface
    fun set_user_id(s: String, s1: String) = onUserId(s, s1)

    @JavascriptInterface
    fun clear_cache() = activity.clearCache(activity, 0)
}
