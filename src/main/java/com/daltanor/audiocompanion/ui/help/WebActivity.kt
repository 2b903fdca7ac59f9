/*
 * Sets the toolbar as the action bar with an up arrow that finishes the screen. The address is
 * loaded into a WebView that handles navigation itself, with JavaScript enabled.
 */
package com.daltanor.audiocompanion.ui.help

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.utils.TITLE
import com.daltanor.audiocompanion.utils.URL_STRING

/**
 * Shows the page at extra URL_STRING under the title in extra TITLE; a missing address shows an
 * empty page.
 */
class WebActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A missing title shows as empty.
        title = intent.getStringExtra(TITLE) ?: ""
        val webView = findViewById<WebView>(R.id.webView)
        // With a WebViewClient set, links open in this WebView instead of being handed to another
        // app.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        intent.getStringExtra(URL_STRING)?.let { webView.loadUrl(it) }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
