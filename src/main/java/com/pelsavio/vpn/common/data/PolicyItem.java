/*
 * Serializable value holder for one policy entry: a type string, group, integer policy, item
 * string and an optional uid. The constructors set every field, and afterwards only uid can
 * change, through setUID. toString joins all five fields into one "key=value; ..." line.
 */
package com.pelsavio.vpn.common.data;

import java.io.Serializable;

public class PolicyItem implements Serializable {
	public enum TYPE_E {
		Domain, AppPolicy
	};

	public static final int UID_INVALID = -1;

	private String type;
	private String group;
	private int policy;
	private String item;
	/**
	 * Stays UID_INVALID (-1) when the four-argument constructor is used, until setUID is called.
	 */
	private int uid = UID_INVALID;

	public PolicyItem(String type, String group, int policy, String item) {
		this.type = type;
		this.group = group;
		this.policy = policy;
		this.item = item;
	}

	public PolicyItem(String type, String group, int policy, String item,
			int iUID) {
		// Delegating keeps the four common assignments in one place; uid then overrides its -1
		// default.
		this(type, group, policy, item);
		this.uid = iUID;
	}

	public void setUID(int iUID) {
		this.uid = iUID;
	}

	public String getType() {
		return this.type;
	}

	public String getGroup() {
		return this.group;
	}

	public int getPolicy() {
		return this.policy;
	}

	public String getItem() {
		return this.item;
	}

	public int getUID() {
		return this.uid;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("type=").append(this.type).append("; group=")
				.append(this.group).append("; policy=").append(this.policy)
				.append("; item=").append(this.item).append("; uid=")
				.append(this.uid);
		return sb.toString();
	}
}
