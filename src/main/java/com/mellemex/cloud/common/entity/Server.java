/*
 * Address of one decode server: an IP string and a port, fixed once constructed, with no setters.
 */
package com.mellemex.cloud.common.entity;

/**
 * 解码服务器地址
 */
public class Server {
    private String ip;
    private int port;

    public Server(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
