package com.pelsavio.vpn.dryamato.data;

import java.io.Serializable;

/**
 * An end point of a VPN server in the server list: its name and gateway address.
 */
public class EndPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String gateway;
}
