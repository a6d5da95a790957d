/*
 * Holds one order record as text values plus two untyped members, with one getter and one setter
 * per field and no logic between them. Every field is package-private, so classes in
 * cn.com.hl.model can read and write them directly as well as through the accessors. Values are
 * stored exactly as given: nothing is parsed, trimmed, defaulted or cross-checked, so each field
 * stays null until its setter runs.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class OrderListBean implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable after members are added or reordered;
	 * changing it makes earlier serialized forms fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -1010138415203416159L;

	/**
	 * Declared as Object, so it takes any value; when the bean is serialized, the value held here
	 * must itself be Serializable, or writeObject throws NotSerializableException, and the same
	 * holds for details.
	 */
	Object actions;
	String address;
	String barcode;
	String city;
	String create_time;
	String date_type;
	String delivery_type;
	Object details;
	String district;
	String id;
	String is_receipt;
	String mobile;
	String note;
	String order_status;
	String order_status_des;
	String pay_status;
	String pay_type;
	/**
	 * All price fields are strings, so a caller must parse them before doing arithmetic; a null or
	 * non-numeric value reaches that parser unchanged, since the setters accept anything.
	 */
	String price;
	String price_cash;
	String price_discount;
	String price_minus;
	String price_pay;
	String price_shipping;
	String price_total;
	String prov;
	String qrcode;
	String receipt_des;
	String receipt_title;
	String receiver;
	String score;
	String site_id;
	String store_id;
	String store_name;
	String tel;
	String zip;

	public Object getActions() {
		return actions;
	}

	public String getAddress() {
		return address;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getCity() {
		return city;
	}

	/**
	 * Named after the field including its underscore, so JavaBeans introspection reports this as a
	 * property named create_time; renaming the method renames that property for any tool that
	 * binds by property name.
	 */
	public String getCreate_time() {
		return create_time;
	}

	public String getDate_type() {
		return date_type;
	}

	public String getDelivery_type() {
		return delivery_type;
	}

	public Object getDetails() {
		return details;
	}

	public String getDistrict() {
		return district;
	}

	public String getId() {
		return id;
	}

	public String getIs_receipt() {
		return is_receipt;
	}

	public String getMobile() {
		return mobile;
	}

	public String getNote() {
		return note;
	}

	public String getOrder_status() {
		return order_status;
	}

	public String getOrder_status_des() {
		return order_status_des;
	}

	public String getPay_status() {
		return pay_status;
	}

	public String getPay_type() {
		return pay_type;
	}

	public String getPrice() {
		return price;
	}

	public String getPrice_cash() {
		return price_cash;
	}

	public String getPrice_discount() {
		return price_discount;
	}

	public String getPrice_minus() {
		return price_minus;
	}

	public String getPrice_pay() {
		return price_pay;
	}

	public String getPrice_shipping() {
		return price_shipping;
	}

	public String getPrice_total() {
		return price_total;
	}

	public String getProv() {
		return prov;
	}

	public String getQrcode() {
		return qrcode;
	}

	public String getReceipt_des() {
		return receipt_des;
	}

	public String getReceipt_title() {
		return receipt_title;
	}

	public String getReceiver() {
		return receiver;
	}

	public String getScore() {
		return score;
	}

	public String getSite_id() {
		return site_id;
	}

	public String getStore_id() {
		return store_id;
	}

	public String getStore_name() {
		return store_name;
	}

	public String getTel() {
		return tel;
	}

	public String getZip() {
		return zip;
	}

	/**
	 * Setters store the reference they are given, so the Object members keep the caller's instance
	 * and later changes to it show through getActions and getDetails.
	 */
	public void setActions(Object actions) {
		this.actions = actions;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public void setDate_type(String date_type) {
		this.date_type = date_type;
	}

	public void setDelivery_type(String delivery_type) {
		this.delivery_type = delivery_type;
	}

	public void setDetails(Object details) {
		this.details = details;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIs_receipt(String is_receipt) {
		this.is_receipt = is_receipt;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setOrder_status(String order_status) {
		this.order_status = order_status;
	}

	public void setOrder_status_des(String order_status_des) {
		this.order_status_des = order_status_des;
	}

	public void setPay_status(String pay_status) {
		this.pay_status = pay_status;
	}

	public void setPay_type(String pay_type) {
		this.pay_type = pay_type;
	}

	/**
	 * price has no link to price_total, price_pay or the other price fields; each one is set
	 * independently and nothing recomputes one from the others.
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	public void setPrice_cash(String price_cash) {
		this.price_cash = price_cash;
	}

	public void setPrice_discount(String price_discount) {
		this.price_discount = price_discount;
	}

	public void setPrice_minus(String price_minus) {
		this.price_minus = price_minus;
	}

	public void setPrice_pay(String price_pay) {
		this.price_pay = price_pay;
	}

	public void setPrice_shipping(String price_shipping) {
		this.price_shipping = price_shipping;
	}

	public void setPrice_total(String price_total) {
		this.price_total = price_total;
	}

	public void setProv(String prov) {
		this.prov = prov;
	}

	public void setQrcode(String qrcode) {
		this.qrcode = qrcode;
	}

	public void setReceipt_des(String receipt_des) {
		this.receipt_des = receipt_des;
	}

	public void setReceipt_title(String receipt_title) {
		this.receipt_title = receipt_title;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setSite_id(String site_id) {
		this.site_id = site_id;
	}

	public void setStore_id(String store_id) {
		this.store_id = store_id;
	}

	public void setStore_name(String store_name) {
		this.store_name = store_name;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

}
