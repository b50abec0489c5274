/*
 * Wraps a fingerprint module reached through FingerprintDevice behind integer status codes, and
 * adds matching routines implemented in the native fpr_jni library. init must succeed first. It
 * pings the device, takes the image size from the buffer DeviceInfo parses, and checks that size.
 * It then derives a code with GetIHVCode and hands it to both device.updateKey and SetIHVCode
 * before setting the initialized flag. Most device calls map a nonzero result, or a reported state
 * other than 1, to E_ELSE, while Enroll, Verify and Search return the native result unchanged.
 */
package com.fm.bio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.util.List;

public class FPM {
	// 错误码	
	//接口调用成功 
	public static final int SUCCESS = 0;

	//参数无效，如参数为空
    public static final int E_INVAL = -1;

    // 内存溢出
	public static final int E_MEMORY = -2;

	//接口调用失败
	public static final int E_FUN = -3;

	//设备异常（没有打开设备，设备打开失败，底层设备通信失败）
	public static final int E_DEVICE = -4;

	//未初始化
	public static final int E_INIT = -5;
	
	//未知问题
	public static final int E_UNKOWN = -6;
	
	//其他错误
	public static final int E_ELSE = -9;
	
	// 通知插件授权
	public static final byte FPM_PERMISSION = 0x11;
	// 插件消息输入
	public static final byte FPM_IN = 0x12;
	// 插件消息输出
	public static final byte FPM_OUT = 0x13;
	
	//匹配阈值上限
	public static final int MATCH_HIGH_LEVEL = 5;
	//匹配阈值下限
	public static final int MATCH_LOW_LEVEL = 1;
	
	//消息回传
	public static final int FPM_MSG = 0x200D;
	
	private FingerprintDevice device; // 指纹模块设备接口

	// BMP文件头加调色板长度
	public final static int IMAGE_HEADER = 1078;

	// 图片被视为优质图片的最低分
	public final static int IMAGE_SCORE = 55;

	// 特征大小
	public final static int FEATURE_LENTH = 512;

	//图像尺寸长宽
	private int imageWidth = 256;
	/**
	 * With imageWidth these are only defaults. init overwrites both from DeviceInfo as soon as the
	 * buffer is read, even when the size check that follows fails.
	 */
	private int imageHeight = 360;
	
	//初始化标记
	private boolean initialized = false;
	
	public FPM(Context ctx, Handler h) {		 	
	    device = new FingerprintDevice(ctx, h);
	}
	
	static {
		// Runs once when the class is first initialized; the five native methods at the end depend
		// on it, and a missing library makes class loading fail with UnsatisfiedLinkError.
		System.loadLibrary("fpr_jni");
	}
	
	// 获取SDK版本号
	public String getSdkVersion() {
		return "FMBioFpr_Android_V2.0.3_Build[20210107]";
	}
	
   	// 初始化器件
   	public int init() {
   		// Stays E_DEVICE if the ping or buffer read fails, and becomes E_UNKOWN once device info
   		// was parsed but the size check or key exchange fails.
   		int ret = -4;
	    byte[] szVendorCode = new byte[1024];
		if(device.ping() != 0) {
			return -4;
		}else if(device.readBuffer(szVendorCode) == 0) {
			DeviceInfo.parseDeviceInfo(szVendorCode);
			imageWidth = DeviceInfo.getVendorCode();
			imageHeight = DeviceInfo.getProductCode();
			ret = -6;
			// Accepted sizes are nonzero, at most 256 by 360, and multiples of 4 in both
			// directions: 200 by 300 passes, but a width of 250 fails since 250 % 4 is 2.
			if(imageWidth != 0 && imageWidth <= 256 && imageWidth%4 == 0 &&
					imageHeight != 0 && imageHeight <= 360 && imageHeight%4 == 0) {
				byte[] key = new byte[32];
				byte[] ihvCode = new byte[32/2];					
				if(device.getDeviceKey(key) == 0) {
					// 返回值不检查
					GetIHVCode(key, ihvCode);
					// The same 16-byte code must be accepted by the device and by the native side;
					// only then does init report success.
					if(device.updateKey(ihvCode) == 0 && SetIHVCode(ihvCode) == 0) {
						initialized = true;
						return 0;
					}
				}
			}
		}
		// Every failure after a successful ping reaches this call before returning ret, and deInit
		// makes the same call.
		device.init();
		
	    return ret;
   	}
	
