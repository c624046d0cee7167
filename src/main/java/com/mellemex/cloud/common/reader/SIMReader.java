/*
 * Sends payloads to a SIM reader wrapped in protocol frames, and returns the payload of each
 * response frame read back from the link. setLink needs a connected link first; write and read
 * then run as a request and reply pair on the caller's thread, and destory ends a read that is
 * still waiting.
 */
package com.mellemex.cloud.common.reader;

import android.util.Log;

import com.mellemex.cloud.common.link.Link;
import com.mellemex.cloud.common.util.BufferUtil;
import com.mellemex.cloud.protocol.SIMProtocol;

import java.nio.ByteBuffer;

/**
 * 从链路读取SIM卡响应帧,返回其中的数据
 */
public class SIMReader {
	public static final String tag = "SIMReader";

	Link link = null;
	private volatile boolean destroyed = false;// 置位后 read() 的接收循环结束
	ByteBuffer dataFrameByteBuffer;// 用于一包数据帧合并
	byte[] receiveBuffer = null;

	public SIMReader() {
		this.receiveBuffer = new byte[2048];// 2K接收缓存
		this.dataFrameByteBuffer = ByteBuffer.allocateDirect(4096);// 4K帧合并缓存
	}
	public void setLink(Link link) throws Exception {
		// An unconnected link throws, and any link set earlier stays in place.
		if (!link.isConnected()) {
			throw new Exception("该Link实例尚未与设备建立连接");
		}
		this.link = link;
	}

	/**
	 * Wraps the given slice in a SIM send frame. A write failure is logged and thrown on to the
	 * caller.
	 */
	public void write(byte[] sendBuffer, int offset, int length) throws Exception {
		// The slice is copied out first, because the frame builder takes a whole array.
		byte[] data = new byte[length];
		System.arraycopy(sendBuffer, offset, data, 0, length);
		byte[] dataFrame = SIMProtocol.getSendDataFrame(data);

		Log.e(tag, "[DOWN]" + BufferUtil.dump(dataFrame, " "));
		try {
			link.write(dataFrame, 0, dataFrame.length);
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e));
			throw e;
		}
	}

	public byte[] read() {
		byte[] dataFrameData = null;
		try {
			// Pauses 10 ms before polling; if interrupted, it returns null without reading.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			return null;
		}

		int receiveSize = -1;
		int dataFrameLength = -1;
		long startTime = System.currentTimeMillis();
		// Once destory() has been called, the loop exits and read returns null.
		while (!destroyed) {
			long currentTime = System.currentTimeMillis();
			// On timeout or error the buffer is cleared, so a partial frame cannot merge into the
			// next read.
			if (currentTime - startTime > SIMProtocol.READ_TIMEOUT) {
				dataFrameByteBuffer.clear();
				return null;
			}
			try {
				receiveSize = link.read(receiveBuffer);
			} catch (Exception e) {
				Log.e(tag, Log.getStackTraceString(e));
				dataFrameByteBuffer.clear();
				return null;
			}

			try {
				dataFrameByteBuffer.put(receiveBuffer, 0, receiveSize);
			} catch (Exception e) {
				Log.e(tag, Log.getStackTraceString(e));
				dataFrameByteBuffer.clear();
				return null;
			}

			// 收齐帧长
			if (dataFrameLength < 0 && dataFrameByteBuffer.position() >= SIMProtocol.HEADER_LENGTH) {
				// dataFrameLength is local, so each read call parses a fresh header.
				dataFrameLength = SIMProtocol.getReceiveDataFrameLength(dataFrameByteBuffer);
			}

			if (dataFrameLength <= 0 || dataFrameByteBuffer.position() < dataFrameLength) {
				continue;
			}

			// 帧数据齐了
			dataFrameByteBuffer.flip();
			byte[] dataFrame = new byte[dataFrameLength];
			dataFrameByteBuffer.get(dataFrame, 0, dataFrameLength);
			Log.e(tag, "[ UP ]" + BufferUtil.dump(dataFrame, " "));
			dataFrameData = SIMProtocol.getReceiveDataFramePayload(dataFrame);
			// compact keeps bytes past this frame in the field buffer for the next read call.
			dataFrameByteBuffer.compact();
			break;
		}

		return dataFrameData;
	}

	public void destory() {
		this.destroyed = true;
	}
}
