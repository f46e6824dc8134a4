/*
 * Extracts the entries of a ZIP file into a destination directory, creating directories as needed,
 * and returns the names of the entries handled. Any entry whose canonical path falls outside the
 * destination is skipped. An exception stops extraction and is logged, and the names gathered up
 * to that point are still returned.
 */
package com.zenlalio.cocoprin.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzipper  {

    private static String logTag = Unzipper.class.getSimpleName();

    public static List<String> unzip(File src, File dest) {
        List<String> extracted = new ArrayList<>();
        try {
            long start = System.currentTimeMillis();
            int size;
            byte[] buffer = new byte[256];

            ZipInputStream zis = new ZipInputStream(new FileInputStream(src));
            String destPath = dest.getAbsolutePath() + "/";
            // The trailing separator makes the prefix check reject sibling paths such as dest2,
            // and canonical form resolves any .. segments before the comparison.
            String destCanonical = dest.getCanonicalPath() + File.separator;

            for(ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
                // skip entries that would land outside the destination directory
                if(!new File(destPath, ze.getName()).getCanonicalPath().startsWith(destCanonical)) {
                    continue;
                }
                if(ze.isDirectory()) {
                    File newDir = new File(destPath, ze.getName());
                    if(!newDir.exists()) {
                        newDir.mkdirs();
                    }
                    Log.v(logTag, "[DIR] " + ze.getName());
                } else {
                    // Parent directories are created here because a file entry may arrive without
                    // a preceding directory entry.
                    new File(destPath, ze.getName()).getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(destPath + ze.getName());
                    // Starting size at 0 makes the first write a no-op. Each read then takes up to
                    // 256 bytes of the current entry and returns -1 at the entry's end.
                    size = 0;
                    while(size!=-1) {
                        fos.write(buffer, 0, size);
                        size = zis.read(buffer);
                    }
                    fos.close();
                    Log.v(logTag, "[FILE] " + ze.getName());
                }
                extracted.add(ze.getName());
            }
            zis.close();
            long time = System.currentTimeMillis() - start;
            // Integer division truncates, so 1500 ms is logged as 1 second.
            Log.i(logTag, "COMPLETED in " + time / 1000 + " seconds.");
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(logTag,	"FAILED");
        }
        return extracted;
    }
}