	// 下载模板
   	public int downloadTemplate(byte[] pTemplate) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		if(device.writeData(pTemplate) != 0) {
			return E_ELSE;
		}else {
			return 0;
		}
    }
	
	// 关闭设备
	public int deInit() {
		// device.init runs only while initialized is set, so a second deInit does nothing; it
		// returns 0 either way.
		if(initialized) {
			device.init();
			initialized = false;
		}
		return 0;
	}
	
	// 清空指纹库
	public int empty() {
		if(!initialized) {
			return E_DEVICE;
		}
				
		if(device.emptyLibrary() != 0) {
			return E_ELSE;
		}else {
			return 0;
		}
	}

	// 设备加密
	public int encrypt(byte[] pData) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		if(pData == null) {
			return E_INVAL;
		}else if(pData.length < 16) {
			return E_INVAL;
		}else if(device.authenticate(pData) != 0) {
			return E_ELSE;
		}else {
			return 0;
		}
	}
	
	// 检测手指
	public int detectFinger(int[] state) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		if(state == null || state.length <= 0) {
			return E_INVAL;
		}else if(device.captureImage(state) != 0) {
			return E_ELSE;
		}else {
			return 0;
		}
	}
	
	// 采集图片特征
	public int featureExtract(byte[] pTemplate) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		int[] fingerprintState = new int[1];
		// A zero return alone is not success: the device must also report state 1, and only then
		// is the template read back from buffer 1.
		if(device.extractFeature(1, fingerprintState) != 0
				|| fingerprintState[0] != 1) {
			return E_ELSE;
		}else if(device.readData(pTemplate, (byte)1) != 0) {
			return E_ELSE;
		}else {
			return 0;
		}
	}
	
	// 采集图片特征, 指定缓冲区
	public int featureExtract(byte[] pTemplate, int bufID) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		int[] fingerprintState = new int[1];
		if(device.extractFeature(bufID, fingerprintState) != 0
				|| fingerprintState[0] != 1) {
			return E_ELSE;
		}else if(device.readData(pTemplate, (byte)bufID) != 0) {
			return E_ELSE;
		}else {
			return 0;
		}
	}
	
	// 特征录入
	public int featureEnroll(byte[] pTemplate) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		int[] fingerprintState = new int[1];
		if(device.mergeTemplate(fingerprintState) != 0
				|| fingerprintState[0] != 1) {
			return E_ELSE;
		}else if(device.readData(pTemplate, (byte)1) != 0) {
			return E_ELSE;
		}else {
			return 0;
		}
	}
	
	// 按Rom特征顺序合并三缓冲
	public int featureEnroll(byte[] featureA, byte[] featureB, byte[] featureC, byte[] pTemplate) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		// The native return value is passed through, so its codes are not mapped to this class's
		// constants.
		return Enroll(featureA, featureB, featureC, pTemplate);
	}
	
	// 单特征比较
	public int featureMatch(byte[] featureA, byte[] featureB, int features) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		return Verify(featureA, featureB, features);
	}
	
	// 有无搜索
	public int featureMatch() {
		if(!initialized) {
			return E_DEVICE;
		}
		
		int[] score = new int[1];
		// Only a positive score counts as a match; the score itself is then discarded.
		if(device.matchBuffers(score) != 0 || score[0] <= 0) {
			return E_ELSE;
		}else {
			return 0;
		}
	}
	
	// 1:N搜索
	public int featureSearch(byte[] featureA, byte[] featureB, int features) {
		if(!initialized) {
			return E_DEVICE;
		}
				
		return Search(featureA, featureB, features);
	}
	
	// 通过模块搜索
	public int featureSearch(int[] id) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		int[] score = new int[1];
		int[] recordState = new int[1];
		if(device.searchLibrary(DeviceInfo.getLibrarySize(), id, score, recordState) != 0
				|| recordState[0] != 1) {
			return E_ELSE;
		}else {
			return 0;
		}
	}
   	
	//擦除指定id模块
	public int delTemplate(int id) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		int[] state = new int[1];
		if(device.deleteTemplate(id, state) != 0
				|| state[0] != 1) {
			return E_ELSE;
		}else {
			return 0;
		}
	}

	//保存预绑定指定id模块
	public int saveTemplate(int id) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		int[] state = new int[1];
		if(device.storeTemplate(id, state) != 0
				|| state[0] != 1) {
			return E_ELSE;
		}else {
			return 0;
		}
	}
	
	//加载指定id模块
	public int loadTemplate(int id, int feature) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		int[] fingerprintState = new int[1];
		if(device.loadRecord(feature, id, fingerprintState) != 0
				|| fingerprintState[0] !=1 ) {
			return E_ELSE;
		}else {
			return 0;
		}
	}

	//抓取瞬时图片到rawImage
	public int getImageRawData(byte[] img) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		if(img == null) {
			return E_INVAL;
		}else if(img.length < imageWidth * imageHeight) {
			return E_INVAL;
		}else if(device.getImage(img, imageWidth, imageHeight) != 0) {
			return E_ELSE;
		}else {
			return 0;
		}
	}
	//将图片写到图片缓冲区
	public int setImageRawData(byte[] img) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		if(img == null ||img.length != imageWidth * imageHeight) {
			return E_INVAL;
		}else if(device.writeImage(img) != 0) {
			return E_ELSE;
		}else {
			return 0;
		}
		
	}
	
	//获取模块数据
	public int getDBList(List l) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		short devModelCnts;
		// One 32-byte block covers 256 slots, so 1000 slots need 4 reads.
		devModelCnts = DeviceInfo.getLibrarySize();
		byte[] tmp = new byte[devModelCnts];
		int cnt;
		// Rounds the block count up: 512 slots need exactly 2 reads, and 300 slots also need 2.
		if (devModelCnts % 256 == 0) {
			cnt = devModelCnts / 256;
		} else {
			cnt = devModelCnts / 256 + 1;
		}
		byte[] outData = new byte[32];

		for (int i = 0; i < cnt; i++) {
			if(device.readIndexTable(i, outData) != 0) {
				return E_ELSE;
			}
			for (int j = 0; j < 256 / 8; j++) {
				// Byte j of block i covers slots from i * 256 + j * 8 upward, lowest bit first, so
				// mask 0x04 in byte 2 of block 1 is slot 274. The k < devModelCnts checks drop
				// bits past the library end, such as slots 300 to 511 when the size is 300.
				int k = i * 256 + j * 8;
				if (k < devModelCnts) {
					tmp[k] = (byte) ((outData[j] & 0x01) > 0 ? 1 : 0);
				}
				k++;
				if (k < devModelCnts) {
					tmp[k] = (byte) ((outData[j] & 0x02) > 0 ? 1 : 0);
				}
				k++;
				if (k < devModelCnts) {
					tmp[k] = (byte) ((outData[j] & 0x04) > 0 ? 1 : 0);
				}
				k++;
				if (k < devModelCnts) {
					tmp[k] = (byte) ((outData[j] & 0x08) > 0 ? 1 : 0);
				}
				k++;
				if (k < devModelCnts) {
					tmp[k] = (byte) ((outData[j] & 0x10) > 0 ? 1 : 0);
				}
				k++;
				if (k < devModelCnts) {
					tmp[k] = (byte) ((outData[j] & 0x20) > 0 ? 1 : 0);
				}
				k++;
				if (k < devModelCnts) {
					tmp[k] = (byte) ((outData[j] & 0x40) > 0 ? 1 : 0);
				}
				k++;
				if (k < devModelCnts) {
					tmp[k] = (byte) ((outData[j] & 0x80) > 0 ? 1 : 0);
				}
			}
		}

		// The list is cleared only after all reads succeed, so a read error leaves it untouched;
		// it then gets the boxed indexes of used slots in ascending order.
		l.clear();
		for (int i = 0; i < devModelCnts; i++) {
			if (tmp[i] == 1) {
				l.add(i);
			}
		}
		return 0;
	}

	// 获取器件SN
	public int getDevSN(byte[] key) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		if(device.getDeviceKey(key) != 0) {
			return E_ELSE;
		}else {
			return 0;
		}
	}
		
	//获取图片大小,先get后拼图片
	public int getImageSize(int[] width, int[] height) {
		if(!initialized) {
			return E_DEVICE;
		}
		
		if(width == null || height == null) {
			return E_INVAL;
		}
		width[0] = imageWidth;
		height[0] = imageHeight;
		return 0;
	}

	// 获取指纹库个数
	public int getDBSize() {
		if(!initialized) {
			return E_DEVICE;
		}
		
		// The library size is returned in place of a status code, so on success the value is the
		// count itself.
		return DeviceInfo.getLibrarySize();
	}
	
	//获取设备版本号
	public String getDevVersion() {
		if(!initialized) {
			return "";
		}
		
		return DeviceInfo.getDeviceCode();
	}
	
	//原始数据转换为BITMAP
	public Bitmap imageDataToBmp(byte[] imageData, int width, int height) {
		// One byte beyond header and pixels stays zero: for 256 by 360 this is 92160 + 1078 + 1 =
		// 93239 bytes. Rows are copied at exactly width bytes with no padding, so they meet BMP's
		// 4-byte row alignment only when width is a multiple of 4.
		int len = width * height + IMAGE_HEADER + 1;
		byte[] bmpData = new byte[len];
		
		byte[] header = {
			0x42, 0x4d, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x36, 0x04, 0x00, 0x00, 0x28, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x08, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
		};

		// Width and height go little-endian into the header at offsets 0x12 and 0x16. A positive
		// height means BMP rows are stored bottom to top.
		header[0x12] = (byte) width;
		header[0x13] = (byte) (width >> 8);
		header[0x14] = (byte) (width >> 16);
		header[0x15] = (byte) (width >> 24);

		header[0x16] = (byte) height;
		header[0x17] = (byte) (height >> 8);
		header[0x18] = (byte) (height >> 16);
		header[0x19] = (byte) (height >> 24);
		System.arraycopy(header, 0, bmpData, 0, IMAGE_HEADER - 1024);

		// 添加调色板信息
		byte[] colorTable = new byte[1024];
		for (int i = 0; i < colorTable.length; i += 4) {
			// Palette entry n holds n for blue, green and red plus a zero byte, giving a gray ramp
			// from 0 black to 255 white.
			byte tmp = (byte) (i / 4);
			colorTable[i] = tmp;
			colorTable[i + 1] = tmp;
			colorTable[i + 2] = tmp;
			colorTable[i + 3] = 0x00;
		}
		System.arraycopy(colorTable, 0, bmpData, IMAGE_HEADER - 1024, 1024);

		// BMP按行倒序存储
		for (int y = 0; y < height; y++) {
			// Source row y lands at row height - 1 - y; with height 360, row 0 starts at offset
			// 359 * width + 1078.
			System.arraycopy(imageData, y * width, bmpData, (height - 1 - y)
					* width + IMAGE_HEADER, width);
		}
		return BitmapFactory.decodeByteArray(bmpData, 0, len);
	}
	
	private native int GetIHVCode(byte[] devInfo, byte[] Ihv);

	private native int SetIHVCode(byte[] Ihv);

	private native int Enroll(byte[] pImage1, byte[] pImage2, byte[] pImage3, byte[] rom);

	private native int Verify(byte[] pImage, byte[] rom, int matchFAR);

	private native int Search(byte[] pImage, byte[] rom, int matchFAR);

}
