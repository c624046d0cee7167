package com.mellemex.cloud.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 前置服务器的应答: status 0 allows the device and lists the decode servers allocated to it; any
 * other status, or none (read as -1), is a refusal (see AuthenticaitonUtil).
 */
public class Response {
    private int status = -1;
    private List<Server> servers = new ArrayList<Server>();

    public int getStatus() {
        return status;
    }

    public List<Server> getServers() {
        return servers == null ? new ArrayList<Server>() : servers;
    }
}
