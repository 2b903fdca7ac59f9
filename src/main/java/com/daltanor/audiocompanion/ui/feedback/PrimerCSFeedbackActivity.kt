/*
 * Shows a lead-in screen before the feedback or customer support flow, with the title and message
 * chosen by the "isCustomerSupport" extra. When an audio device is known, it also shows the first
 * device's name image. Each button forwards every incoming extra to CuxPrimerCSFeedbackActivity,
 * with showList set to true or false, under request code 0. A successful result carrying
 * isCSFeedbackSent closes this screen. An incoming showList extra forwards at once.
 */
package com.daltanor.audiocompanion.ui.feedback

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.google.android.material.textview.MaterialTextView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.customviews.RazerButton
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.ui.base.BaseConnectivityActivity
import com.daltanor.commonbluetooth.base.BasePresenter
import com.daltanor.commonbluetooth.base.BaseView
import com.tallavik.android.ui.activity.CuxPrimerCSFeedbackActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PrimerCSFeedbackActivity : BaseConnectivityActivity() {

    /**
     * Read in onCreate before setUpToolbar and setupView, which both branch on it.
     */
    private var isCS = false

    override fun getPresenters(): MutableList<BasePresenter<BaseView>> {
        // This screen registers no presenters with the base activity.
        return mutableListOf()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_primer_cs_feedback)
        isCS = intent.getBooleanExtra("isCustomerSupport", false)
        // A caller that asks for the list (showList) goes straight to the list screen and this one
        // closes. finish() does not return, so the setup below still runs.
        intent.extras?.takeIf { it.getBoolean("showList") }?.let {
            val nextIntent = Intent(this, CuxPrimerCSFeedbackActivity::class.java)
            nextIntent.putExtras(it)
            nextIntent.putExtra("showList", true)
            startActivity(nextIntent)
            finish()
        }
        setUpToolbar()
        setupView()

        showShadowAndNameImage()

        findViewById<RazerButton>(R.id.btFeedbackSeeAll).setOnClickListener {
            startCuxPrimerCSFeedbackActivity(true)
        }
        findViewById<RazerButton>(R.id.btFeedbackNext).setOnClickListener {
            startCuxPrimerCSFeedbackActivity(false)
        }
    }

    private fun startCuxPrimerCSFeedbackActivity(isShowList: Boolean) {
        // When the intent has no extras, nothing is started. Request code 0 matches the check in
        // onActivityResult.
        intent.extras?.let {
            val nextIntent = Intent(this, CuxPrimerCSFeedbackActivity::class.java)
            nextIntent.putExtras(it)
            nextIntent.putExtra("showList", isShowList)
            startActivityForResult(nextIntent, 0)
        }
    }

    private fun setupView() {
        if (isCS) {
            findViewById<AppCompatTextView>(R.id.tvFeedbackMsg).text = getString(R.string.do_you_need_help_with_the_following_device)
        } else {
            findViewById<AppCompatTextView>(R.id.tvFeedbackMsg).text = getString(R.string.you_are_about_to_provide_feedback_for_the_following_product)
        }
    }

    private fun setUpToolbar() {
        setSupportActionBar(
                findViewById(R.id.toolbar)
        )
        if (isCS) {
            findViewById<MaterialTextView>(R.id.tvToolbarTitle).text = getString(R.string.customer_support)
        } else {
            findViewById<MaterialTextView>(R.id.tvToolbarTitle).text = getString(R.string.feedback)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back_arrow)
    }

    private fun showShadowAndNameImage() {
        // When the device list is empty, only a log line is written. The shadow keeps its layout
        // visibility and the name image is left unset.
        if (RazerDeviceManager.getInstance().audioDevices.isEmpty().not()) {
            val device = RazerDeviceManager.getInstance().audioDevices.first()
            // The visibility change is posted to the main dispatcher, so it runs after the current
            // main-thread work, while the name image is set immediately.
            GlobalScope.launch(Dispatchers.Main) {
                findViewById<AppCompatImageView>(R.id.ivFeedbackShadow).visibility = View.VISIBLE
            }
            findViewById<AppCompatImageView>(R.id.ivFeedbackProductName).setImageResource(device.deviceNameImageResource)
        } else Log.i("PrimerCSFeedbackActivity", "device is empty")
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored. An OK result with request code 0 and
        // isCSFeedbackSent true finishes this screen. Without that extra, the screen stays open.
        if (resultCode != RESULT_OK) return
        if (requestCode == 0) {
            data?.let {
                if (it.getBooleanExtra("isCSFeedbackSent", false))
                    finish()
            }

        }
    }

}
