/*
 * Catches exceptions that no thread handled, writes a text report and hands control back to the
 * handler that was installed before. init must run before a crash can be caught: it stores the
 * context and installs the single instance that getInstance returns. On a crash, uncaughtException
 * logs to logcat, builds the report (time, app version, device, thread, stack trace) and saves it
 * as crash-<timestamp>.log. Any failure while saving is swallowed, so the previous handler still
 * runs.
 */
package com.alvara.jiahemachine.common;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default uncaught-exception handler. A crash is written to a log file, first under
 * JiaHeMachine/crash on external storage and, if that cannot be written, under the app's own
 * files dir; then the handler that was installed before (normally the system one, which ends the
 * process) takes over.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final String CRASH_DIR = "crash";

    /**
     * Created lazily by getInstance under the class lock, so two threads cannot create two
     * instances.
     */
    private static CrashHandler mInstance;

    /**
     * Holds the application context when there is one, so the static singleton does not keep an
     * Activity alive; null until init.
     */
    private Context mContext;
    /**
     * The handler in place before init, usually the platform's; null if none was installed.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    /**
     * Installs this handler. Calling it again keeps the first previous handler, so the chain
     * never points back at this one.
     */
    public void init(Context context) {
        // Falls back to the given context when it offers no application context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Log.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
            saveCrashLog(thread, ex);
        } catch (Throwable ignored) {
            // Logging must never hide the original crash.
        }
        // Without a previous handler the process is ended directly; killProcess normally does not
        // return, and System.exit covers the case where it does.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    private void saveCrashLog(Thread thread, Throwable ex) {
        Date now = new Date();
        String content = buildReport(thread, ex, now);
        // The file name includes milliseconds, so two crashes within the same second still get
        // separate files; Locale.US keeps the digits ASCII whatever the device language.
        String fileName = "crash-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(now) + ".log";

        File dir = null;
        // If AppFileUtil.getAppFile throws, dir stays null, writeFile returns false at once and
        // the report goes to the private files dir instead.
        try {
            dir = new File(AppFileUtil.getAppFile(), CRASH_DIR);
        } catch (Throwable ignored) {
        }
        if (writeFile(dir, fileName, content)) {
            return;
        }
        // getFilesDir is the app's private directory and needs no storage permission.
        if (mContext != null) {
            writeFile(new File(mContext.getFilesDir(), CRASH_DIR), fileName, content);
        }
    }

    private String buildReport(Thread thread, Throwable ex, Date time) {
        StringBuilder sb = new StringBuilder();
        sb.append("time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(time)).append('\n');
        // ApkUtil gives 0 and an empty name instead of throwing when the package info cannot be
        // found, so the version line never stops the report.
        if (mContext != null) {
            sb.append("version: ").append(ApkUtil.getVersionName(mContext))
                    .append(" (").append(ApkUtil.getVersionCode(mContext)).append(")\n");
        }
        sb.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("thread: ").append(thread.getName()).append('\n');
        sb.append('\n');
        // printStackTrace into a StringWriter keeps the whole trace, including every "Caused by"
        // section that Throwable.toString would leave out.
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        printWriter.flush();
        sb.append(writer.toString());
        return sb.toString();
    }

    /**
     * Returns true only after the whole report has been written and flushed; it returns false for
     * a null dir, a directory that cannot be created or any write error, so the caller can try the
     * next location.
     */
    private boolean writeFile(File dir, String fileName, String content) {
        if (dir == null) {
            return false;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        OutputStreamWriter out = null;
        try {
            // The explicit UTF-8 encoding keeps the file independent of the device's default
            // charset.
            out = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName)), "utf-8");
            out.write(content);
            out.flush();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "cannot write crash log to " + dir, e);
            return false;
        } finally {
            // Close errors are ignored; by then the content has already been flushed and true
            // returned.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
