/*
 * Handles PackageInstaller status broadcasts. It opens the system confirmation screen when user
 * action is pending, ignores success and user abort, and logs the status message for any other
 * outcome.
 */
package com.zaltarix.drafter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/** Kurulum sonucu. Onay gerekirse o ekranı aç; başarı ve iptal sessiz geçer,
 *  kalan sonuçlar loglanır. */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // A missing status defaults to STATUS_FAILURE, which ends in the logging branch.
        when (val s = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            PackageInstaller.STATUS_SUCCESS,
            PackageInstaller.STATUS_FAILURE_ABORTED -> { }
            else -> Log.w("drafter", "kurulum olmadı: ${i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
        }
    }
}
