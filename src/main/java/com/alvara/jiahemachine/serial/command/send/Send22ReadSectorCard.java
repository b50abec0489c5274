/*
 * Builds a fixed 14-byte card-read frame for one block. Category 1 makes SendBase send these bytes
 * unchanged, with no station, cmd or CRC added.
 */
package com.alvara.jiahemachine.serial.command.send;

import com.alvara.jiahemachine.serial.DataConversion;
import com.alvara.jiahemachine.serial.Protocol;

public class Send22ReadSectorCard extends SendBase {

	private final byte[] mData;

	public Send22ReadSectorCard(int block) {
		super(Protocol.CMD_CARD_READ);
		mData = new byte[14];
		mData[0] = 0x20;
		byte[] data = new byte[] { 0, 0x22, 0x08, 0, -1, -1, -1, -1, -1,
				-1, DataConversion.intToByte(block) };
		for (int i = 0; i < data.length; i++) {
			mData[i + 1] = data[i];
		}
		// The check byte covers only the 11 bytes copied into indexes 1 to 11, not the leading
		// 0x20 or the trailing 0x3.
		byte calcEcc = DataConversion.calcEcc(data);
		mData[12] = DataConversion.hexToByte(DataConversion
				.byteToHex(calcEcc));
		mData[13] = 0x3;
	}

	@Override
	public int getCmdCategory() {
		return 1;
	}

	@Override
	protected byte[] getDataN() {
		return mData;
	}
}
