// Stand-in for the HockeyApp crash-manager listener: supplies the texts that CrashManager puts into a
// crash report.
package net.hockeyapp.android;

public abstract class CrashManagerListener {
    /** The description added to a crash report. */
    public abstract String getDescription();

    /** The user's text (here account, role and server) added to a crash report. */
    public abstract String getUserID();

    /** Whether reports go out without asking the user; recorded in the report. */
    public abstract boolean shouldAutoUploadCrashes();
}
