package com.yd.anface.bean;

/**
 * 蓝牙设备: a device found by discovery; two are the same device when their addresses are equal.
 */
public class BtDevice {

    private String address;
    private String name;

    public BtDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BtDevice)) return false;
        BtDevice other = (BtDevice) o;
        return address == null ? other.address == null : address.equals(other.address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
}
