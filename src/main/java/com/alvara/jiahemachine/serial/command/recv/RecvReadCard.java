/*
 * Read-sector reply: a leading zero status byte means success, and the remaining bytes become the
 * sector data, returned as hex.
 */
package com.alvara.jiahemachine.serial.command.recv;

import android.util.Log;

import com.alvara.jiahemachine.serial.DataConversion;

public class RecvReadCard extends RecvBase {
    private final int data_index = 4;
    private boolean isSuccess = false;
    private String TAG = "RecvReadCard";
    private byte[] mSectorData;

    public RecvReadCard(byte[] buff, int cmd, byte[] data) {
        super(buff, cmd, data);
        Log.e(TAG, "解析读卡结果:" + DataConversion.encodeHexString(data));
        //首字节为0表示读卡成功，其后为扇区数据
        if (data[0] == 0) {
            isSuccess = true;
            // For 17 data bytes this copies bytes 1 to 16, giving a 16-byte sector; an empty data
            // array already fails on data[0] above.
            mSectorData = new byte[data.length - 1];
            for (int index = 1; index < data.length; index++) {
                mSectorData[index - 1] = data[index];
            }
        } else {
            // On failure mSectorData stays null, so getSectorData returns an empty string and
            // toString leaves out sector_data.
            mSectorData = null;
            isSuccess = false;
        }
    }

    public String getSectorData() {
        if (mSectorData == null) {
            return "";
        }
        return DataConversion.encodeHexString(mSectorData);
    }

    @Override
    public String toString() {
        if (!isSuccess) {
            return "RecvReadCard {" +
                    "is_success=" + (isSuccess ? 1 : 0) +
                    '}';
        }

        return "RecvReadCard {" +
                "is_success=" + (isSuccess ? 1 : 0) +
                ",sector_data=" + DataConversion.encodeHexString(mSectorData) +
                '}';
    }

    public boolean isSuccess() {
        return isSuccess;
    }
}
