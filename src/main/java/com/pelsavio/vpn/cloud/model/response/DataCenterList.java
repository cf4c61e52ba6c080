/*
 * Response for getDataCenterList that adds a list of data center strings to the inherited Message
 * status.
 */
package com.pelsavio.vpn.cloud.model.response;

import java.util.List;

public class DataCenterList extends AbstractResponse {
    public List<String> dataCenters;
}
