package com.mellemex.cloud.common.link;

public interface Link {

    /**
     * 连接方法
     *
     * @throws Exception 连接失败抛出异常
     */
    void connect() throws Exception;

    /**
     * 与设备断开
     *
     * @throws Exception 异常
     */
    void disconnect() throws Exception;
    /**
     * 读操作
     *
     * @param data 数据缓存区
     * @return 读取的数据长度
     * @throws Exception 异常
     */
    int read(byte[] data) throws Exception;

    /**
     * 写操作
     *
     * @param data 发送的数据
     * @param off  偏移量
     * @param len  长度
     * @throws Exception 抛出异常
     */
    void write(byte[] data, int off, int len) throws Exception;

    /**
     * 链接是否有效
     * @return 有效返回true
     */
    boolean isConnected();
}
