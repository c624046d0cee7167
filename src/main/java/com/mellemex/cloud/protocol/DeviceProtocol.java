/*
 * Static helpers for device frames. Each frame has a 6-byte header, then the payload, then a
 * 1-byte tail, and header bytes 2 to 5 hold the whole frame length as a big-endian int.
 * isValidDataFrame accepts an array only when its size equals that encoded total, and getDataArea
 * then copies out the payload between header and tail. Two type checks compare fixed values in the
 * first two bytes, and the array and ByteBuffer overloads compute the same lengths.
 */
package com.mellemex.cloud.protocol;

import java.nio.ByteBuffer;

/**
 * 描述：设备端通讯协议描述类
 * 
 */
public class DeviceProtocol
{
	/**
	 * 不考虑有效数据的情况下，帧头长度
	 */
	public static final int HEADER_LENGTH = 6;
	
	/**
	 * 不考虑有效数据的情况下，帧尾长度
	 */
	public static final int TAIL_LENGTH = 1;
	
	/**
	 * 数据指令返回超时时间
	 */
	public static final int COMM_TIMEOUT_MS = 500;
	
	/**
	 * 数据指令协议失败重试次数
	 */
	public static final int COMM_RETRY_TIME = 4;
	
	/**
	 * 判断是否是设备上送的有效数据帧
	 * <p>目前仅简单判断接收到的数据是个长度符合大于设备上传指令的最小长度</p>
	 * @param data
	 * @return
	 */
	public static boolean isValidDataFrame(byte[] data) {
		// This guard lets calculateTotalLength read bytes 2 to 5, which needs at least 6 bytes.
		if (data.length < HEADER_LENGTH) {
			return false;
		}
		
		// A frame split across reads, or joined with the next one, fails this equality.
		if (data.length == calculateTotalLength(data)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isDeivceInfoDataFrame(byte[] data) {
		if (data.length < 2) {
			return false;
		}
		
		// Byte 1 is cast because 0xc3 as an int is 195, while a Java byte holding it reads as -61,
		// so an uncast compare would never match.
		if ((data[0] == 0x0A) && (data[1] == (byte)0xc3)) {
			return true;
		}
		return false;
	}
	
	public static boolean isDeivceAckDataFrame(byte[] data) {
		if (data.length < 2) {
			return false;
		}
		
		if ((data[0] == 0x0A) && (data[1] == (byte)0xc1)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 计算设备上传指令的有效数据长度
	 * @param data
	 * @return
	 */
	public static int calculateDataAreaLength(byte[] data) {
		// Example: an encoded total of 10 gives 10 - 6 - 1 = 3 payload bytes.
		return calculateTotalLength(data) - HEADER_LENGTH - TAIL_LENGTH;
	}
	
	/**
	 * 计算设备上传指令的总长度
	 * @param data
	 * @return
	 */
	public static int calculateTotalLength(byte[] data) {
		int length = 0;
		// Each byte is masked with 0xFF before shifting so a negative byte does not sign-extend;
		// bytes 00 00 01 02 give 258.
		length |=  ((data[2]&0xFF)<<24);
		length |=  ((data[3]&0xFF)<<16);
		length |=  ((data[4]&0xFF)<<8);
		length |=  (data[5]&0xFF);
		
		return length;
	}
	
	/**
	 * 获取指令中有效数据
	 * @param data
	 * @return
	 */
	public static byte[] getDataArea(byte[] data) {
		byte[] receive = new byte[calculateDataAreaLength(data)];
		System.arraycopy(data, HEADER_LENGTH, receive, 0, receive.length);
		
		return receive;
	}
	
	/**
	 * 计算设备上传指令的有效数据长度
	 * @param buffer
	 * @return
	 */
	public static int calculateDataAreaLength(ByteBuffer buffer) {
		return calculateTotalLength(buffer) - HEADER_LENGTH - TAIL_LENGTH;
	}
	
	/**
	 * 计算设备上传指令的总长度
	 * @param buffer
	 * @return
	 */
	public static int calculateTotalLength(ByteBuffer buffer) {
		int length = 0;
		// Absolute get is used, so the buffer's position and limit stay unchanged.
		length |= ((buffer.get(2)&0xFF) << 24);
		length |= ((buffer.get(3)&0xFF) << 16);
		length |= ((buffer.get(4)&0xFF) << 8);
		length |= (buffer.get(5)&0xFF);

		return length;
	}
}
