/*
 * Supplies the change-address command with the new address in the first data byte.
 */
package com.alvara.jiahemachine.serial.command.send;

import com.alvara.jiahemachine.serial.Protocol;

/**
 * @Description: 修改驱动板地址，data[0] = 新地址，其余 0，整帧 20 字节。
 * 界面不知道板子的当前地址，站号保持默认 1。
 */
public class SendFFChangeAddressDoor extends SendBase {

	private final byte[] mData = new byte[Protocol.DATA_LEN];

	public SendFFChangeAddressDoor(byte newAddress) {
		super(Protocol.CMD_CHANGE_ADDRESS);
		// The byte is stored unchanged, so the full range 0x00 to 0xFF can be sent.
		mData[0] = newAddress;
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
