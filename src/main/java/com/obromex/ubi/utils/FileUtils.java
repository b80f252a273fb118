package com.obromex.ubi.utils;

import com.obromex.dd.UBIApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's folders: the log folder (zipped and uploaded by the log upload) and the export folder
 * under the files dir, which the FileProvider (authority com.obromex.ubi.utils) serves.
 */
public class FileUtils {

    /** The log folder's path, created when missing. */
    public static String getLogDirectory() {
        File dir = new File(UBIApplication.getAppContext().getFilesDir(), "logs");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Writes content to the named file in the export folder, replacing an older one. */
    public static File writeFile(String name, String content) throws IOException {
        File dir = new File(UBIApplication.getAppContext().getFilesDir(), "exports");
        dir.mkdirs();
        File file = new File(dir, name);
        try (Writer writer = new FileWriter(file)) {
            writer.write(content);
        }
        return file;
    }

    /** Appends one time-stamped line to a file in the log folder; a failed write is only logged. */
    static void appendLog(String fileName, String line) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer writer = new FileWriter(new File(getLogDirectory(), fileName), true)) {
            writer.write(stamp + " " + line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
