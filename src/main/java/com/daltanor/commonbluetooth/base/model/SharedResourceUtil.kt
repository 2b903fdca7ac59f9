package com.daltanor.commonbluetooth.base.model

import android.content.Context
import android.os.Environment
import org.json.JSONArray
import java.io.File

/**
 * The device list shared by the maker's apps on the phone: a JSON array in the public Documents
 * folder, each entry {"address": "AA:BB:CC:DD:EE:FF", "type": 15, "model": 52}.
 */
object SharedResourceUtil {

    fun sharedFile(): File = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
        "daltanor/shared_devices.json"
    )

    /**
     * The entries in file order; an absent or unreadable file gives an empty list.
     */
    fun getList(context: Context): MutableList<RazerBluetoothDevice> {
        val list = ArrayList<RazerBluetoothDevice>()
        try {
            val array = JSONArray(sharedFile().readText())
            for (i in 0 until array.length()) {
                val entry = array.getJSONObject(i)
                list.add(
                    RazerBluetoothDevice(
                        entry.getString("address"),
                        entry.getInt("type").toByte(),
                        entry.getInt("model").toByte()
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }
}
