/*
 * Saves and loads the fingerprint library as one binary file. loadFile reads the header and then
 * each entry, keeping only 512-byte templates up to the search buffer's capacity; saveFile writes
 * every given entry under the same header. Both use the MAGIC and VERSION constants, so a file
 * whose header differs in either value loads as an empty list.
 */
package com.alvara.jiahemachine.common;

import android.util.Log;

import com.alvara.jiahemachine.bean.FingerDBInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Local fingerprint library: the staff ids and their 512-byte templates, kept in the binary file
 * JiaHeMachine/finger_db.dat on external storage.
 *
 * Format (big-endian, java.io.DataOutputStream): int magic "FPDB", int version 1, int count, then
 * per entry int id, int length, length bytes of template.
 */
public class FingerprintFileUtil {

    private static final String TAG = "FingerprintFileUtil";

    private static final String FILE_NAME = "finger_db.dat";
    private static final int MAGIC = 0x46504442; // "FPDB"
    private static final int VERSION = 1;

    /** FingerprintUtil copies exactly this many bytes per entry into its search buffer. */
    private static final int TEMPLATE_SIZE = 512;
    /** Capacity of FingerprintUtil's 1 536 000-byte search buffer. */
    private static final int MAX_ENTRIES = 1536000 / TEMPLATE_SIZE;

    /**
     * Reads the saved library. Never returns null: a missing, unreadable or damaged file (for
     * example before the storage permission is granted) gives an empty list. Entries whose
     * template is not 512 bytes (a staff member without a fingerprint) are left out, as are
     * entries beyond the 3000 the search buffer holds, because FingerprintUtil copies 512 bytes
     * of every entry.
     */
    public static List<FingerDBInfo> loadFile() {
        List<FingerDBInfo> list = new ArrayList<>();
        DataInputStream in = null;
        try {
            File file = new File(AppFileUtil.getAppFile(), FILE_NAME);
            if (!file.isFile()) {
                return list;
            }
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            // The magic is checked first, and || short-circuits, so the version is read only when
            // the magic matches.
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                Log.e(TAG, "unknown file format: " + file.getAbsolutePath());
                return list;
            }
            int count = in.readInt();
            // A negative count gives an empty list; a count larger than the entries present ends
            // in EOFException, which the catch also turns into an empty list.
            if (count < 0) {
                return list;
            }
            // Entries are collected separately and copied to the result only after the whole file
            // has parsed, so a failure halfway never returns part of the library.
            List<FingerDBInfo> read = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int id = in.readInt();
                int length = in.readInt();
                // The length is checked before allocating, so a corrupt value cannot request a
                // huge array; anything over 1 MiB aborts the load.
                if (length < 0 || length > 1024 * 1024) {
                    throw new java.io.IOException("bad template length " + length);
                }
                byte[] data = new byte[length];
                // The bytes are read even for entries that will be skipped, so the stream stays
                // positioned at the next entry's id.
                in.readFully(data);
                if (length != TEMPLATE_SIZE) {
                    continue;
                }
                // Example: with 3000 valid entries already kept, a 3001st valid entry is read and
                // dropped, as is every later one, so the first 3000 in the file are kept.
                if (read.size() >= MAX_ENTRIES) {
                    continue;
                }
                FingerDBInfo info = new FingerDBInfo();
                info.setId(id);
                info.setData(data);
                read.add(info);
            }
            list.addAll(read);
        } catch (Throwable e) {
            Log.e(TAG, "cannot load fingerprint library: " + e);
            list.clear();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        return list;
    }

    /**
     * Replaces the saved library with the given list. The file is written to a temporary file
     * first and then renamed, so a failed write leaves the previous library in place. Failures
     * are only logged.
     */
    public static void saveFile(List<FingerDBInfo> list) {
        File dir;
        try {
            // If getAppFile fails there is no directory to write into, and nothing on disk
            // changes.
            dir = AppFileUtil.getAppFile();
        } catch (Throwable e) {
            Log.e(TAG, "no storage for fingerprint library: " + e);
            return;
        }
        File file = new File(dir, FILE_NAME);
        File temp = new File(dir, FILE_NAME + ".tmp");
        DataOutputStream out = null;
        boolean written = false;
        try {
            FileOutputStream fileOut = new FileOutputStream(temp);
            out = new DataOutputStream(new BufferedOutputStream(fileOut));
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            // A null list is saved as an empty library with count 0.
            int count = list == null ? 0 : list.size();
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                FingerDBInfo info = list.get(i);
                // A null entry is written as id 0, and a null template as length 0; loadFile later
                // skips both because 0 is not 512.
                byte[] data = info == null ? null : info.getData();
                out.writeInt(info == null ? 0 : info.getId());
                if (data == null) {
                    out.writeInt(0);
                } else {
                    // Templates of any length are written as given; the 512-byte rule applies only
                    // when loading.
                    out.writeInt(data.length);
                    out.write(data);
                }
            }
            out.flush();
            // On disk before the rename, so a power cut cannot leave an empty library behind.
            fileOut.getFD().sync();
            written = true;
        } catch (Exception e) {
            Log.e(TAG, "cannot save fingerprint library: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // A close failure counts as a failed write, so a possibly incomplete temp file
                    // is never renamed over the library.
                    written = false;
                }
            }
        }
        if (!written) {
            temp.delete();
            return;
        }
        if (!temp.renameTo(file)) {
            // Some file systems do not replace an existing target on rename.
            file.delete();
            // After file.delete() the old library is gone; if this second rename also fails, no
            // library file remains and loadFile returns an empty list.
            if (!temp.renameTo(file)) {
                Log.e(TAG, "cannot replace " + file.getAbsolutePath());
                temp.delete();
            }
        }
    }
}
