/*
 * Collects the frames of one receive pass for handleValidData to iterate. add drops null, so
 * iteration never yields null.
 */
package com.alvara.jiahemachine.serial.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 一次接收解析出的有效数据：每个元素是一整帧。
 */
public class ValidData implements Iterable<byte[]> {

	private final List<byte[]> mFrames = new ArrayList<>();

	public void add(byte[] frame) {
		if (frame != null) {
			mFrames.add(frame);
		}
	}

	public void clear() {
		mFrames.clear();
	}

	public int size() {
		return mFrames.size();
	}

	@Override
	public Iterator<byte[]> iterator() {
		return mFrames.iterator();
	}
}
