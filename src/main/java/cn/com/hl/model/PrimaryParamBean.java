/*
 * Groups seven text values, with one getter and one setter each and no other behavior.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class PrimaryParamBean implements Serializable{
	private static final long serialVersionUID = -7593865408129025004L;
	/**
	 * The fields are split around the accessors, which Java allows because field order in the
	 * source has no effect on access; all seven stay null until set.
	 */
	String channel;
	public String getChannel() {
		return channel;
	}
	public String getKey() {
		return key;
	}
	public String getLoc() {
		return loc;
	}
	public String getNet() {
		return net;
	}
	public String getSessionid() {
		return sessionid;
	}
	public String getSign() {
		return sign;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setLoc(String loc) {
		this.loc = loc;
	}
	public void setNet(String net) {
		this.net = net;
	}
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	/**
	 * timestamp is a String, so no format or range is enforced when it is set.
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	String key;
	String loc;
	String net;
	String sessionid;
	String sign;
	String timestamp;
}
