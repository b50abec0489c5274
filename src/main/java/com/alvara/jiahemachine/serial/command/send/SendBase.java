/*
 * Base for outgoing serial commands. toBytes either returns the subclass's raw frame (category 1)
 * or wraps its payload as station, cmd, payload and a two-byte CRC16M checksum, high byte first.
 * updateSendTime stamps the elapsed-realtime clock so a reply can be timed against it.
 */
package com.alvara.jiahemachine.serial.command.send;

import android.os.SystemClock;

import com.alvara.jiahemachine.serial.CRC16M;
import com.alvara.jiahemachine.serial.command.SendCommand;

import java.nio.Buffer;
import java.nio.ByteBuffer;

abstract class SendBase implements SendCommand {

	protected int station = 1;
	protected int cmd;
	protected byte[] mBytes;
	private long mSendTime;

	public SendBase(int cmd) {
		this.cmd = cmd;
	}

	@Override
	public byte[] toBytes() {
		if (getCmdCategory() == 1) {
			return getDataN();
		} else {
			// The wrapped frame is built once and cached, so calling setStation after the first
			// toBytes does not change the returned bytes.
			if (mBytes == null) {
				byte[] data = getDataN();
				if (data == null) {
					data = new byte[0];
				}
				// The first two bytes are station address and cmd respectively
				byte[] crcInput = new byte[2 + data.length];

				// The frame is 4 bytes longer than the payload: station, cmd, CRC high, CRC low.
				// For example, a 3-byte payload gives a 7-byte frame.
				byte[] ret = new byte[4 + data.length];
				ByteBuffer byteBuffer = ByteBuffer.wrap(ret);
				((Buffer) byteBuffer).clear();
				ByteBuffer wrapCouple = ByteBuffer.wrap(crcInput);
				((Buffer) wrapCouple).clear();

				byteBuffer.put((byte) getStation());
				wrapCouple.put((byte) getStation());
				byteBuffer.put((byte) cmd);
				wrapCouple.put((byte) cmd);

				byteBuffer.put(data);
				wrapCouple.put(data);

				// The CRC covers station, cmd and payload, which is exactly what crcInput holds.
				CRC16M crc = new CRC16M();
				crc.update(crcInput, crcInput.length);

				int value = crc.getValue();
				byteBuffer.put((byte) ((value & 0xff00) >> 8));
				byteBuffer.put((byte) (value & 0xff));
				mBytes = ret;
			}
			return mBytes;
		}
	}

	protected abstract byte[] getDataN();

	@Override
	public void updateSendTime() {
		// This clock counts from boot and is not affected by wall-clock changes.
		mSendTime = SystemClock.elapsedRealtime();
	}

	@Override
	public int getCmd() {
		return cmd;
	}

	@Override
	public long getSendTime() {
		return mSendTime;
	}

	@Override
	public int getStation() {
		return station;
	}

	@Override
	public void setStation(int station) {
		this.station = station;
	}
}
