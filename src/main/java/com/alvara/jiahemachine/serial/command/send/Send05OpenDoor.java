/*
 * Supplies the open-door command with the door number and an extra parameter in the first two data
 * bytes, the rest zero.
 */
package com.alvara.jiahemachine.serial.command.send;

import com.alvara.jiahemachine.serial.Protocol;

/**
 * @Description: 开门，data[0] = 门序号，data[1] = 附加参数，其余 0，整帧 20 字节
 */
public class Send05OpenDoor extends SendBase {

	private final byte[] mData = new byte[Protocol.DATA_LEN];

	/**
	 * @param cardAddress 驱动板地址（站号）
	 * @param matrixCode  板上门序号（从 0 开始）
	 * @param x           附加参数，调用方都传 0
	 */
	public Send05OpenDoor(int cardAddress, int matrixCode, int x) {
		super(Protocol.CMD_OPEN_DOOR);
		setStation(cardAddress);
		mData[0] = (byte) matrixCode;
		mData[1] = (byte) x;
	}

	public Send05OpenDoor(int cardAddress, int matrixCode) {
		// The two-argument form sends the extra parameter as 0.
		this(cardAddress, matrixCode, 0);
	}

	@Override
	public int getCmdCategory() {
		return 0;
	}

	@Override
	protected byte[] getDataN() {
		return mData;
	}
}
