/*
 * Static helpers for ID card module frames. Each frame has a 6-byte header, the payload and a
 * 2-byte tail, and header bytes 4 and 5 give the payload length big-endian. Unlike DeviceProtocol,
 * the total is derived from the payload length rather than read directly. Received packets are
 * classified by size and by bytes 1 and 2: a success packet is at least 1000 bytes, one with
 * fingerprint data at least 2000, and a fail packet from 19 up to 999.
 */
package com.mellemex.cloud.protocol;

import java.nio.ByteBuffer;

/**
 * 描述：身份证模块通讯协议描述类
 * 
 */
public class IDCardCommProtocol
{
	/**
	 * 帧头长度
	 */
	public static final int HEADER_LENGTH = 6;
	
	/**
	 * 帧尾长度
	 */
	public static final int TAIL_LENGTH = 2;
	
	/**
	 * 判断是否是设备上送的有效数据帧
	 * <p>目前仅简单判断接收到的数据是个长度符合大于设备上传指令的最小长度</p>
	 * @param data
	 * @return
	 */
	public static boolean isValidDataFrame(byte[] data) {
		if (data.length < HEADER_LENGTH) {
			return false;
		}
		
		if (data.length == calculateTotalLength(data)) {
			return true;
		} else {
			return false;
		}
	}
	
	//指纹身份证上送数据长度大于2000字节
	public static boolean withFingerPrint(byte[] data) {
		if (data.length < HEADER_LENGTH) {
			return false;
		}
		
		// Any packet passing this also passes isSuccessPackage, since 2000 exceeds 1000, so this
		// check must be tried first to tell the two apart.
		return data.length >= SUCCESS_PACKAGE_WITH_FP_LENGTH_THRESHOLD && 
			   (data[1] == 9 && data[2] == 2);
	}
	
	/**
	 * 计算设备上传指令的有效数据长度
	 * @param data
	 * @return
	 */
	public static int calculateDataAreaLength(byte[] data) {
		// Example: bytes 4 and 5 of 0x01 and 0x2C give 1 * 256 + 44 = 300.
		return ((data[4] & 0xFF) * 256 + (data[5]&0xFF));
	}
	
	/**
	 * 计算设备上传指令的总长度
	 * @param data
	 * @return
	 */
	public static int calculateTotalLength(byte[] data) {
		// With the example above, the full frame is 300 + 6 + 2 = 308 bytes.
		return calculateDataAreaLength(data) + HEADER_LENGTH + TAIL_LENGTH;
	}
	
	/**
	 * 计算设备上传指令的有效数据长度
	 * @param buffer
	 * @return
	 */
	public static int calculateDataAreaLength(ByteBuffer buffer) {
		return ((buffer.get(4) & 0xFF) * 256 + (buffer.get(5)&0xFF));
	}
	
	/**
	 * 计算设备上传指令的总长度
	 * @param buffer
	 * @return
	 */
	public static int calculateTotalLength(ByteBuffer buffer) {
		return calculateDataAreaLength(buffer) + HEADER_LENGTH + TAIL_LENGTH;
	}
	
	//成功读取身份证数据
	public static final int SUCCESS_PACKAGE_LENGTH_THRESHOLD = 1000;
	public static final int SUCCESS_PACKAGE_WITH_FP_LENGTH_THRESHOLD = 2000;
	public static boolean isSuccessPackage(byte[] data) {
		if (data.length < HEADER_LENGTH) {
			return false;
		}
		
		// The size bounds keep success and fail packets apart, because a fail packet must be
		// shorter than this same threshold.
		return data.length >= SUCCESS_PACKAGE_LENGTH_THRESHOLD &&
			   (data[1] == 9 && data[2] == 2);
	}
	
	//身份证无法取到，目前只支持部分无法读到身份证的原因
	public static final byte[] FAIL_PACKAGE = new byte[]{(byte)0xFF, 9, 2, 13, 0, 11, -56, 82, 117, 93, 11, -8, -37, -53, 98, -71, -102, 98, -86};
	public static final int FAIL_PACKAGE_LENGTH_THRESHOLD = 19; 
	public static boolean isFailPackage(byte[] data) {
		if (data.length < HEADER_LENGTH) {
			return false;
		}
		// A packet of exactly FAIL_PACKAGE's 19 bytes passes; anything from 1000 bytes up is left
		// to the success check.
		return data.length >= FAIL_PACKAGE_LENGTH_THRESHOLD && 
			   data.length < SUCCESS_PACKAGE_LENGTH_THRESHOLD &&
			   (data[1] == 9 && data[2] == 2);
	}
	
	public static boolean isFirstPackage(byte[] data) {
		if (data.length < HEADER_LENGTH) {
			return false;
		}
		// Only byte 2 is tested here; byte 1 is not checked.
		return data[2] == 7;
	}
	
	/**
	 * 获取指令中有效数据
	 * @param data
	 * @return
	 */
	public static byte[] getDataArea(byte[] data) {
		byte[] receive = new byte[calculateDataAreaLength(data)];
		// The data must hold at least 6 plus the payload length bytes, or arraycopy throws.
		System.arraycopy(data, HEADER_LENGTH, receive, 0, receive.length);
		
		return receive;
	}
}
