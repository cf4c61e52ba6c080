/*
 * Serializable holder of the string fields for one device's license seat, each defaulting to "" so
 * that an unset field prints as empty rather than null. toString lists every field in declaration
 * order, which is useful for logging.
 */
package com.pelsavio.service;

import java.io.Serializable;

@Deprecated
public class ExtTiDeviceInfoItem implements Serializable {

	public String IsAvailbleSeat = "";
	public String TransferType = "";
	public String DisplayName = "";
	public String Serial = "";
	public String ExpirationDate = "";
	public String UniqueID = "";
	public String LicenseGUID = "";
	public String BizType = "";
	public String PID = "";
	public String VID = "";
	public String UsedSeatNo = "";
	/**
	 * This is the one field that differs from ExtTMMSDeviceInfoItem, which has PSSRemainDays here.
	 * All the other fields match by name and order.
	 */
	public String SalesItemSubID = "";
	public String URL = "";
	public String ProductName = "";
	
	@Override
	public String toString()
	{
		// The output starts with the class name and puts each field as name=value inside brackets,
		// in the order declared above.
		StringBuilder oBuilder = new StringBuilder();

		oBuilder.append("ExtTiDeviceInfoItem [IsAvailbleSeat=");
		oBuilder.append(IsAvailbleSeat);
		oBuilder.append(", TransferType=");
		oBuilder.append(TransferType);
		oBuilder.append(", DisplayName=");
		oBuilder.append(DisplayName);
		oBuilder.append(", Serial=");
		oBuilder.append(Serial);
		oBuilder.append(", ExpirationDate=");
		oBuilder.append(ExpirationDate);
		oBuilder.append(", UniqueID=");
		oBuilder.append(UniqueID);
		oBuilder.append(", LicenseGUID=");
		oBuilder.append(LicenseGUID);
		oBuilder.append(", BizType=");
		oBuilder.append(BizType);
		oBuilder.append(", PID=");
		oBuilder.append(PID);
		oBuilder.append(", VID=");
		oBuilder.append(VID);
		oBuilder.append(", UsedSeatNo=");
		oBuilder.append(UsedSeatNo);
		oBuilder.append(", SalesItemSubID=");
		oBuilder.append(SalesItemSubID);
		oBuilder.append(", URL=");
		oBuilder.append(URL);
		oBuilder.append(", ProductName=");
		oBuilder.append(ProductName);
		oBuilder.append("]");

		return oBuilder.toString();
	}
}
