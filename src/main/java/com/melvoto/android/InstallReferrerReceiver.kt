/*
 * Receives a broadcast whose "referrer" string extra, when it is not blank, is saved through
 * InstallReferrerHelper under the myket source.
 */
package com.melvoto.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class InstallReferrerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val ref = intent?.getStringExtra("referrer")
        if (!ref.isNullOrBlank()) {
            InstallReferrerHelper.save(context.applicationContext, InstallReferrerHelper.SOURCE_MYKET, ref)
        }
    }
}
