/*
 * Themes itself after the primary device, using the theme hook that the base class applies before
 * its own onCreate. When the support button is tapped, it opens WebActivity with the primary
 * device's FAQ address.
 */
package com.daltanor.audiocompanion.ui.feedback

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.ui.base.SkinnableBaseActivity
import com.daltanor.audiocompanion.ui.help.WebActivity
import com.daltanor.audiocompanion.utils.DeviceThemeUtils
import com.daltanor.audiocompanion.utils.TITLE
import com.daltanor.audiocompanion.utils.URL_STRING
import com.daltanor.commonbluetooth.base.BasePresenter
import com.daltanor.commonbluetooth.base.BaseView

/**
 * Customer support in the active device's skin: opens the device's support pages.
 */
class SkinnableCustomerSupport : SkinnableBaseActivity() {

    /**
     * No presenters, so the base class has none to manage.
     */
    override fun getPresenters(): List<BasePresenter<out BaseView>> = emptyList()

    /**
     * Without a primary device, the base class's AppTheme is used.
     */
    override fun getThemeId(): Int =
        RazerDeviceManager.getInstance().primary?.let { DeviceThemeUtils.styleFor(it.device_id) }
            ?: super.getThemeId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_support)
        findViewById<View>(R.id.btVisitSupport).setOnClickListener {
            // Read at tap time, not at creation. Without a primary device, the faqUrl of a new
            // BluetoothDevice is used; if that is null, WebActivity shows an empty page.
            val faqUrl = (RazerDeviceManager.getInstance().primary ?: BluetoothDevice()).faqUrl
            startActivity(
                Intent(this, WebActivity::class.java)
                    .putExtra(URL_STRING, faqUrl)
                    .putExtra(TITLE, getString(R.string.visit_support))
            )
        }
    }
}
