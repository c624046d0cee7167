/*
 * Implements Link on a serial device file by wrapping SerialPort, which connect() opens with the
 * stored path, baud rate and flag, and disconnect() destroys. read and write pass straight
 * through.
 */
package com.mellemex.cloud.common.link;

import android_serialport_api.SerialPort;

import java.io.File;

public class SerialPortLink implements Link
{
    private static final String TAG = "SerialPort";

    private boolean connected;
    private File dev;
    private int baudRate;
    private int flag;
    SerialPort serialPort;

    public SerialPortLink(File dev, int baudRate, int flag)
    {
        this.dev = dev;
        this.baudRate = baudRate;
        this.flag = flag;
        connected = false;
        serialPort = null;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void connect() throws Exception
    {
        if (this.dev == null)
        {
            throw new Exception("串口设备文件为NULL");
        }
        // A non-null serialPort marks an open connection, so a second connect() is refused rather
        // than replacing it.
        if (serialPort != null)
        {
            throw new Exception("已经连接了串口设备，禁止再次建立连接");
        }
        try
        {
            serialPort = new SerialPort(this.dev, this.baudRate, this.flag);
            connected = true;
        }
        catch (Exception e)
        {
            // Resets the fields before rethrowing, so connect() can be retried.
            disconnect();
            throw e;
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) throws Exception
    {
        // Requires connect() first, because serialPort is null before that.
        serialPort.write(buf, off, len);
    }

    @Override
    public int read(byte[] buf) throws Exception
    {
        return serialPort.read(buf);
    }

    @Override
    public void disconnect() throws Exception
    {
        if (serialPort != null)
        {
            serialPort.destory();
        }
        serialPort = null;
        connected = false;
    }
}
