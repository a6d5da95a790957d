/*
 * Holds one user record as twenty-three text fields, with a getter and setter each and no logic
 * between them. The fields are package-private, so classes in cn.com.hl.model can read or write
 * them directly. Every value is stored as given, without parsing, trimming or validation, and each
 * stays null until its setter runs.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class UserBean implements Serializable {

	/**
	 * Fixed so serialized instances keep deserializing after members change; a new value breaks
	 * reading of older serialized forms.
	 */
	private static final long serialVersionUID = -4396874745643097567L;
	String avatar;
	/**
	 * balance, discount and score are strings, so callers parse them before arithmetic and must
	 * handle null or non-numeric text themselves.
	 */
	String balance;
	String birthday;
	String cardno;
	String create_ip;
	/**
	 * Times and IP values are kept as plain strings, so no format is checked when they are set.
	 */
	String create_time;
	String discount;
	String email;
	/**
	 * email_status and mobile_status are separate strings from email and mobile; setting one never
	 * changes the other.
	 */
	String email_status;
	String gender;
	String group_id;
	String login_ip;
	String login_time;
	String mobile;
	String mobile_status;
	String qq;
	String receipt_des;
	String receipt_title;
	String score;
	/**
	 * sessionid is written out with the rest of the bean on serialization because it is not
	 * transient.
	 */
	String sessionid;
	String status;
	String tel;
	String username;

	public String getAvatar() {
		return avatar;
	}

	public String getBalance() {
		return balance;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getCardno() {
		return cardno;
	}

	public String getCreate_ip() {
		return create_ip;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getDiscount() {
		return discount;
	}

	public String getEmail() {
		return email;
	}

	public String getEmail_status() {
		return email_status;
	}

	public String getGender() {
		return gender;
	}

	public String getGroup_id() {
		return group_id;
	}

	public String getLogin_ip() {
		return login_ip;
	}

	public String getLogin_time() {
		return login_time;
	}

	public String getMobile() {
		return mobile;
	}

	public String getMobile_status() {
		return mobile_status;
	}

	public String getQq() {
		return qq;
	}

	public String getReceipt_des() {
		return receipt_des;
	}

	public String getReceipt_title() {
		return receipt_title;
	}

	public String getScore() {
		return score;
	}

	public String getSessionid() {
		return sessionid;
	}

	public String getStatus() {
		return status;
	}

	public String getTel() {
		return tel;
	}

	public String getUsername() {
		return username;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setCardno(String cardno) {
		this.cardno = cardno;
	}

	public void setCreate_ip(String create_ip) {
		this.create_ip = create_ip;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setEmail_status(String email_status) {
		this.email_status = email_status;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public void setLogin_ip(String login_ip) {
		this.login_ip = login_ip;
	}

	public void setLogin_time(String login_time) {
		this.login_time = login_time;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setMobile_status(String mobile_status) {
		this.mobile_status = mobile_status;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public void setReceipt_des(String receipt_des) {
		this.receipt_des = receipt_des;
	}

	public void setReceipt_title(String receipt_title) {
		this.receipt_title = receipt_title;
	}

	public void setScore(String score) {
		this.score = score;
	}

	/**
	 * Stores the reference only; nothing ties sessionid to login_time or to any other field.
	 */
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
