/*
 * Uploads logs on the IntentService worker thread: onHandleIntent passes the zip path from
 * EXTRA_FILE_PATH to LogUploadRequest and only logs a failure. zipLogs writes the regular files of
 * one folder into a flat zip.
 */
package com.obromex.dd;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.obromex.dd.networking.requests.LogUploadRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Uploads the log folder zipped into the file given as EXTRA_FILE_PATH (LogUploadRequest zips).
 */
public class UploadLogsIntentService extends IntentService {
    public static final String EXTRA_FILE_PATH = "file_path";

    public UploadLogsIntentService() {
        super("UploadLogsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra gives a null path, which is passed on as is.
        String path = intent.getStringExtra(EXTRA_FILE_PATH);
        try {
            new LogUploadRequest(path).loadDataFromNetwork();
        } catch (Exception e) {
            Log.e("UploadLogs", "Log upload failed", e);
        }
    }

    /** The zip may lie in the folder itself; it is left out of its own contents. */
    public static void zipLogs(File dir, File zip) throws IOException {
        // listFiles returns null when dir is not a readable folder. The output stream is already
        // open by then, so an empty zip is still written.
        File[] files = dir.listFiles();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (files == null) {
                return;
            }
            byte[] buffer = new byte[8192];
            for (File file : files) {
                // Subfolders are skipped, so entries are bare file names. Skipping the zip itself
                // keeps it from reading its own growing output.
                if (!file.isFile() || file.equals(zip)) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    // read returns -1 at end of file and never 0 for this non-empty buffer, so > 0
                    // stops only at the end.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
    }
}
