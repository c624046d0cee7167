/*
 * Wraps commands into SIM frames and unwraps replies. For sending, getSendDataFrame inserts a zero
 * byte into the command via modifySendPayload, then adds a 4-byte header and a zero tail byte. For
 * receiving, getReceiveDataFrameLength reads the frame length from byte 2 of a buffer.
 * getReceiveDataFramePayload then strips the header and tail and moves the payload's first two
 * bytes to its end.
 */
package com.mellemex.cloud.protocol;

import java.nio.ByteBuffer;

/**
 * 描述：SIM协议数据处理类
 * 
 */
public class SIMProtocol
{
	/**
	 * 接收数据帧的帧头长度
	 */
	public static final int HEADER_LENGTH = 4;
	
	/**
	 * 接收数据帧的帧尾长度
	 */
	public static final int TAIL_LENGTH = 1;
	
	/**
	 * 接收超时时间
	 */
	public static final long READ_TIMEOUT = 3000;
	
	/**
	 * 计算完整接收数据帧长度
	 * @param data
	 * @return
	 */
	public static int getReceiveDataFrameLength(ByteBuffer data) {
		// The frame length is byte 2 plus one, so a value of 0x0A means an 11-byte frame.
		return (data.get(2) & 0xFF) + 1;
	}
	
	/**
	 * 计算接收数据帧的数据区的长度
	 * @param data
	 * @return
	 */
	public static int getReceiveDataFramePayloadLength(byte[] data) {
		// Example: an 11-byte frame carries 11 - 4 - 1 = 6 payload bytes.
		return data.length - HEADER_LENGTH - TAIL_LENGTH;
	}
	
	/**
	 * 获取接收数据帧的数据区部分
	 * @param data
	 * @return
	 */
	public static byte[] getReceiveDataFramePayload(byte[] data) {
		byte[] payload = new byte[getReceiveDataFramePayloadLength(data)];
		System.arraycopy(data, HEADER_LENGTH, payload, 0, payload.length);
		
		return modifyReceivePayload(payload);
	}
	
	/**
	 * 计算发送数据帧的长度
	 * @param data
	 * @return
	 */
	public static int getSendDataFrameLength(byte[] data) {
		return data.length + HEADER_LENGTH + TAIL_LENGTH;
	}
	
	/**
	 * 根据要发送的数据域生成发送数据帧
	 * @param data
	 * @return
	 */
	public static byte[] getSendDataFrame(byte[] data) {
		byte[] payload = modifySendPayload(data);
		byte[] frame = new byte[getSendDataFrameLength(payload)];
		frame[0] = 0x1D;
		frame[1] = 0x12;
		// Byte 2 holds the modified payload length plus 4, which is the frame length minus one,
		// matching the +1 used when reading. A 3-byte command becomes 4 bytes, so 8 is written.
		frame[2] = (byte)(payload.length + 4);
		frame[3] = 0x01;
		
		System.arraycopy(payload, 0, frame, HEADER_LENGTH, payload.length);
		
		frame[frame.length-1] = 0x00;
		
		return frame;
	}
	
	// 在指令的第4或第5字节之后插入一个0字节，出错时原样返回
	public static byte[] modifySendPayload(byte[] data) {
		byte[] send = null;
		try {
			send = new byte[data.length + 1];
			
			// If byte 1 is one of the four listed values, the zero goes at index 4, otherwise at
			// index 5; for example, {A,0xB2,C,D,E} becomes {A,0xB2,C,D,0,E}.
			int lengthBeforeInsertZero = data[1] == (byte) 0xB2 ||
										 data[1] == (byte) 0xB0 ||
										 data[1] == (byte) 0xC0 ||
										 data[1] == (byte) 0xF2 ?
										 4 : 5;
			
			System.arraycopy(data, 0, send, 0, lengthBeforeInsertZero);
			send[lengthBeforeInsertZero] = 0x00;
			System.arraycopy(data, lengthBeforeInsertZero, send, lengthBeforeInsertZero + 1, data.length - lengthBeforeInsertZero);
		} catch (Exception e){
			send = data;
		}
		return send;
	}
	
	// 将前两个字节移到末尾，出错时原样复制
	public static byte[] modifyReceivePayload(byte[] data) {
		byte[] receive = new byte[data.length];
		
		try {
			// Example: the payload {a,b,c,d} becomes {c,d,a,b}. A payload under two bytes makes a
			// copy length negative, so it throws and is copied as is.
			System.arraycopy(data, 2, receive, 0, data.length - 2);
			System.arraycopy(data, 0, receive, data.length - 2, 2);	
		} catch (Exception e){
			System.arraycopy(data, 0, receive, 0, data.length);
		}
		
		return receive;
	}
}
