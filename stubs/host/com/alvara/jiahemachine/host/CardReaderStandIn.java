// Stand-in for the cabinet's IC-card reader module (a device), on the card serial line behind a
// pseudo-terminal. It speaks the reader side of the frames 0x20 addr cmd len data BCC 0x03
// (BCC = ~XOR of addr..data, the app's DataConversion.calcEcc) and presents cards when asked.
package com.alvara.jiahemachine.host;

import com.alvara.jiahemachine.serial.DataConversion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers 0x27 (find card: the card on the reader, or status 1), 0x3A (antenna off: status 0) and
 * 0x22 (read a block: status 0 and the 16 bytes the presented card holds, or status 1 with no
 * card). {@link #presentCard} sends the unsolicited 0x00 frame a card sets off: data = status 0,
 * ATQA 04 00, SAK 08, the 4-byte card number. Frames with a wrong BCC or ETX are dropped. A silent
 * reader answers nothing and records nothing (unplugged).
 */
public class CardReaderStandIn extends PtyLine {
    private static final int STX = 0x20;
    private static final int ETX = 0x03;

    private final List<Integer> commands = new ArrayList<>();
    private byte[] cardNumber;
    private byte[] cardBlock;
    private volatile boolean silent;

    public CardReaderStandIn(File link) {
        super(link);
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The command of each request the reader answered, in order. */
    public synchronized List<Integer> commands() {
        return new ArrayList<>(commands);
    }

    /** A card held to the reader: its 4-byte number and the 16-byte block it holds. */
    public void presentCard(byte[] number, byte[] block) throws IOException {
        synchronized (this) {
            cardNumber = number.clone();
            cardBlock = block.clone();
        }
        write(frame(0x00, cardData()));
    }

    @Override
    protected void serve(InputStream in) throws IOException {
        while (true) {
            if (readByte(in) != STX) {
                continue;
            }
            int addr = readByte(in);
            int cmd = readByte(in);
            int len = readByte(in);
            byte[] body = new byte[3 + len];
            body[0] = (byte) addr;
            body[1] = (byte) cmd;
            body[2] = (byte) len;
            for (int i = 0; i < len; i++) {
                body[3 + i] = (byte) readByte(in);
            }
            byte bcc = (byte) readByte(in);
            if (readByte(in) == ETX && bcc == DataConversion.calcEcc(body)) {
                answer(cmd);
            }
        }
    }

    private void answer(int cmd) throws IOException {
        byte[] data;
        synchronized (this) {
            if (silent) {
                return;
            }
            switch (cmd) {
                case 0x27:
                    data = cardNumber != null ? cardData() : new byte[] { 1 };
                    break;
                case 0x3A:
                    data = new byte[] { 0 };
                    break;
                case 0x22:
                    if (cardBlock == null) {
                        data = new byte[] { 1 };
                    } else {
                        data = new byte[17];
                        System.arraycopy(cardBlock, 0, data, 1, 16);
                    }
                    break;
                default:
                    return;
            }
            commands.add(cmd);
        }
        write(frame(cmd, data));
    }

    private synchronized byte[] cardData() {
        byte[] d = { 0, 0x04, 0x00, 0x08, 0, 0, 0, 0 };
        System.arraycopy(cardNumber, 0, d, 4, 4);
        return d;
    }

    private static byte[] frame(int cmd, byte[] data) {
        byte[] body = new byte[3 + data.length];
        body[1] = (byte) cmd;
        body[2] = (byte) data.length;
        System.arraycopy(data, 0, body, 3, data.length);
        byte[] f = new byte[body.length + 3];
        f[0] = STX;
        System.arraycopy(body, 0, f, 1, body.length);
        f[f.length - 2] = DataConversion.calcEcc(body);
        f[f.length - 1] = ETX;
        return f;
    }
}
