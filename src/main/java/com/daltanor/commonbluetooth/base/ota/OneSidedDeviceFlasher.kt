/*
 * Flashes firmware to one BLE device over OTA. loadVersion unzips a firmware archive into a new
 * cache folder and builds the file list, and that list must exist before startUpdate or
 * getLoadedVersion is called, since both throw without it. startUpdate runs on a background
 * coroutine: it picks the files to send, enters OTA mode, sends each file through otaSendFile
 * (erase, set length, stream data, CRC check, flash), then reboots the device and polls for
 * reconnection. Progress, errors and the reconnect outcome go to the optional FlashListener.
 */
package com.daltanor.commonbluetooth.base.ota

import android.content.Context
import android.os.Build
import android.util.Log
import com.daltanor.commonbluetooth.base.ble.BleDeviceTimeoutException
import com.daltanor.commonbluetooth.base.ble.RazerBleAdapter
import java.io.File
import java.io.IOException
import kotlin.jvm.Throws
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every OTA and connection call targets address through razerBleAdapter. With a null listener the
 * update still runs, but nothing is reported.
 */
class OneSidedDeviceFlasher(
    val razerBleAdapter: RazerBleAdapter,
    val address: String,
    private var listener: FlashListener?
) {

    /**
     * Stays null until loadVersion succeeds. The update job reads it once, when it starts.
     */
    var files: Array<FirmwareFile>? = null

    /**
     * Holds the coroutine started by the latest startUpdate call.
     */
    private var updateJob: Job? = null
    /**
     * Replaced on every load, so it only names the most recent extraction folder.
     */
    var lastExtractedPath: File? = null

    @Throws(IOException::class)
    fun loadVersion(context: Context, zipBinary: ByteArray, languageCode: String = "en") {
        // The current time in milliseconds names the subfolder, so each load extracts into its own
        // directory under cacheDir.
        val cacheSubfolder = System.currentTimeMillis().toString()
        val extractedFirmwarePath = File(context.cacheDir, cacheSubfolder)
        // Assigned before unzipping, so the path is recorded even if unzip throws IOException.
        lastExtractedPath = extractedFirmwarePath
        FirmwareFile.unzip(zipBinary, extractedFirmwarePath)
        // Only the subfolder name is passed, not the full path.
        files = FirmwareFile.getFirmwareFilesOneSide(context, languageCode, cacheSubfolder)
    }

    fun getLoadedVersion(): String {
        if (files != null) {
            // Returns the version of the CT-type file. If no file has type CT, the !! throws
            // NullPointerException.
            return files!!.find { it.type == Firmware.TYPE.CT }!!.version
        } else {
            throw RuntimeException("Load the files first")
        }

    }

    /**
     * Values are fractions rather than percentages: 0f at the start and 1.0f once the reboot is
     * done.
     */
    internal fun sendObserversOverallUpdatePercentage(overall: Float) {
        listener?.onTotalProgress(overall)
    }

    fun startUpdate(languageOnly: Boolean = false) {

        if (files == null) {
            throw RuntimeException("Load the files first")
        }

        // Runs on Dispatchers.IO because the OTA calls block. Because it uses GlobalScope, the job
        // is not tied to any caller's lifecycle.
        updateJob = GlobalScope.launch(Dispatchers.IO) {

            try {
                // This local copy shadows the property for the rest of the job.
                val files = files!!
                val startTime = System.currentTimeMillis()
                var flashProgress = 0f
                sendObserversOverallUpdatePercentage(flashProgress)
                val filesToUpdate = arrayListOf<FirmwareFile>()
                var overallSize = 0
                for (i in files.indices) {
                    log(files[i].toString())
                    // When languageOnly is true, only AD files are selected. Otherwise every file
                    // is, so with types CT and AD and languageOnly true, only the AD file is sent.
                    if ((languageOnly && files[i].type == Firmware.TYPE.AD) || !languageOnly) {

                        log("update required ${files[i].type.name} file:${files[i].version}")
                        filesToUpdate.add(files [ i ])

                        // The summed byte count is the denominator for the progress fraction.
                        overallSize += files[i].data.size


                    } else {
                        log("update not required ${files[i].type.name} file:${files[i].version}")

                    }
                    log("\n\n\\")

                }


                val fileProgressListener =
                    object : OTA.FileTransferProgressListener {

                        @Throws(java.lang.Exception::class)
                        override fun onSendingFileProgress(sent: Int) {

                            // Example: with overallSize 200000 and sent 50000, the reported
                            // progress is 0.25.
                            val progressPercentage: Float = sent / overallSize.toFloat()
                            sendObserversOverallUpdatePercentage(progressPercentage)

                        }
                    }


                flashProgress = 0f
                sendObserversOverallUpdatePercentage(flashProgress)

                        // An empty selection is only logged. The job still enters OTA mode and
                        // reboots the device.
                        if (filesToUpdate.isEmpty()) {
                            log(
                                "no update required but will overwrite anyway(for testing)",
                                true
                            )
                        }


                        sendObserversOverallUpdatePercentage(flashProgress)
                        log("entering ota mode...", true)
                        // If entering OTA mode fails, onError is called and the job ends without
                        // rebooting.
                        val entered = OTA.enterOta(
                            address,
                            razerBleAdapter
                        )
                        if (!entered) {
                            log("failed to enter ota mode. stopping here")
                            listener?.onError(Exception("failed to enter ota mode. stopping here"))
                            return@launch
                        }
                        flashProgress = 0f
                        sendObserversOverallUpdatePercentage(flashProgress)
                        for (j in filesToUpdate.indices) {


                            var file = filesToUpdate[j]
                            val success = otaSendFile(
                                file,
                                fileProgressListener
                            )


                            // The same "CRC Failure" error is reported whether otaSendFile failed
                            // at the erase step or at the CRC check, and any remaining files are
                            // skipped.
                            if (!success) {
                                listener?.onError(Exception("CRC Failure"))
                                return@launch
                            }
                        }

                val bytesTransferred = 0.0
                log("total bytes transferred:$bytesTransferred", true)
                log("reboot", true)
                val endTime = System.currentTimeMillis()
                log(
                    "total update time:${endTime - startTime}ms",
                    true
                )
                OTA.reboot(
                    address,
                    razerBleAdapter
                )
                log("sleeping for 23sec")

                // The base wait is 10000 ms. It becomes 12000 ms when Build.MODEL is "VOG-L29".
                var timeToWait = 10000L
                when (Build.MODEL) {
                    "VOG-L29" -> timeToWait += 2000
                }

                flashProgress = 1.0f

                sendObserversOverallUpdatePercentage(flashProgress)
                // Connections are closed before the wait so the rebooted device can be
                // reconnected.
                razerBleAdapter.closeConnections(5)

                delay(timeToWait)
                // With a null listener nobody is asked to reconnect; the checks below still run.
                listener?.reconnectionRequest()
                delay(10000)
                // The connection is checked up to three times: 10 s after the first reconnection
                // request, then after 2 s, then after 2 s more. Each failed check sends another
                // request, and a third failure calls onFailedToRecon.
                var leftConnected = razerBleAdapter.isConnected(address)
                Log.e("reconupdated", "leftConnected" + leftConnected)
                if (leftConnected) {
                    listener?.onSuccess()
                } else {
                    listener?.reconnectionRequest()
                    delay(2000)
                    leftConnected = razerBleAdapter.isConnected(address)
                    Log.e("reconupdated", "leftConnected" + leftConnected)
                    if (leftConnected) {
                        listener?.onSuccess()
                    } else {
                        listener?.reconnectionRequest()
                        delay(2000)
                        leftConnected = razerBleAdapter.isConnected(address)
                        Log.e("reconupdated", "leftConnected" + leftConnected)
                        if (leftConnected) {
                            listener?.onSuccess()
                        }else{
                            listener?.onFailedToRecon()
                        }
                    }
                }

            } catch (e: Exception) {
                // Any exception from the OTA or adapter calls ends the job here and is passed to
                // onError.
                e.printStackTrace()
                listener?.onError(e)
            }


        }
    }

    @Throws(
        BleDeviceTimeoutException::class,
        InterruptedException::class
    )
    /**
     * Returns false only when erasing fails or the CRC does not match. Exceptions propagate to the
     * catch in startUpdate.
     */
    private fun otaSendFile(
        file: FirmwareFile,
        listener: OTA.FileTransferProgressListener
    ): Boolean {
        // The type name prefixes every log line, so messages from different files can be told
        // apart.
        var logprefix: String = file.type.name + " "
        val fileStart = System.currentTimeMillis()
        log(logprefix + "updating:" + file.type.name)


        log(logprefix + "erasing primary load region")

        val eraseRegionSuccess = OTA.eraseRegion(
            address,
            razerBleAdapter
        )

        if (!eraseRegionSuccess) {
            log(
                logprefix + "failed to erase OTA primary. stopping here",
                true
            )
            return false
        }

        val length = file.data.size

        // The device is told the total length before any data is streamed.
        OTA.setLoadInformation(
            address,
            razerBleAdapter,
            length
        )
        log(logprefix + "sending data to primary", true)
        // Streams the file data, reporting progress through the given listener.
        OTA.otaLoadDataMore(
            address, razerBleAdapter,
            file.data, listener, file.type
        )

        //check for crc file received.
        log(
            logprefix + "calculate crc primary"
        )
        // The device's CRC of the received data is compared against file.data. Only a match lets
        // the flash step run.
        val crcMatches = OTA.otaCalculateCrc(
            address, razerBleAdapter, file.data
        )
        if (!crcMatches) {
            log(
                (logprefix + "crc not matching CRC.stopping" ),true
            )
            return false
        }
        val primaryfileUploadFinished = System.currentTimeMillis()
        log(
            (logprefix + "upload time for primary:"
                    + (primaryfileUploadFinished - fileStart) + "ms"), true
        )

        //Flash program only after CRC is checked.
        OTA.flash(address, razerBleAdapter)

        val flashFinished = System.currentTimeMillis()
        // Measured from fileStart, so this time includes the erase and upload as well as the
        // flash.
        log((logprefix + "file flash time:" + (flashFinished - fileStart) + "ms"), true)
        return true
    }

    /**
     * Both overloads write at error level under the same tag. The important flag does not change
     * the output.
     */
    private fun log(log: String, important: Boolean) {
        Log.e("amalia_update", log)

    }

    private fun log(log: String) {
        Log.e("amalia_update", log)

    }

}
