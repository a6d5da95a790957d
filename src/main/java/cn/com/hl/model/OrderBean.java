/*
 * Serializable order record of 29 string fields covering addresses, delivery choices, receipt
 * details, prices and ids, accessed only through plain getters and setters. Nothing is parsed,
 * computed or validated: the price fields are independent strings, so any total or discount
 * arithmetic happens in callers. Because every value is text, numeric ids and amounts keep the
 * exact form they were set in.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class OrderBean
  implements Serializable
{
  /**
   * Fixed so serialized orders stay readable while the field set stays compatible.
   */
  private static final long serialVersionUID = -1010138415203416159L;
  /**
   * Address parts are kept separately and never combined here.
   */
  String address;
  String city;
  String create_time;
  String date_day;
  String date_noon;
  String date_type;
  String delivery_type;
  String district;
  String id;
  /**
   * Receipt flag kept as text; receipt_des, receipt_time and receipt_title are independent of it.
   */
  String is_receipt;
  String mobile;
  String note;
  String order_status;
  String pay_type;
  /**
   * No relation among price, price_cash, price_discount, price_shipping and price_total is
   * enforced; each holds only what was set.
   */
  String price;
  String price_cash;
  String price_discount;
  String price_shipping;
  String price_total;
  String prov;
  String receipt_des;
  String receipt_time;
  String receipt_title;
  String receiver;
  /**
   * site_id is a string here, while the list fragment keeps its site id as an int.
   */
  String site_id;
  String store_id;
  String tel;
  String uid;
  String zip;
  
  /**
   * Getters return the stored reference as is, so an unset field reads as null.
   */
  public String getAddress()
  {
    return this.address;
  }
  
  public String getCity()
  {
    return this.city;
  }
  
  public String getCreate_time()
  {
    return this.create_time;
  }
  
  public String getDate_day()
  {
    return this.date_day;
  }
  
  public String getDate_noon()
  {
    return this.date_noon;
  }
  
  public String getDate_type()
  {
    return this.date_type;
  }
  
  public String getDelivery_type()
  {
    return this.delivery_type;
  }
  
  public String getDistrict()
  {
    return this.district;
  }
  
  public String getId()
  {
    return this.id;
  }
  
  public String getIs_receipt()
  {
    return this.is_receipt;
  }
  
  public String getMobile()
  {
    return this.mobile;
  }
  
  public String getNote()
  {
    return this.note;
  }
  
  public String getOrder_status()
  {
    return this.order_status;
  }
  
  public String getPay_type()
  {
    return this.pay_type;
  }
  
  public String getPrice()
  {
    return this.price;
  }
  
  public String getPrice_cash()
  {
    return this.price_cash;
  }
  
  public String getPrice_discount()
  {
    return this.price_discount;
  }
  
  public String getPrice_shipping()
  {
    return this.price_shipping;
  }
  
  public String getPrice_total()
  {
    return this.price_total;
  }
  
  public String getProv()
  {
    return this.prov;
  }
  
  public String getReceipt_des()
  {
    return this.receipt_des;
  }
  
  public String getReceipt_time()
  {
    return this.receipt_time;
  }
  
  public String getReceipt_title()
  {
    return this.receipt_title;
  }
  
  public String getReceiver()
  {
    return this.receiver;
  }
  
  public String getSite_id()
  {
    return this.site_id;
  }
  
  public String getStore_id()
  {
    return this.store_id;
  }
  
  public String getTel()
  {
    return this.tel;
  }
  
  public String getUid()
  {
    return this.uid;
  }
  
  public String getZip()
  {
    return this.zip;
  }
  
  /**
   * Setters accept any string, including null or empty, with no checks.
   */
  public void setAddress(String address)
  {
    this.address = address;
  }
  
  public void setCity(String city)
  {
    this.city = city;
  }
  
  public void setCreate_time(String create_time)
  {
    this.create_time = create_time;
  }
  
  public void setDate_day(String date_day)
  {
    this.date_day = date_day;
  }
  
  public void setDate_noon(String date_noon)
  {
    this.date_noon = date_noon;
  }
  
  public void setDate_type(String date_type)
  {
    this.date_type = date_type;
  }
  
  public void setDelivery_type(String delivery_type)
  {
    this.delivery_type = delivery_type;
  }
  
  public void setDistrict(String district)
  {
    this.district = district;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public void setIs_receipt(String is_receipt)
  {
    this.is_receipt = is_receipt;
  }
  
  public void setMobile(String mobile)
  {
    this.mobile = mobile;
  }
  
  public void setNote(String note)
  {
    this.note = note;
  }
  
  public void setOrder_status(String order_status)
  {
    this.order_status = order_status;
  }
  
  public void setPay_type(String pay_type)
  {
    this.pay_type = pay_type;
  }
  
  public void setPrice(String price)
  {
    this.price = price;
  }
  
  public void setPrice_cash(String price_cash)
  {
    this.price_cash = price_cash;
  }
  
  public void setPrice_discount(String price_discount)
  {
    this.price_discount = price_discount;
  }
  
  public void setPrice_shipping(String price_shipping)
  {
    this.price_shipping = price_shipping;
  }
  
  public void setPrice_total(String price_total)
  {
    this.price_total = price_total;
  }
  
  public void setProv(String prov)
  {
    this.prov = prov;
  }
  
  public void setReceipt_des(String receipt_des)
  {
    this.receipt_des = receipt_des;
  }
  
  public void setReceipt_time(String receipt_time)
  {
    this.receipt_time = receipt_time;
  }
  
  public void setReceipt_title(String receipt_title)
  {
    this.receipt_title = receipt_title;
  }
  
  public void setReceiver(String receiver)
  {
    this.receiver = receiver;
  }
  
  public void setSite_id(String site_id)
  {
    this.site_id = site_id;
  }
  
  public void setStore_id(String store_id)
  {
    this.store_id = store_id;
  }
  
  public void setTel(String tel)
  {
    this.tel = tel;
  }
  
  public void setUid(String uid)
  {
    this.uid = uid;
  }
  
  /**
   * Stored as text, so leading zeros are kept.
   */
  public void setZip(String zip)
  {
    this.zip = zip;
  }
}
