package com.daltanor.audiocompanion.ui.settings

import android.os.Bundle
import com.google.android.material.textview.MaterialTextView
import androidx.appcompat.app.AppCompatActivity
import com.daltanor.audiocompanion.R

/**
 * About screen: the app name and the version passed as the "version" extra (may be absent).
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<MaterialTextView>(R.id.tvAboutVersion).text =
            getString(R.string.about_version, intent.getStringExtra("version") ?: "")
    }
}
