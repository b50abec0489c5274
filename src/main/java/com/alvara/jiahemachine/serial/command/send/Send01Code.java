/*
 * Supplies the code command and a zero-filled data block to SendBase, which builds the frame from
 * them.
 */
package com.alvara.jiahemachine.serial.command.send;

import com.alvara.jiahemachine.serial.Protocol;

/**
 * @Description: 打码（驱动板应答测试），16 字节数据全 0，整帧 20 字节
 */
public class Send01Code extends SendBase {

	private final byte[] mData = new byte[Protocol.DATA_LEN];

	/** 站号 1 */
	public Send01Code() {
		super(Protocol.CMD_CODE);
	}

	/** @param address 驱动板地址（站号） */
	public Send01Code(int address) {
		this();
		// this() runs first, so the command is set before setStation replaces the default station.
		setStation(address);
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
