/*
 * Handles download-complete broadcasts and starts the install only for the download Update
 * recorded, and only after confirming that it succeeded.
 */
package com.zaltarix.drafter

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

// Reacts only when this app's own update download has finished successfully;
// goAsync() keeps the receiver alive while the install runs on a background thread.
class UpdateReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, i: Intent) {
        // The default of -2 never equals a stored id or the -1 that Update.id returns, so a
        // broadcast without the extra is ignored.
        if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2) != Update.id(ctx)) return
        if (Update.status(ctx)?.first != DownloadManager.STATUS_SUCCESSFUL) return
        val result = goAsync()
        thread {
            try {
                Update.install(ctx)
            } finally {
                // finish runs even if install throws, which releases the held broadcast.
                result.finish()
            }
        }
    }
}
