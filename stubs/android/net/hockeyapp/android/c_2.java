// Stand-in for the HockeyApp crash-manager listener (names as the caller spells them): supplies the
// texts that b_2 puts into a crash report.
package net.hockeyapp.android;

public abstract class c_2 {
    /** The description added to a crash report. */
    public abstract String b();

    /** The user's text (here account, role and server) added to a crash report. */
    public abstract String c();

    /** Whether reports go out without asking the user; recorded in the report. */
    public abstract boolean a();
}
