/*
 * Holds a constant 6-byte close-card frame. SendBase.toBytes returns it unchanged because category
 * 1 skips framing, and cmd still reaches callers through getCmd.
 */
package com.alvara.jiahemachine.serial.command.send;

import com.alvara.jiahemachine.serial.Protocol;

/**
 * @Description: 关闭读卡
 */

public class Send3AClosedCard extends SendBase {
	private final byte[] mData;

	public Send3AClosedCard() {
		super(Protocol.CMD_CARD_CLOSED);
		mData = new byte[6];
		mData[0] = 0x20;
		mData[1] = 0x0;
		mData[2] = 0x3A;
		mData[3] = 0x0;
		mData[4] = (byte) 0xc5;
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
