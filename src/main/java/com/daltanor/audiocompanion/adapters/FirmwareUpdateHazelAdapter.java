/*
 * Keeps firmware zips in a cache subfolder, picks the newest one to flash, and tracks a newer
 * version offered by the server. The expected order is: assetsToCache copies the bundled zips in,
 * loadToMemory scans the folder and fills the loaded fields, checkForFirmwareUpdateFromWeb fills
 * the web fields, and download fetches the offered zip and reloads. An empty webVersion means
 * nothing newer is offered, and getReleaseNotes and isBlocking choose between the web and loaded
 * values on that basis. The network methods use OkHttp's synchronous execute, so they block the
 * calling thread.
 */
package com.daltanor.audiocompanion.adapters;

import android.content.Context;
import android.preference.PreferenceManager;

import com.daltanor.audiocompanion.R;
import com.daltanor.audiocompanion.adapters.interfaces.IFirmwareUpdateAdapter;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Firmware source of the hazel: the zips bundled under assets/&lt;firmwarePath&gt; (files ending in
 * extension) and the newer one a firmware server may offer. A zip holds firmware.json
 * ({"version": "NN.NN.NN.NN", "blocking": bool}), release_notes.html (or
 * release_notes_&lt;language&gt;.html) and the Nordic DFU package (manifest.json and its files).
 * The server is the preference "firmware_server" (default R.string.firmware_server_url):
 * &lt;server&gt;/&lt;firmwarePath&gt;/latest answers {"version", "blocking", "releaseNotes", "file"},
 * file being the zip's path on the server. Versions compare as strings, as
 * BluetoothDevice.needFirmwareUpdate does.
 */
public class FirmwareUpdateHazelAdapter implements IFirmwareUpdateAdapter {
    public final String firmwarePath;
    public final String extension;

    /**
     * The empty string sorts below any version, so it stands for "nothing loaded".
     */
    private String loadedVersion = "";
    private boolean loadedBlocking;
    private String loadedNotes = "";
    private String language = "";
    /**
     * Stays null until loadToMemory reads a zip that has firmware.json.
     */
    private File firmwareFile;

    // offered by the server and not downloaded yet
    private String webVersion = "";
    private String webFile = "";
    private String webNotes = "";
    private boolean webBlocking;

