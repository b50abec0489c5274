/*
 * Resolves a process-wide device UUID once and caches it in a static field. The first constructor
 * call tries the preferences, then the external-storage copy, then generates a new id; every later
 * instance reuses the cached value. Each construction also rewrites the external copy when it
 * differs, so the SD file catches up once storage becomes writable. getUuid only reads the cached
 * value.
 */
package com.alvara.jiahemachine.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.UUID;

/**
 * Device identity. The UUID is generated once with UUID.randomUUID and then kept in the
 * SharedPreferences file dev_id.xml (the one DeviceDataFactory uses) and mirrored to
 * JiaHeMachine/.dev_id.txt on external storage, so a reinstall, which clears the preferences,
 * recovers the same id from the SD copy. The preferences value wins when both exist.
 */
public class DeviceUuidFactory {

    private static final String TAG = "DeviceUuidFactory";

    protected static final String PREFS_FILE = "dev_id.xml";
    protected static final String PREFS_DEVICE_ID = "dev_id";
    protected static final String DEVICE_ID_FILE_NAME = ".dev_id.txt";

    /**
     * volatile so the unsynchronized first null check in the constructor sees a fully published
     * value; shared by all instances.
     */
    protected static volatile UUID uuid;

    public static DeviceUuidFactory build(Context context) {
        return new DeviceUuidFactory(context);
    }

    public DeviceUuidFactory(Context context) {
        if (uuid == null) {
            // Double-checked locking: only the first caller reads from disk, and concurrent first
            // calls cannot pick different UUIDs.
            synchronized (DeviceUuidFactory.class) {
                if (uuid == null) {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    // A missing or malformed stored value parses to null and counts as absent
                    // rather than failing.
                    UUID stored = parse(prefs.getString(PREFS_DEVICE_ID, null));
                    if (stored == null) {
                        stored = parse(recoverDeviceUuidFromSD());
                        if (stored == null) {
                            stored = UUID.randomUUID();
                        }
                        // Written back whether it came from the SD copy or was newly generated, so
                        // the next start finds it in the preferences; commit writes synchronously,
                        // before the constructor returns.
                        prefs.edit().putString(PREFS_DEVICE_ID, stored.toString()).commit();
                    }
                    uuid = stored;
                }
            }
        }
        // Storage may not have been writable on an earlier run (permission not yet granted), so
        // the SD copy is refreshed whenever it is missing or differs.
        if (!uuid.equals(parse(recoverDeviceUuidFromSD()))) {
            // Rewritten only when the file's content parses to a different UUID or to none, so a
            // correct copy is left as it is on every start.
            saveDeviceUuidToSD(uuid.toString());
        }
    }

    /**
     * The same value on every call and across restarts.
     */
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Trims whitespace so a trailing newline in the SD file still parses; any text that is not a
     * UUID gives null.
     */
    private static UUID parse(String value) {
        if (value == null) {
            return null;
        }
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Reads the whole file as UTF-8 text; it returns null when the file is missing or any step
     * throws, including AppFileUtil.getAppFile, so the caller falls back to the next source.
     */
    private static String recoverDeviceUuidFromSD() {
        Reader reader = null;
        try {
            File file = new File(AppFileUtil.getAppFile(), DEVICE_ID_FILE_NAME);
            if (!file.isFile()) {
                return null;
            }
            reader = new InputStreamReader(new FileInputStream(file), "utf-8");
            StringBuilder sb = new StringBuilder();
            char[] chars = new char[100];
            int len;
            while ((len = reader.read(chars)) > 0) {
                sb.append(chars, 0, len);
            }
            return sb.toString();
        } catch (Exception e) {
            Log.w(TAG, "cannot read " + DEVICE_ID_FILE_NAME + ": " + e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Overwrites the whole file; failures are only logged, which leaves the preferences as the
     * sole record.
     */
    private static void saveDeviceUuidToSD(String value) {
        OutputStreamWriter writer = null;
        try {
            File file = new File(AppFileUtil.getAppFile(), DEVICE_ID_FILE_NAME);
            writer = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
            writer.write(value);
            writer.flush();
        } catch (Exception e) {
            Log.w(TAG, "cannot write " + DEVICE_ID_FILE_NAME + ": " + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
