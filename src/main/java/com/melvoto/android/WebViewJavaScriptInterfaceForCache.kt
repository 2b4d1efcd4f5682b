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

    // Calls from a page off the portal are dropped.
    private fun fromPortal(call: () -> Unit) {
        if (activity.isPortal(activity.pageUrl)) call()
    }

    @JavascriptInterface
    fun get_android_version() = fromPortal(onAndroidVersion)

    @JavascriptInterface
    fun req_camera() = fromPortal(onRequestCamera)

    @JavascriptInterface
    fun check_camera() = fromPortal(onCheckCamera)

    @JavascriptInterface
    fun no_internet() = fromPortal(onNoInternet)

    @JavascriptInterface
    fun set_user_id(s: String, userId: String) = fromPortal { onUserId(s, userId) }

    @JavascriptInterface
    fun clear_cache() = fromPortal { activity.clearCache(activity, 0) }
}
