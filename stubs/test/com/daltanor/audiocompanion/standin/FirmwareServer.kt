package com.daltanor.audiocompanion.standin

// Stand-in for the firmware server (the real one can't be had): a small HTTP server on 127.0.0.1
// that offers the firmware zip it is given. Its answers are read from that zip (firmware.json and
// release_notes.html, the layout FirmwareUpdateHazelAdapter reads), nothing is fixed here.
//   GET <any>/latest          -> {"version", "blocking", "releaseNotes", "file"}
//   GET <any>/<version>.zip   -> the zip

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.util.zip.ZipInputStream

class FirmwareServer(private val zip: ByteArray) : AutoCloseable {
    private val entries = HashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    var downloads = 0
    /** Serves half the zip, as a broken transfer would. */
    var corrupt = false

    init {
        ZipInputStream(ByteArrayInputStream(zip)).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                if (e.name.endsWith(".json") || e.name.endsWith(".html")) entries[e.name] = String(zin.readBytes())
            }
        }
        val info = Gson().fromJson(entries["firmware.json"], JsonObject::class.java)
        val version = info["version"].asString
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val body = when {
                path.endsWith("/latest") -> Gson().toJson(mapOf(
                    "version" to version,
                    "blocking" to (info["blocking"]?.asBoolean ?: false),
                    "releaseNotes" to entries["release_notes.html"].orEmpty(),
                    "file" to path.removeSuffix("latest") + "$version.zip"
                )).toByteArray()
                path.endsWith("/$version.zip") -> (if (corrupt) zip.copyOf(zip.size / 2) else zip).also { downloads++ }
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        /** The zip [base] with firmware.json's version (and blocking flag) replaced: what a test hands the server. */
        fun withVersion(base: ByteArray, version: String, blocking: Boolean = false): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            java.util.zip.ZipOutputStream(out).use { zout ->
                ZipInputStream(ByteArrayInputStream(base)).use { zin ->
                    while (true) {
                        val e = zin.nextEntry ?: break
                        var data = zin.readBytes()
                        if (e.name == "firmware.json") data = """{"version": "$version", "blocking": $blocking}""".toByteArray()
                        if (e.name == "release_notes.html") data = "<b>$version</b><br/>Fixes for $version".toByteArray()
                        zout.putNextEntry(java.util.zip.ZipEntry(e.name)); zout.write(data); zout.closeEntry()
                    }
                }
            }
            return out.toByteArray()
        }
    }
}
