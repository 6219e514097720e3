// Stand-in for the APK expansion zip library's ZipResourceFile: not served by any registry. A small
// replacement on java.util.zip: reads entries of the main expansion file and, when added, its patch
// file, whose entries take precedence. The zip files stay open while this object is in use.
package com.android.vending.expansion.zipfile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    // Searched from the last added, so a patch added after the main file wins.
    private final List<ZipFile> mZipFiles = new ArrayList<ZipFile>();

    ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    void addPatchFile(String zipFileName) throws IOException {
        mZipFiles.add(new ZipFile(zipFileName));
    }

    /**
     * The entry's content. A missing entry throws FileNotFoundException, which the callers catch as
     * IOException (a null would reach their read loops).
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (int i = mZipFiles.size() - 1; i >= 0; i--) {
            ZipFile zip = mZipFiles.get(i);
            ZipEntry entry = zip.getEntry(assetPath);
            if (entry != null) {
                return zip.getInputStream(entry);
            }
        }
        throw new FileNotFoundException(assetPath + " is not in the expansion file");
    }
}
