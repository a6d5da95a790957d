/*
 * Serializable coupon record whose fields are all strings, exchanged through plain getters and
 * setters. No field is parsed, checked or derived from another, so amounts, limits, dates and
 * flags reach callers exactly as set, including null or empty values.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class CouponBean
  implements Serializable
{
  private static final long serialVersionUID = -3260005790208722859L;
  /**
   * Balance, limit, total and used are separate strings; nothing here keeps them consistent with
   * one another, so callers must parse and compare them.
   */
  String coupon_balance;
  String coupon_code;
  String coupon_limit;
  String coupon_total;
  String coupon_used;
  /**
   * Time values are stored as text in whatever format they were set in, with no conversion.
   */
  String create_time;
  String end;
  String id;
  /**
   * A flag kept as text rather than a boolean, so callers compare string values.
   */
  String is_lock;
  String start;
  /**
   * Free text; no set of allowed values is enforced here.
   */
  String status;
  
  public String getCoupon_balance()
  {
    return this.coupon_balance;
  }
  
  public String getCoupon_code()
  {
    return this.coupon_code;
  }
  
  public String getCoupon_limit()
  {
    return this.coupon_limit;
  }
  
  public String getCoupon_total()
  {
    return this.coupon_total;
  }
  
  public String getCoupon_used()
  {
    return this.coupon_used;
  }
  
  public String getCreate_time()
  {
    return this.create_time;
  }
  
  public String getEnd()
  {
    return this.end;
  }
  
  public String getId()
  {
    return this.id;
  }
  
  public String getIs_lock()
  {
    return this.is_lock;
  }
  
  public String getStart()
  {
    return this.start;
  }
  
  public String getStatus()
  {
    return this.status;
  }
  
  public void setCoupon_balance(String coupon_balance)
  {
    this.coupon_balance = coupon_balance;
  }
  
  public void setCoupon_code(String coupon_code)
  {
    this.coupon_code = coupon_code;
  }
  
  public void setCoupon_limit(String coupon_limit)
  {
    this.coupon_limit = coupon_limit;
  }
  
  public void setCoupon_total(String coupon_total)
  {
    this.coupon_total = coupon_total;
  }
  
  public void setCoupon_used(String coupon_used)
  {
    this.coupon_used = coupon_used;
  }
  
  public void setCreate_time(String create_time)
  {
    this.create_time = create_time;
  }
  
  public void setEnd(String end)
  {
    this.end = end;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public void setIs_lock(String is_lock)
  {
    this.is_lock = is_lock;
  }
  
  public void setStart(String start)
  {
    this.start = start;
  }
  
  public void setStatus(String status)
  {
    this.status = status;
  }
}
