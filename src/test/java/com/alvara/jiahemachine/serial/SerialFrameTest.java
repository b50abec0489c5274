/*
 * Checks the byte-level framing of the two serial devices: requests built by the Send classes,
 * replies parsed by the two receivers, and the card reader's resynchronising frame splitter.
 * Expected door frames are checked with a reference CRC-16/MODBUS in this class, written apart
 * from the CRC16M under test. Expected card frames are built by cardFrame, which reuses
 * DataConversion.calcEcc for the block check.
 */
package com.alvara.jiahemachine.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvara.jiahemachine.serial.command.RecvCommand;
import com.alvara.jiahemachine.serial.command.recv.Recv01Code;
import com.alvara.jiahemachine.serial.command.recv.Recv05OpenDoor;
import com.alvara.jiahemachine.serial.command.recv.RecvDefaultCard;
import com.alvara.jiahemachine.serial.command.recv.RecvReadCard;
import com.alvara.jiahemachine.serial.command.send.Send01Code;
import com.alvara.jiahemachine.serial.command.send.Send05OpenDoor;
import com.alvara.jiahemachine.serial.command.send.Send22ReadSectorCard;
import com.alvara.jiahemachine.serial.command.send.Send27FindCard;
import com.alvara.jiahemachine.serial.command.send.Send3AClosedCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Frame rules of the door board (20 bytes, CRC-16/MODBUS low byte first) and the card reader
 * (STX addr cmd len data BCC ETX, BCC = ~XOR).
 */
@RunWith(RobolectricTestRunner.class)
public class SerialFrameTest {

    /**
     * Truncates each int to its low 8 bits, so values like 0xD8 can be written without casts.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }

    /** Reference CRC-16/MODBUS, written independently of CRC16M: returns the CRC value. */
    private static int modbusCrc(byte[] b, int len) {
        // Uses the standard reflected form: start at 0xFFFF, XOR in each byte, then shift right
        // eight times and XOR 0xA001 whenever the dropped bit was 1.
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** Card frame: 20 00 cmd len data BCC 03. */
    private static byte[] cardFrame(int cmd, byte[] data) {
        // The body covers address 0x00, cmd, length and data; STX and ETX are left out of the
        // block check.
        byte[] body = concat(bytes(0x00, cmd, data.length), data);
        return concat(bytes(0x20), body, new byte[] { DataConversion.calcEcc(body), 0x03 });
    }

    private static void assertCardBcc(byte[] frame) {
        // The body runs from just after STX up to, but not including, the BCC and ETX bytes.
        byte[] body = Arrays.copyOfRange(frame, 1, frame.length - 2);
        assertEquals(DataConversion.calcEcc(body), frame[frame.length - 2]);
        assertEquals(0x03, frame[frame.length - 1]);
    }

    @Test
    public void cardRequests_matchConstantFramesAndBcc() {
        byte[] find = new Send27FindCard().toBytes();
        // The body is 00 27 00, whose XOR is 0x27; inverted, that gives the expected BCC 0xD8.
        assertArrayEquals(bytes(0x20, 0x00, 0x27, 0x00, 0xD8, 0x03), find);
        assertCardBcc(find);

        byte[] close = new Send3AClosedCard().toBytes();
        // The XOR of 00 3A 00 is 0x3A; inverted, that gives 0xC5.
        assertArrayEquals(bytes(0x20, 0x00, 0x3A, 0x00, 0xC5, 0x03), close);
        assertCardBcc(close);

        // 00 22 08 | 00 FFFFFFFFFFFF 0C: XOR = 0x26, BCC = 0xD9
        byte[] read = new Send22ReadSectorCard(12).toBytes();
        assertArrayEquals(bytes(0x20, 0x00, 0x22, 0x08, 0x00,
                0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x0C, 0xD9, 0x03), read);
        assertCardBcc(read);
    }

    @Test
    public void crc16m_isModbusWithLowByteFirstOnTheWire() {
        // "123456789" is the usual check input; for CRC-16/MODBUS it yields 0x4B37.
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x4B37, modbusCrc(check, check.length));
        // The checks below require getValue() to be 0x374B, the MODBUS value with its two bytes
        // swapped.
        CRC16M crc = new CRC16M();
        crc.update(check, check.length);
        // SendBase sends getValue() >> 8 first: wire order 37 4B
        assertEquals(0x37, (crc.getValue() >> 8) & 0xFF);
        assertEquals(0x4B, crc.getValue() & 0xFF);
    }

