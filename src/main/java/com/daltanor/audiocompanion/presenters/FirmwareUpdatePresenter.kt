package com.daltanor.audiocompanion.presenters

import com.daltanor.audiocompanion.adapters.FirmwareUpdateHazelAdapter
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.services.RazerDfuService
import com.daltanor.audiocompanion.ui.dashboard.FirmwareUpdateView
import com.daltanor.audiocompanion.ui.dashboard.ForceFwUpdateVew
import com.daltanor.commonbluetooth.base.BasePresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

/**
 * Firmware update of the primary device. On the dashboard (the ForceFwUpdateVew) onResume shows what
 * is offered: a newer firmware on the server to transfer ("firmware update available", startTransfer),
 * a newer firmware in memory ("ready to install"), a forced dialog when the offer is blocking, or
 * noFirmwareUpdate. In Dfuactivity start() transfers what is still missing, sends the device to its
 * bootloader and hands the zip to RazerDfuService (Nordic DFU) for the bootloader address; the
 * library's progress, completion and error events drive the view.
 */
class FirmwareUpdatePresenter(view: FirmwareUpdateView, val languageChangeOnly: Boolean = false) :
    BasePresenter<FirmwareUpdateView>(view) {

    private val device get() = RazerDeviceManager.getInstance().primary
    private val adapter get() = device?.firmwareUpdateAdapter as? FirmwareUpdateHazelAdapter
    private val releaseNotes get() = adapter?.releaseNotes.orEmpty()

    private val dfuListener = object : DfuProgressListenerAdapter() {
        override fun onProgressChanged(address: String, percent: Int, speed: Float, avgSpeed: Float, part: Int, partsTotal: Int) {
            view()?.onProgress(percent / 100f, releaseNotes)
        }

        override fun onDfuCompleted(address: String) {
            DfuServiceListenerHelper.unregisterProgressListener(context, this)
            view()?.onFirmwareSuccess()
        }

        override fun onDfuAborted(address: String) = onError(address, 0, 0, "aborted")

        override fun onError(address: String, error: Int, errorType: Int, message: String?) {
            DfuServiceListenerHelper.unregisterProgressListener(context, this)
            view()?.onfirmwareUpdateError()
        }
    }

    override fun onResume() {
        super.onResume()
        val view = view() ?: return
        if (view !is ForceFwUpdateVew) {
            view.onReleaseNotes(releaseNotes)
            return
        }
        val device = device
        val adapter = adapter
        when {
            device == null || adapter == null -> view.noFirmwareUpdate()
            adapter.downloadPending(device.firmwareVersionPadded) -> {
                view.onFirmwareReadyToInstall(true, releaseNotes)
                view.onFirmwareUpdateAvailable()
                view.onShowStartTransfer(releaseNotes)
            }
            device.needFirmwareUpdate(context) -> view.onFirmwareReadyToInstall(adapter.isBlocking(), releaseNotes)
            else -> return view.noFirmwareUpdate()
        }
        if (adapter?.isBlocking() == true) view.showForceUpdate(true)
    }

    /** Downloads the offered firmware with progress; at 1.0 the dashboard offers the install. */
    fun startTransfer() {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                transfer()
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { view()?.onCorrupted() }
            }
        }
    }

    private suspend fun transfer() {
        val notes = releaseNotes
        adapter!!.download(context) { fraction ->
            GlobalScope.launch(Dispatchers.Main) { if (fraction < 1f) view()?.onProgress(fraction, notes) }
        }
        withContext(Dispatchers.Main) { view()?.onProgress(1f, notes) }
    }

    /** What the firmware held in memory is: its version and file. */
    fun getFirmwareInMemory(): String {
        val adapter = adapter ?: return ""
        return adapter.getLoadedVersion(context) + " " + adapter.firmwareFile?.name.orEmpty()
    }

    /** Installs: transfer if still needed, bootloader, then Nordic DFU with the zip. */
    fun start() {
        view()?.onFirmwareUpdateStart()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val device = device!!
                if (adapter!!.downloadPending(device.firmwareVersionPadded)) transfer()
                device.gotoBootLoaderMode(RazerDeviceManager.getInstance().adapterByActiveAudioDevice)
                val bootloader = device.macPlusOne()
                withContext(Dispatchers.Main) {
                    DfuServiceListenerHelper.registerProgressListener(context, dfuListener, bootloader)
                    DfuServiceInitiator(bootloader).setZip(adapter!!.firmwareFile!!.path).setKeepBond(true)
                        .start(context, RazerDfuService::class.java)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { view()?.onfirmwareUpdateError() }
            }
        }
    }
}
