/*
 * Holds one firmware image as its type, version and bytes. unzip writes a zip's files into a
 * folder. getFirmwareFilesOneSide reads the files in the cache subfolder of the given name and
 * parses each file name into type and version, so the zip has to be unzipped into
 * context.getCacheDir()/cacheSubfolder first.
 */
package com.daltanor.commonbluetooth.base.ota;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One image of a firmware zip. The file name gives type and version: TYPE_VERSION.bin, and
 * TYPE_LANGUAGE_VERSION.bin for a language pack, e.g. CT_01.02.00.03.bin, AD_en_01.02.00.03.bin.
 */
public class FirmwareFile {
    private final Firmware.TYPE type;
    private final String version;
    private final byte[] data;

    public FirmwareFile(Firmware.TYPE type, String version, byte[] data) {
        this.type = type;
        this.version = version;
        this.data = data;
    }

    public Firmware.TYPE getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return type.name() + " " + version + " (" + data.length + " bytes)";
    }

    /** Writes the zip's files flat into outDir. */
    public static void unzip(byte[] zip, File outDir) throws IOException {
        outDir.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                // Only the entry's last path segment is kept, so fw/CT_01.bin is written as
                // outDir/CT_01.bin.
                try (OutputStream out = new FileOutputStream(new File(outDir, new File(entry.getName()).getName()))) {
                    // Copies the current entry; read returns -1 at its end.
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            }
        }
    }

    public static FirmwareFile[] getFirmwareFilesOneSide(Context context, String languageCode, String cacheSubfolder)
            throws IOException {
        return getFirmwareFilesOneSide(context, languageCode, cacheSubfolder, false);
    }

    /**
     * The images unzipped into the cache subfolder, in TYPE order: the language pack of
     * languageCode only, the AI image only with includeAi.
     */
    public static FirmwareFile[] getFirmwareFilesOneSide(Context context, String languageCode, String cacheSubfolder,
                                                         boolean includeAi) throws IOException {
        List<FirmwareFile> files = new ArrayList<>();
        // listFiles gives null when the folder is missing, which then counts as an empty folder.
        File[] unzipped = new File(context.getCacheDir(), cacheSubfolder).listFiles();
        for (File file : unzipped == null ? new File[0] : unzipped) {
            String[] parts = file.getName().replaceFirst("\\.[^.]*$", "").split("_");
            Firmware.TYPE type;
            try {
                // A name whose first part is not a TYPE constant, such as readme.txt, is skipped.
                type = Firmware.TYPE.valueOf(parts[0]);
            } catch (IllegalArgumentException e) {
                continue;
            }
            // A language pack needs a language part matching the requested code;
            // AD_01.02.00.03.bin has no language part and is skipped.
            if (type == Firmware.TYPE.AD && (parts.length < 3 || !parts[1].equals(languageCode))) continue;
            if (type == Firmware.TYPE.AI && !includeAi) continue;
            files.add(new FirmwareFile(type, parts[parts.length - 1], Files.readAllBytes(file.toPath())));
        }
        // Enum order puts CT first, then AD, then AI; images of the same type keep the order
        // listFiles gave.
        files.sort(Comparator.comparing(FirmwareFile::getType));
        return files.toArray(new FirmwareFile[0]);
    }
}
