/*
 * Holds one score entry as six text values, with plain getters and setters.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class ScoreBean implements Serializable {

	/**
	 * Fixed for serialization compatibility across member changes.
	 */
	private static final long serialVersionUID = -1010138415203411157L;
	/**
	 * change and curr are strings, so any arithmetic on them needs parsing by the caller; the
	 * setters accept null or any text.
	 */
	String change;
	String create_time;
	String curr;
	String id;
	String reason;
	String uid;

	public String getChange() {
		return change;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getCurr() {
		return curr;
	}

	public String getId() {
		return id;
	}

	public String getReason() {
		return reason;
	}

	public String getUid() {
		return uid;
	}

	public void setChange(String change) {
		this.change = change;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public void setCurr(String curr) {
		this.curr = curr;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
