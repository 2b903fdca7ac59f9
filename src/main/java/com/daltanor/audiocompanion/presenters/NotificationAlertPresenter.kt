/*
 * Runs the flow that asks the user to turn on notifications and walks them through the permission
 * screens first. On creation the presenter waits two seconds and then calls checkIfneedToAsk,
 * which shows FragmentNotificationsActivate the first time for the primary device and saves that
 * it has asked. When the user taps activate, the flow first asks for a battery optimization
 * exemption, then opens a manufacturer auto-start screen if one resolves, and finally enables
 * notifications. Each screen that is opened returns its result through onActivityResult, which
 * restarts the next step. The fragment field is kept so that notifEnabled can dismiss the dialog
 * afterwards.
 */
package com.daltanor.audiocompanion.presenters

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.fragment.app.FragmentManager
import com.daltanor.audiocompanion.AudioApplication
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.ui.dashboard.FragmentNotificationsActivate
import com.daltanor.audiocompanion.ui.dashboard.NotificationAlertView
import com.daltanor.audiocompanion.ui.settings.SettingsActivity
import com.daltanor.commonbluetooth.base.BasePresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.text.equals

class NotificationAlertPresenter(view: NotificationAlertView) : BasePresenter<NotificationAlertView>(view), FragmentNotificationsActivate.ActivateListener {


    /**
     * Request codes that onActivityResult matches to decide which step just finished, so the two
     * must stay different.
     */
    val BATTERY_OPTIMIZATION_OFF_REQUEST: Int = 134
    val RUN_AT_START: Int = 122
    var fragment: FragmentNotificationsActivate? = null

    fun showAlert(fragmentManager: FragmentManager) {
        fragment = FragmentNotificationsActivate()
        fragment!!.setListener(this)
        fragment!!.show(fragmentManager,"notif")
    }

    /**
     * forceSHow shows the alert even when the flag is already cleared; otherwise clearing and
     * saving the flag means the automatic check shows it at most once per device.
     */
    fun checkIfneedToAsk(forceSHow:Boolean = false) {
        val device = RazerDeviceManager.getInstance().primary
        if (device.notaskedForNotification || forceSHow) {
            showAlert(view()!!.useFragmentManager())
            device!!.notaskedForNotification = false
            RazerDeviceManager.getInstance().saveAudioDevice(listOf(device))
        }
    }

    override fun optionalOnCreate(intent: Intent?) {
        super.optionalOnCreate(intent)
        // The delay runs off the main thread, and the alert is then shown on Main because fragment
        // transactions need the UI thread.
        GlobalScope.launch(Dispatchers.IO) {
            delay(2000)
            GlobalScope.launch(Dispatchers.Main) {
                checkIfneedToAsk()
            }
        }
    }
    /**
     * Each step that opens a settings screen returns early and the flow continues from
     * onActivityResult. For example, if the app is not exempt, the exemption screen opens, its
     * result comes back with code 134, and if the app is now exempt, activate runs again and moves
     * on to the auto-start step.
     */
    override fun activate() {

        if (!isBatteryOptimizationIgnored()) {
            requestBatteryOptimizationOFF(view()!!.context)
            return
        } else {
            if (addAutoStartup()) return
        }
        notifEnabled()

        return

    }

    override fun settings() {
        view()!!.context.startActivity(Intent(view()!!.context,SettingsActivity::class.java))
    }

    override fun notNow() {
    }

    fun notifEnabled() {
        AudioApplication.enableNotif(view()!!.context)
        view()!!.context.sendBroadcast(Intent("refresh_notif"))
        // A safe call is used because fragment stays null unless showAlert created it.
        fragment?.dismissAllowingStateLoss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the user refused the exemption, nothing more happens and notifications stay off.
        if(BATTERY_OPTIMIZATION_OFF_REQUEST == requestCode) {
            if (isBatteryOptimizationIgnored()) activate()
        }
        if(RUN_AT_START == requestCode) {
            // The auto-start screen gives no result that can be checked, so notifications are
            // enabled whatever resultCode it returns.
            notifEnabled()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    fun isBatteryOptimizationIgnored() : Boolean {
        // The exemption API exists only from API 23, so older devices count as exempt and activate
        // goes straight on.
        if (Build.VERSION.SDK_INT >= 23) {
            val packageName = view()!!.context.getPackageName()
            val pm = view()!!.context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (pm.isIgnoringBatteryOptimizations(packageName)) return true else return false
        } else {
            return true;
        }
    }

    @SuppressLint("BatteryLife")
    private fun requestBatteryOptimizationOFF(context : Context) : Boolean{
        val intent = Intent()
        val packageName :String = context.getPackageName()

        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:$packageName"))

        view()!!.thisParent.startActivityForResult(intent,BATTERY_OPTIMIZATION_OFF_REQUEST)
        return false
    }

    // Opens the vendor's auto-start settings screen when the device has one
    private fun addAutoStartup() : Boolean{
        try {
            val intent :Intent = Intent()
            val manufacturer = Build.MANUFACTURER
            if ("xiaomi".equals(manufacturer, ignoreCase = true)) {
                intent.setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
            } else if ("oppo".equals(manufacturer, ignoreCase = true)) {
                intent.setComponent(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"))
            } else if ("vivo".equals(manufacturer, ignoreCase = true)) {
                intent.setComponent(ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"))
            } else if ("Letv".equals(manufacturer, ignoreCase = true)) {
                intent.setComponent(ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"))
            } else if ("Honor".equals(manufacturer, ignoreCase = true)) {
                intent.setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"))
            }

            // The screen opens only if the intent resolves to an activity; returning true makes
            // activate wait for the RUN_AT_START result. An exception is logged and treated as no
            // screen, so activate then enables notifications directly.
            val list = view()!!.context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (list.size > 0) {
                view()!!.thisParent.startActivityForResult(intent,RUN_AT_START)
                return true
            }
        } catch (e: Exception) {
            Log.e("exc", e.toString())
            return false
        }
        return  false
    }
}
