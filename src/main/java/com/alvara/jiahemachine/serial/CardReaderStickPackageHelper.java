/*
 * Splits the card reader's byte stream into whole frames for the serial library, one frame per
 * execute call. Every byte is taken through next, which drains the pushback queue before touching
 * the stream. Bytes returned after a false start are therefore scanned again by the following
 * search. The queue persists between execute calls.
 */
package com.alvara.jiahemachine.serial;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

import tp.xmaihh.serialport.stick.AbsStickPackageHelper;

/**
 * 读卡器切帧：STX(0x20) | addr | cmd | len N | N 字节数据 | BCC | ETX(0x03)，共 6+N 字节。
 * <p>
 * 阻塞读到一整帧才返回；STX 之前的字节丢弃。结尾不是 ETX 时认为 STX 是假的：
 * 把 STX 之后读到的字节放回，从下一个字节重新找 STX。BCC 不在这里校验（接收方也不校验）。
 * 流结束或读错误返回 null。
 */
public class CardReaderStickPackageHelper implements AbsStickPackageHelper {

    private static final int STX = 0x20;
    private static final int ETX = 0x03;
    /** STX addr cmd len */
    private static final int HEAD_LEN = 4;

    /** 重新同步时放回的字节，先于输入流读取 */
    private final ArrayDeque<Integer> mPushBack = new ArrayDeque<>();

    @Override
    public byte[] execute(InputStream inputStream) {
        try {
            while (true) {
                int b = next(inputStream);
                if (b < 0) {
                    return null;
                }
                if (b != STX) {
                    continue;
                }
                byte[] head = new byte[HEAD_LEN];
                head[0] = (byte) STX;
                for (int i = 1; i < HEAD_LEN; i++) {
                    int v = next(inputStream);
                    if (v < 0) {
                        return null;
                    }
                    head[i] = (byte) v;
                }
                // The length byte is read unsigned, so N runs from 0 to 255 and the frame is 4 + N
                // + 2 bytes; for N = 3 the frame is 9 bytes, with ETX expected at index 8.
                int n = head[HEAD_LEN - 1] & 0xFF;
                byte[] frame = new byte[HEAD_LEN + n + 2];
                System.arraycopy(head, 0, frame, 0, HEAD_LEN);
                for (int i = HEAD_LEN; i < frame.length; i++) {
                    int v = next(inputStream);
                    if (v < 0) {
                        return null;
                    }
                    frame[i] = (byte) v;
                }
                if ((frame[frame.length - 1] & 0xFF) == ETX) {
                    return frame;
                }
                // 假的 STX：STX 之后的字节放回，重新同步
                for (int i = frame.length - 1; i >= 1; i--) {
                    mPushBack.addFirst(frame[i] & 0xFF);
                }
            }
        } catch (IOException e) {
            return null;
        }
    }

    private int next(InputStream in) throws IOException {
        Integer b = mPushBack.pollFirst();
        return b != null ? b : in.read();
    }
}
