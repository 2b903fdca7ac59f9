/*
 * Runs a firmware update over BLE for one device address. loadVersion unpacks a firmware zip into
 * a new cache folder and fills the shared files array, which getLoadedVersion, getLoadedAIVersion
 * and startUpdate all read, so it must run first. startUpdate chooses which images to send and
 * enters AI and/or regular OTA mode on a background coroutine. It then passes each image to
 * otaSendFile, which erases, sends the load information and data, checks the CRC and flashes.
 * Afterwards it may reboot the device and poll for reconnection, reporting progress, errors and
 * the outcome to the nullable listener.
 */
package com.daltanor.commonbluetooth.base.ota

import android.content.Context
import android.os.Build
import android.util.Log
import com.daltanor.commonbluetooth.base.ble.RazerBleAdapter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MaeWithAIFlasher(val razerBleAdapter: RazerBleAdapter, val address: String, private var listener: FlashListener?) {

    /**
     * Points at the cache folder of the latest loadVersion call. Each call makes a new folder and
     * nothing shown deletes the old ones.
     */
    var lastExtractedPath: File? = null


    private fun log(message:String) {
        Log.e("mae_update", message)
    }

    private fun log(message:String, important:Boolean) {
        Log.e("mae_update", message)
    }

    fun loadVersion(context: Context, zipBinary: ByteArray, languageCode: String = "en") {
        // The millisecond timestamp names a fresh folder for each call, and the same relative name
        // is passed on so the firmware files are read back from that folder.
        val tempPath = "${System.currentTimeMillis()}"
        val outputPath = File(context.cacheDir, tempPath)
        lastExtractedPath = outputPath

        FirmwareFile.unzip(zipBinary, outputPath)
        files = FirmwareFile.getFirmwareFilesOneSide(context, languageCode, tempPath, true)
    }

    /**
     * Throws if loadVersion has not run, and the !! below throws if the loaded set has no CT
     * image.
     */
    fun getLoadedVersion() : String {
        if (files == null) throw RuntimeException("Load the files first")
        val ct = files?.find { it.type == Firmware.TYPE.CT }
        return ct!!.getVersion()
    }

    /**
     * Returns null rather than throwing when nothing is loaded or when there is no AI image.
     */
    fun getLoadedAIVersion() : String? {
        return files?.find { it.type == Firmware.TYPE.AI }?.getVersion()
    }

    var files: Array<FirmwareFile>? = null

    internal fun sendObserversOverallUpdatePercentage(value: Float) {
        listener?.onTotalProgress(value)
    }

    private var updateJob: Job? = null

    /**
     * Returns at once and leaves the work to the coroutine stored in updateJob. If languageOnly is
     * set, only the AD image is sent and the other flags are ignored. With every flag false the
     * list stays empty, and the device is still rebooted if restartAfter is set.
     */
    fun startUpdate(languageOnly: Boolean = false, flashAI:Boolean = false, flashBluetooth: Boolean = false,  restartAfter:Boolean = true) {
        if (files == null) throw RuntimeException("Load the files first")
        updateJob = GlobalScope.launch(Dispatchers.IO) {
            try {
                val updateStarted = System.currentTimeMillis()

                sendObserversOverallUpdatePercentage(0f)

                //prepare files to update
                var filesToUpdate = arrayListOf<FirmwareFile>()
                // Sums the byte sizes of the chosen images and serves as the denominator for the
                // byte-based progress below.
                var totalAugFileSize = 0
                if (languageOnly) {
                    val enFile = files!!.find { it.type == Firmware.TYPE.AD }
                    if (enFile != null) {
                        filesToUpdate.add(enFile)
                        totalAugFileSize += enFile.data.size
                    }
                } else {

                    if(flashBluetooth) {
                        files!!.forEach {
                            log("$it")
                            log("update required ${it.type.name} file:${it.version}")
                            if (it.type != Firmware.TYPE.AI) {
                                filesToUpdate.add(it)
                                totalAugFileSize += it.data.size
                            }
                            log("\n\\")
                        }
                    }

                    if (flashAI) {
                        val firmwareFile = files!!.find { it.type == Firmware.TYPE.AI }
                        if (firmwareFile != null) {
                            // Inserting at index 0 makes the AI image go first, before the regular
                            // OTA mode is entered for the remaining images.
                            filesToUpdate.add(0, firmwareFile)
                            totalAugFileSize += firmwareFile.data.size
                        }
                    }
                }
                var transferredBytes = 0f
                val fileTransferListener = object : OTA.FileTransferProgressListener {
                    private var fileNumber = 0f
                    private var totalFileNumber = 0f
                    override fun onFileChange(total: Int, fileNumber: Int) {
                        this.fileNumber = fileNumber.toFloat()
                        totalFileNumber = total.toFloat()
                    }

                    // Progress is the share of files already done plus writtenSize/1000 of one
                    // file's share. For example, fileNumber 1, total 3 and writtenSize 500 give
                    // 0.333 + 0.5/3 = 0.5.
                    override fun onFilePartTransfered(index: Int, writtenSize: Int, fileSize: Int) {
                        val total = 1000f
                        val weight = writtenSize.toFloat() / total
                        val percentage = fileNumber / totalFileNumber
                        val overallPercentage = percentage + (weight / totalFileNumber)
                        sendObserversOverallUpdatePercentage(overallPercentage)

                    }

                    // Keeps a running total across all files. For example, with images of 40000
                    // and 60000 bytes, 50000 bytes sent reports 0.5. Both callbacks report to the
                    // same listener, so whichever one OTA calls shapes the progress values.
                    override fun onTransferredTotalBytes(bytes: Int) {
                        transferredBytes += bytes
                        sendObserversOverallUpdatePercentage(transferredBytes / totalAugFileSize.toFloat())
                    }
                }

                sendObserversOverallUpdatePercentage(0f)


                if (filesToUpdate.isEmpty()) {
                    log("no update required but will overwrite anyway(for testing)", true)
                }

                sendObserversOverallUpdatePercentage(0f)

                //start Update......
                log("entering ota mode...", true)

                // AI OTA mode is entered once before any file is sent. On failure the listener
                // gets onError and the job ends with nothing transferred.
                if(flashAI) {
                    val enteredAi = OTA.enterOtaAI(address, razerBleAdapter)
                    if (!enteredAi) {
                        listener?.onError(Exception("failed to enter AI ota mode. stopping here"))
                        log("failed to enter AI ota mode. stopping here")
                        return@launch
                    }
                }

                sendObserversOverallUpdatePercentage(0f)

                // Regular OTA mode is entered lazily, on the first non-AI image and only once, so
                // an AI-only update never enters it.
                var enteredOta = false
                filesToUpdate.forEach {

                    if (it.type != Firmware.TYPE.AI) {
                        if (!enteredOta) {
                            val enterOta = OTA.enterOta(address, razerBleAdapter)
                            if (!enterOta) {
                                log("failed to enter ota mode. stopping here")
                                listener?.onError(Exception("failed to enter ota mode. stopping here"))
                                return@launch
                            }
                            enteredOta = true
                        }
                    }
                    // otaSendFile returns false either on an erase failure or on a CRC mismatch
                    // for a non-AI image. Both cases end the job here with the same error, and the
                    // remaining files are skipped.
                    val sucess = otaSendFile(it, fileTransferListener)

                    if (!sucess) {
                        listener?.onError(Exception("CRC Failure"))
                        return@launch
                    }
                }
                log("total bytes transferred:0.0", true)
                log("total update time:${(System.currentTimeMillis() - updateStarted)}ms", true)


                // The sequence is: reboot, wait 10 s (12 s on the VOG-L29 model), report 100 %,
                // close connections, then request reconnection up to three times, checking after
                // 10 s, 2 s and 2 s. onSuccess fires on the first check that finds the address
                // connected, and onFailedToRecon fires if none does.
                if (restartAfter) {
                    log("reboot", true)
                    OTA.reboot(address, razerBleAdapter)
                    log("sleeping for 23sec")
                    var sleep: Long = 10000
                    if (Build.MODEL == "VOG-L29") {
                        sleep += 2000
                    }

                    sendObserversOverallUpdatePercentage(1f)
                    razerBleAdapter.closeConnections(5)
                    delay(sleep)

                    listener?.reconnectionRequest()
                    delay(10000)
                    val leftConnected = razerBleAdapter.isConnected(address)

                    Log.e("reconupdated", "leftConnected$leftConnected")
                    if (leftConnected) {
                        listener?.onSuccess()
                        return@launch
                    }

                    listener?.reconnectionRequest()
                    delay(2000)
                    val leftConnected2 = razerBleAdapter.isConnected(address)

                    Log.e("reconupdated", "leftConnected$leftConnected2")
                    if (leftConnected2) {
                        listener?.onSuccess()
                        return@launch
                    }
                    listener?.reconnectionRequest()
                    delay(2000)
                    val leftConnected3 = razerBleAdapter.isConnected(address)

                    Log.e("reconupdated", "leftConnected$leftConnected3")
                    if (leftConnected3) {
                        listener?.onSuccess()
                        return@launch
                    }

                    listener?.onFailedToRecon()
                }
                else {
                    listener?.onSuccess()
                    return@launch
                }
            }catch(e: Exception) {
                e.printStackTrace()
                listener?.onError(e)
            }

        }
    }

    /**
     * Sends one image with either the AI or the regular OTA command set and blocks the calling
     * coroutine thread while it does so. It returns false when the erase fails, or when the CRC
     * does not match for a non-AI image; otherwise it flashes and returns true.
     */
    private fun otaSendFile(firmwareFile: FirmwareFile, otaListener: OTA.FileTransferProgressListener): Boolean {
        val labelOfFile = firmwareFile.type.name+" "

        val timeNow = System.currentTimeMillis()

        log("${labelOfFile}updating:" +firmwareFile.type.name)
        val isAI = firmwareFile.type == Firmware.TYPE.AI

        if (isAI) {
            log("${labelOfFile}erasing primary load region AI")
            val erasedOk = OTA.eraseRegionAI(address, razerBleAdapter)
            if (!erasedOk) {
                log("${labelOfFile}failed to erase AI OTA primary. stopping here", true)
                return false
            }
        }
        else {
            log("${labelOfFile}erasing primary load region")
            val erasedOk = OTA.eraseRegion(address, razerBleAdapter)
            if (!erasedOk) {
                log("${labelOfFile}failed to erase OTA primary. stopping here", true)
                return false
            }
        }


        //LOAD INFORMATION
        val size = firmwareFile.data.size
        if(isAI) {
            OTA.setLoadInformationAI(address, razerBleAdapter, size)
        }
        else {
            OTA.setLoadInformation(address, razerBleAdapter, size)
        }
        // Thread.sleep blocks the IO thread rather than suspending, so the coroutine's thread
        // stays busy for this second.
        Thread.sleep(1000)
        //OTA LOAD DATA
        log("${labelOfFile}sending data to primary", true)
        OTA.otaLoadDataMore(address, razerBleAdapter, firmwareFile.data, otaListener, firmwareFile.type)


        log("${labelOfFile}calculate crc primary")
        // The results of the load-information and data calls above are not checked, so this CRC
        // comparison is the only check on the transferred bytes before flashing.
        val crcMatches = OTA.otaCalculateCrc(address, razerBleAdapter, firmwareFile.data)

        if (!crcMatches) {
            log("${labelOfFile}crc not matching CRC.stopping", true)
            // a CRC mismatch on the AI image does not abort the update
            if(firmwareFile.type != Firmware.TYPE.AI) {
                return false
            }
        }

        // timeNow was taken before the erase, so this figure includes erase time, and the later
        // flash time includes everything up to the end of flashing.
        log("${labelOfFile}upload time for primary:${System.currentTimeMillis()-timeNow}ms", true)

        if(isAI) {
            OTA.flashAI(address, razerBleAdapter)
        }
        else {
            OTA.flash(address, razerBleAdapter)
        }
        log("${labelOfFile}file flash time:${System.currentTimeMillis()-timeNow}ms", true)
        return true
    }
}
