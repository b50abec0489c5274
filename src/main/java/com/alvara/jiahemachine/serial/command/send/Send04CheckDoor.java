/*
 * Supplies the door status query with the door number in the first data byte and zeros after it.
 */
package com.alvara.jiahemachine.serial.command.send;

import com.alvara.jiahemachine.serial.Protocol;

/**
 * @Description: 查询出货门状态，data[0] = 门序号，其余 0，整帧 20 字节
 */
public class Send04CheckDoor extends SendBase {

	private final byte[] mData = new byte[Protocol.DATA_LEN];

	/**
	 * @param station    驱动板地址
	 * @param matrixCode 板上门序号（从 0 开始）
	 */
	public Send04CheckDoor(int station, int matrixCode) {
		super(Protocol.CMD_CHECK_DOOR);
		setStation(station);
		// The cast keeps the low 8 bits, so a door number above 255 wraps; 256 is sent as 0.
		mData[0] = (byte) matrixCode;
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