    @Test
    public void doorRequests_are20BytesWithStationCmdDataCrc() {
        // The one-argument-less constructor forms use station 1, as the expected table shows for
        // open2 and code.
        byte[] open = new Send05OpenDoor(3, 12, 0).toBytes();
        byte[] open2 = new Send05OpenDoor(1, 0).toBytes();
        byte[] code = new Send01Code().toBytes();
        byte[] code4 = new Send01Code(4).toBytes();

        byte[][] frames = { open, open2, code, code4 };
        // Each row gives station, command and the first data byte for the frame at the same index.
        int[][] stationCmdFirstData = { { 3, 0x05, 12 }, { 1, 0x05, 0 }, { 1, 0x01, 0 }, { 4, 0x01, 0 } };
        for (int i = 0; i < frames.length; i++) {
            byte[] f = frames[i];
            assertEquals(20, f.length);
            assertEquals(stationCmdFirstData[i][0], f[0] & 0xFF);
            assertEquals(stationCmdFirstData[i][1], f[1] & 0xFF);
            assertEquals(stationCmdFirstData[i][2], f[2] & 0xFF);
            // Bytes 3 to 17 are zero in all four frames, so only the first data byte varies.
            for (int k = 3; k < 18; k++) {
                assertEquals("data byte " + k, 0, f[k]);
            }
            // The CRC covers bytes 0 to 17 and is sent low byte first at 18, then high byte at 19.
            int crc = modbusCrc(f, 18);
            assertEquals("CRC low byte first", crc & 0xFF, f[18] & 0xFF);
            assertEquals(crc >>> 8, f[19] & 0xFF);
        }
    }

    @Test
    public void doorReceiver_parses20ByteReplies() {
        DoorDataReceiver receiver = new DoorDataReceiver();
        byte[] data = new byte[16];
        data[0] = Recv05OpenDoor.RESULT_OTHER_RUNNING;
        // A reply is laid out as station, command, 16 data bytes and two trailing bytes, 20 in
        // all; here the trailing bytes are zeros.
        byte[] reply = concat(bytes(0x02, 0x05), data, bytes(0x00, 0x00));
        RecvCommand r = receiver.adaptReceive(reply);
        assertTrue(r instanceof Recv05OpenDoor);
        assertEquals(0x05, r.getCmd());
        assertEquals(Recv05OpenDoor.RESULT_OTHER_RUNNING, ((Recv05OpenDoor) r).getResult());
        // The parsed command keeps the whole reply frame unchanged.
        assertArrayEquals(reply, r.getAllPack());

        assertTrue(receiver.adaptReceive(concat(bytes(0x01, 0x01), new byte[18])) instanceof Recv01Code);
        // A 3-byte reply is too short to be a frame, so adaptReceive returns null.
        assertNull(receiver.adaptReceive(bytes(0x01, 0x05, 0x00)));
    }

    @Test
    public void cardReceiver_parsesCardNumberSectorAndRejectsMalformed() {
        CardDataReceiver receiver = new CardDataReceiver();

        RecvCommand card = receiver.adaptReceive(
                cardFrame(0x00, bytes(0x00, 0x04, 0x08, 0x00, 0xDE, 0xAD, 0xBE, 0xEF)));
        assertEquals(0x00, card.getCmd());
        // The card number is the lowercase hex of the last four data bytes.
        assertEquals("deadbeef", ((RecvDefaultCard) card).getCardNum());

        byte[] sector = new byte[16];
        for (int i = 0; i < sector.length; i++) {
            sector[i] = (byte) (0xA0 + i);
        }
        // A status byte of 0 followed by 16 sector bytes counts as success, and the sector comes
        // back as 32 lowercase hex characters.
        RecvReadCard ok = (RecvReadCard) receiver.adaptReceive(cardFrame(0x22, concat(bytes(0x00), sector)));
        assertTrue(ok.isSuccess());
        assertEquals("a0a1a2a3a4a5a6a7a8a9aaabacadaeaf", ok.getSectorData());
        // A non-zero status with no sector bytes yields an empty sector string.
        RecvReadCard failed = (RecvReadCard) receiver.adaptReceive(cardFrame(0x22, bytes(0x01)));
        assertEquals("", failed.getSectorData());

        // length byte says 8 but only 2 data bytes follow; unknown command
        assertNull(receiver.adaptReceive(bytes(0x20, 0x00, 0x00, 0x08, 0x01, 0x02)));
        // A well-formed frame whose command is unknown is also rejected with null.
        assertNull(receiver.adaptReceive(cardFrame(0x55, bytes(0x00))));
    }

    @Test
    public void cardStickHelper_cutsFramesOutOfJunk() {
        byte[] first = cardFrame(0x00, bytes(0x00, 0x04, 0x08, 0x00, 0x12, 0x34, 0x56, 0x78));
        byte[] second = new Send3AClosedCard().toBytes();
        // junk holds a false STX whose length byte swallows the start of the real frame
        byte[] junk = bytes(0x11, 0x20, 0x09, 0x09, 0x02, 0xAA);
        // Read as a frame, the false start takes AA and 20 as its two data bytes, then 00 and 00
        // as BCC and ETX; that is no 0x03 end, so the helper must drop it and resync on the real
        // STX.
        ByteArrayInputStream in = new ByteArrayInputStream(concat(junk, first, second, bytes(0x20, 0x00)));

        CardReaderStickPackageHelper helper = new CardReaderStickPackageHelper();
        byte[] got = helper.execute(in);
        // Each execute call returns one whole frame, with nothing of the junk before it.
        assertArrayEquals(first, got);
        assertEquals("12345678", ((RecvDefaultCard) new CardDataReceiver().adaptReceive(got)).getCardNum());
        // The second frame follows straight after the first, so the next call returns it as is.
        assertArrayEquals(second, helper.execute(in));
        assertNull(helper.execute(in)); // truncated tail, then end of stream
    }
}
