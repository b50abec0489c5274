/*
 * Card reply that copies the four bytes at data offsets 4 to 7 into a card number, exposed as a
 * hex string.
 */
package com.alvara.jiahemachine.serial.command.recv;

import com.alvara.jiahemachine.serial.DataConversion;

public class RecvDefaultCard extends RecvBase {
    private final int data_index = 4;
    private final int data_len = 4;
    private final byte[] cardNumber = new byte[data_len];

    public RecvDefaultCard(byte[] buff, int cmd, byte[] data) {
        super(buff, cmd, data);

        //至少要有data_index + data_len个字节，不然数据出错
        if (data.length < data_index + data_len) {
            // Shorter data leaves cardNumber all zeros instead of throwing, so getCardNum still
            // returns a value.
            return;
        }

        for (int index = data_index; index < data_index + data_len; index++) {
            cardNumber[index - data_index] = data[index];
        }
    }

    public String getCardNum() {
        return DataConversion.encodeHexString(cardNumber);
    }

    @Override
    public String toString() {
        return "RecvDefaultCard {" +
                "card_number=" + DataConversion.encodeHexString(cardNumber) +
                '}';
    }
}
