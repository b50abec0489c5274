/*
 * Holds int constants for the interface kinds; the private constructor prevents instances.
 */
package com.fm.bio;

// 指纹模块的USB接口类型
final class InterfaceKind {
	static final int DEFAULT = 0;
	// 大容量存储类 (0x08/0x06/0x50)
	static final int MASS_STORAGE = 1;
	// HID类 (0x03/0x00/0x00)
	static final int HID = 2;

	private InterfaceKind() {
	}
}
