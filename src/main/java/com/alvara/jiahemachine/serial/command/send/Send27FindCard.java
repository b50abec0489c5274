/*
 * Holds a constant 6-byte find-card frame. Because the category is 1, SendBase.toBytes returns it
 * as-is and adds no station, cmd or CRC.
 */
package com.alvara.jiahemachine.serial.command.send;

import com.alvara.jiahemachine.serial.Protocol;

/**
 * @Description: 读卡
 */

public class Send27FindCard extends SendBase {

	private final byte[] mData = new byte[6];

	public Send27FindCard() {
		super(Protocol.CMD_CARD_FIND);
		mData[0] = 0x20;
		mData[1] = 0x0;
		mData[2] = 0x27;
		mData[3] = 0x0;
		mData[4] = (byte) 0xd8;
		mData[5] = 0x03;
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
