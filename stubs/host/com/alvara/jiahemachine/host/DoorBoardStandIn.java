// Stand-in for the cabinet's door driver boards (a device), on the door serial line behind a
// pseudo-terminal. It speaks the board side of the 20-byte protocol: [board address][cmd][16 data]
// [CRC-16/MODBUS in the order the app's CRC16M sends it], and records each door it is told to open.
package com.alvara.jiahemachine.host;

import com.alvara.jiahemachine.serial.CRC16M;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The boards on one line, each answering only to its own address: 0x01 (code/pulse) and 0x04
 * (check door, result 0) get a reply of the same command, 0x05 opens door data[0] (result 0,
 * recorded), 0xFF gives the board the new address data[0] (recorded; the reply comes from the new
 * address). Frames with a bad CRC are skipped byte by byte until the line is in step again. A
 * silent line answers nothing and records nothing (a board unplugged or unpowered).
 */
public class DoorBoardStandIn extends PtyLine {
    private static final int FRAME = 20;

    /** One door the boards were told to open: board address and door index on that board. */
    public static final class Opened {
        public final int board;
        public final int door;

        public Opened(int board, int door) {
            this.board = board;
            this.door = door;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Opened && ((Opened) o).board == board && ((Opened) o).door == door;
        }

        @Override
        public int hashCode() {
            return board * 256 + door;
        }

        @Override
        public String toString() {
            return "board " + board + " door " + door;
        }
    }

    private final Set<Integer> boards = new TreeSet<>();
    private final List<Opened> opened = new ArrayList<>();
    private final List<Integer> newAddresses = new ArrayList<>();
    private volatile boolean silent;

    /** @param boards the addresses of the boards on the line */
    public DoorBoardStandIn(File link, int... boards) {
        super(link);
        setBoards(boards);
    }

    public synchronized void setBoards(int... addresses) {
        boards.clear();
        for (int a : addresses) {
            boards.add(a);
        }
    }

    public synchronized Set<Integer> boards() {
        return new TreeSet<>(boards);
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The doors opened so far, in order. */
    public synchronized List<Opened> opened() {
        return new ArrayList<>(opened);
    }

    /** The addresses boards were given with 0xFF, in order. */
    public synchronized List<Integer> newAddresses() {
        return new ArrayList<>(newAddresses);
    }

    @Override
    protected void serve(InputStream in) throws IOException {
        byte[] f = new byte[FRAME];
        int n = 0;
        while (true) {
            while (n < FRAME) {
                f[n++] = (byte) readByte(in);
            }
            if (crcOk(f)) {
                answer(f);
                n = 0;
            } else {
                System.arraycopy(f, 1, f, 0, FRAME - 1);
                n = FRAME - 1;
            }
        }
    }

    private void answer(byte[] f) throws IOException {
        int station = f[0] & 0xFF;
        int cmd = f[1] & 0xFF;
        byte[] data = Arrays.copyOfRange(f, 2, 2 + 16);
        byte[] reply = new byte[16];
        int from = station;
        synchronized (this) {
            if (silent || !boards.contains(station)) {
                return;
            }
            switch (cmd) {
                case 0x01:
                case 0x04:
                    break;
                case 0x05:
                    opened.add(new Opened(station, data[0] & 0xFF));
                    break;
                case 0xFF:
                    from = data[0] & 0xFF;
                    boards.remove(station);
                    boards.add(from);
                    newAddresses.add(from);
                    reply[0] = (byte) from;
                    break;
                default:
                    return;
            }
        }
        write(frame(from, cmd, reply));
    }

    private static boolean crcOk(byte[] f) {
        int v = crc(f);
        return (f[FRAME - 2] & 0xFF) == (v >> 8 & 0xFF) && (f[FRAME - 1] & 0xFF) == (v & 0xFF);
    }

    private static int crc(byte[] f) {
        CRC16M crc = new CRC16M();
        crc.update(f, FRAME - 2);
        return crc.getValue();
    }

    private static byte[] frame(int station, int cmd, byte[] data) {
        byte[] f = new byte[FRAME];
        f[0] = (byte) station;
        f[1] = (byte) cmd;
        System.arraycopy(data, 0, f, 2, 16);
        int v = crc(f);
        f[FRAME - 2] = (byte) (v >> 8);
        f[FRAME - 1] = (byte) v;
        return f;
    }
}
