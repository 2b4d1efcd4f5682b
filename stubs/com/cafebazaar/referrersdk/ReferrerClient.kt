// Stand-in for the Bazaar store's referrer SDK, which no registry here serves: only the members
// that InstallReferrerHelper calls, written from those calls.
package com.cafebazaar.referrersdk

import android.app.Application
import android.net.Uri
import com.cafebazaar.referrersdk.model.ReferrerDetails
import com.cafebazaar.servicebase.state.ClientError
import com.cafebazaar.servicebase.state.ClientStateListener

/**
 * Asks the Bazaar app, through its ContentProvider, for the referrer it stored for this app's
 * package: content://[AUTHORITY]/<package>, column "referrer".
 */
class ReferrerClient private constructor(private val application: Application) {

    var referrerDetails: ReferrerDetails? = null
        private set

    fun startConnection(listener: ClientStateListener) {
        val uri = Uri.parse("content://$AUTHORITY/${application.packageName}")
        val cursor = application.contentResolver.query(uri, arrayOf(COLUMN_REFERRER), null, null, null)
        if (cursor == null) {
            listener.onError(ClientError("no provider answers for $AUTHORITY: Bazaar is not installed"))
            return
        }
        cursor.use {
            referrerDetails = if (it.moveToFirst()) ReferrerDetails(it.getString(0)) else null
        }
        listener.onReady()
    }

    fun endConnection() {
        referrerDetails = null
    }

    companion object {
        const val AUTHORITY = "com.farsitel.bazaar.referrer"
        const val COLUMN_REFERRER = "referrer"

        fun getClient(application: Application) = ReferrerClient(application)
    }
}
