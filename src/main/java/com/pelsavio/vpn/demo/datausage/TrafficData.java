package com.pelsavio.vpn.demo.datausage;

import java.io.Serializable;

/**
 * One package's traffic as TrafficHelper keeps it (serialized to its files): bytes counted so far,
 * bytes at the last save, the policy type set for it, and its uid and name.
 */
public class TrafficData implements Serializable {
    private static final long serialVersionUID = 1L;

    public int uid;
    public long currentTotal;
    public long savedTotal;
    public int traffic_type;
    public String appName;
}