    /**
     * A connection attempt gives up after 3 seconds, and a read gives up after 10 seconds without
     * data.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();

    public interface Progress {
        void onProgress(float fraction);
    }

    public FirmwareUpdateHazelAdapter(String firmwarePath, String extension) {
        this.firmwarePath = firmwarePath;
        this.extension = extension;
    }

    private File folder(Context context) {
        // The subfolder is named after firmwarePath, so adapters with different paths keep their
        // zips apart.
        File folder = new File(context.getCacheDir(), firmwarePath);
        folder.mkdirs();
        return folder;
    }

    private String server(Context context) {
        String server = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("firmware_server", context.getString(R.string.firmware_server_url));
        // Trailing slashes are stripped, so "srv//" becomes "srv" and appending "/" plus the path
        // gives exactly one slash.
        return server == null ? "" : server.replaceAll("/+$", "");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    private static String text(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        // A missing entry returns null, which lets callers try another name or skip the zip.
        if (entry == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = zip.getInputStream(entry)) {
            copy(in, out);
        }
        return out.toString("UTF-8");
    }

    @Override
    public void assetsToCache(Context context) throws Exception {
        // list gives bare names. Only files ending in the extension are copied, and
        // FileOutputStream overwrites a cached file that has the same name.
        for (String name : context.getAssets().list(firmwarePath)) {
            if (!name.endsWith("." + extension)) continue;
            try (InputStream in = context.getAssets().open(firmwarePath + "/" + name);
                 OutputStream out = new FileOutputStream(new File(folder(context), name))) {
                copy(in, out);
            }
        }
    }

    /** Loads the newest readable zip of the cache folder, bundled or downloaded. */
    @Override
    public void loadToMemory(Context context, String languageCode) throws Exception {
        language = languageCode;
        String newest = "";
        File[] files = folder(context).listFiles();
        // If listFiles returns null, nothing is scanned and the loaded fields keep their previous
        // values.
        for (File file : files == null ? new File[0] : files) {
            if (!file.getName().endsWith("." + extension)) continue;
            try (ZipFile zip = new ZipFile(file)) {
                String json = text(zip, "firmware.json");
                if (json == null) continue;
                JSONObject info = new JSONObject(json);
                String version = info.getString("version");
                // An equal version is skipped, so the first zip of that version, in listFiles
                // order, is kept.
                if (version.compareTo(newest) <= 0) continue;
                newest = version;
                loadedVersion = version;
                loadedBlocking = info.optBoolean("blocking");
                // For languageCode "de" this tries release_notes_de.html, then release_notes.html,
                // then falls back to "".
                String notes = text(zip, "release_notes_" + languageCode + ".html");
                if (notes == null) notes = text(zip, "release_notes.html");
                loadedNotes = notes == null ? "" : notes;
                firmwareFile = file;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Drops a web offer that the loaded zip already reaches, for example right after it was
        // downloaded.
        if (webVersion.compareTo(loadedVersion) <= 0) webVersion = "";
    }

    @Override
    public void checkForFirmwareUpdateFromWeb(Context context) throws Exception {
        String server = server(context);
        // An empty server setting turns the web check off without an error.
        if (server.isEmpty()) return;
        Request request = new Request.Builder().url(server + "/" + firmwarePath + "/latest").build();
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx answer throws and leaves the web fields untouched.
            if (!response.isSuccessful()) throw new IOException("firmware server answered " + response.code());
            JSONObject info = new JSONObject(response.body().string());
            // getString throws when "file" or "version" is missing. releaseNotes defaults to ""
            // and blocking to false.
            webFile = info.getString("file");
            webNotes = info.optString("releaseNotes");
            webBlocking = info.optBoolean("blocking");
            webVersion = info.getString("version");
            if (webVersion.compareTo(loadedVersion) <= 0) webVersion = "";
        }
    }

    /** Downloads the offered zip to the cache folder, reporting 0..1, then loads it. */
    public void download(Context context, Progress progress) throws Exception {
        String version = webVersion;
        File target = new File(folder(context), version + "." + extension);
        File part = new File(target.getPath() + ".part");
        // webFile is appended straight after the server, so it is expected to begin with "/".
        Request request = new Request.Builder().url(server(context) + webFile).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("firmware server answered " + response.code());
            ResponseBody body = response.body();
            long total = body.contentLength();
            long done = 0;
            byte[] buffer = new byte[4096];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is reported only when the server sends a length; contentLength is
                    // -1 otherwise. For example, 2048 of 8192 bytes reports 0.25.
                    if (total > 0) progress.onProgress((float) done / total);
                }
            }
        }
        // The rename happens after the stream closes, so the scan never sees a half-written zip
        // under the real name.
        part.renameTo(target);
        loadToMemory(context, language);
        // The reload must pick the new zip. If its firmware.json names another version, or it
        // cannot be read, the file is deleted and the download fails.
        if (!loadedVersion.equals(version)) {
            target.delete();
            throw new IOException("downloaded firmware " + version + " is corrupted");
        }
    }

    /** A newer firmware than deviceVersion is offered by the server and not downloaded yet. */
    public boolean downloadPending(String deviceVersion) {
        return !webVersion.isEmpty() && webVersion.compareTo(deviceVersion) > 0;
    }

    public String getReleaseNotes() {
        // While an offer is pending, the notes describe the web version, not the loaded one.
        return webVersion.isEmpty() ? loadedNotes : webNotes;
    }

    public File getFirmwareFile() {
        return firmwareFile;
    }

    @Override
    public String getLoadedVersion(Context context) {
        return loadedVersion;
    }

    @Override
    public boolean isBlocking() {
        // Same switch as getReleaseNotes: a pending offer's blocking flag takes precedence.
        return webVersion.isEmpty() ? loadedBlocking : webBlocking;
    }
}
