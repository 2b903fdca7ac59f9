/*
 * Shows a screen naming the app that must be updated, with a button that sends the user to an
 * update page. createIntent packs the app name and two URLs as extras. onCreate fills both texts
 * from the name, and each tap on the button reads the URLs from the intent again.
 */
package com.tallavik.android.ui.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.daltanor.audiocompanion.R

/**
 * Blocks the app until it is updated: the button opens the store page, or the direct download
 * when no store app can open it.
 */
class ActivityForceUpdate : AppCompatActivity() {

    /**
     * These extra keys are shared by createIntent and by the reads in onCreate and openUpdate, so
     * a change must keep both sides equal.
     */
    companion object {
        private const val EXTRA_APP_NAME = "appName"
        private const val EXTRA_MARKET_URL = "marketUrl"
        private const val EXTRA_DIRECT_DOWNLOAD = "directDownload"

        @JvmStatic
        fun createIntent(context: Context, appName: String, marketUrl: String, directDownload: String): Intent =
            Intent(context, ActivityForceUpdate::class.java)
                .putExtra(EXTRA_APP_NAME, appName)
                .putExtra(EXTRA_MARKET_URL, marketUrl)
                .putExtra(EXTRA_DIRECT_DOWNLOAD, directDownload)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_update)
        // A missing name becomes "", so both texts are still set.
        val appName = intent.getStringExtra(EXTRA_APP_NAME) ?: ""
        findViewById<TextView>(R.id.tvForceUpdateAppName).text = appName
        findViewById<TextView>(R.id.tvForceUpdateMessage).text = getString(R.string.force_update_msg, appName)
        findViewById<View>(R.id.btForceUpdate).setOnClickListener { openUpdate() }
    }

    private fun openUpdate() {
        try {
            // Tries ACTION_VIEW on the store URL first; the direct-download URL is opened only
            // when no activity can handle the store one.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra(EXTRA_MARKET_URL))))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra(EXTRA_DIRECT_DOWNLOAD))))
        }
    }
}
