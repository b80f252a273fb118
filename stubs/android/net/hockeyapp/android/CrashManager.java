// Stand-in for the HockeyApp crash manager (the served SDK rejects the placeholder app id and its
// service is gone): on an uncaught exception it writes a report with the listener's texts to
// files/crash-reports/ in the app's files dir.
package net.hockeyapp.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public final class CrashManager {
    private static Context context;
    private static String appId;
    private static CrashManagerListener listener;
    private static boolean installed;

    /**
     * Keeps the app, its id and the listener (a later call replaces them) and, on the first call,
     * installs the crash handler, which chains to the handler installed before it.
     */
    public static synchronized void register(Context context, String appId, CrashManagerListener listener) {
        CrashManager.context = context.getApplicationContext();
        CrashManager.appId = appId;
        CrashManager.listener = listener;
        if (!installed) {
            installed = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                try {
                    saveReport(thread, e);
                } catch (IOException | RuntimeException reportFailed) {
                    // A report that cannot be written must not hide the crash itself.
                    reportFailed.printStackTrace();
                } finally {
                    if (previous != null) {
                        previous.uncaughtException(thread, e);
                    }
                }
            });
        }
    }

    /** The listener given to the last register(...) call, or null before any. */
    public static synchronized CrashManagerListener getListener() {
        return listener;
    }

    /** Writes files/crash-reports/crash-TIME-N.txt: app id, thread, date, auto-send, description, user, stack trace. */
    public static synchronized File saveReport(Thread thread, Throwable e) throws IOException {
        File dir = new File(context.getFilesDir(), "crash-reports");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = File.createTempFile("crash-" + System.currentTimeMillis() + "-", ".txt", dir);
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write("App: " + appId + "\nThread: " + thread.getName() + "\nDate: " + new Date()
                    + "\nAuto-send: " + listener.shouldAutoUploadCrashes() + "\n\nDescription:\n" + listener.getDescription()
                    + "\n\nUser:\n" + listener.getUserID() + "\n\n" + trace);
        }
        return file;
    }
}
