/*
 * Serializable cart entry whose values are all kept as strings. Two constructors fill either eight
 * fields or all eleven, and the no-argument one leaves every field null. toString emits a short
 * JSON-like text with only product_id and amount.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class CartBean
  implements Serializable
{
  private static final long serialVersionUID = -628710288869279999L;
  String amount;
  String coupon;
  String integral;
  String is_stock;
  String price;
  String product_id;
  String products;
  String score;
  String thumb;
  String title;
  String type;
  
  public CartBean() {}
  
  /**
   * Leaves coupon, score and products null; use the longer constructor to set them.
   */
  public CartBean(String product_id, String title, String thumb, String amount, String is_stock, String price, String type, String integral)
  {
    this.product_id = product_id;
    this.title = title;
    this.thumb = thumb;
    this.amount = amount;
    this.is_stock = is_stock;
    this.price = price;
    this.type = type;
    this.integral = integral;
  }
  
  /**
   * Same order as the shorter constructor for the first eight values, then coupon, score and
   * products.
   */
  public CartBean(String product_id, String title, String thumb, String amount, String is_stock, String price, String type, String integral, String coupon, String score, String products)
  {
    this.product_id = product_id;
    this.title = title;
    this.thumb = thumb;
    this.amount = amount;
    this.is_stock = is_stock;
    this.price = price;
    this.type = type;
    this.integral = integral;
    this.coupon = coupon;
    this.score = score;
    this.products = products;
  }
  
  public String getAmount()
  {
    return this.amount;
  }
  
  public String getCoupon()
  {
    return this.coupon;
  }
  
  public String getIntegral()
  {
    return this.integral;
  }
  
  public String getIs_stock()
  {
    return this.is_stock;
  }
  
  public String getPrice()
  {
    return this.price;
  }
  
  public String getProduct_id()
  {
    return this.product_id;
  }
  
  public String getProducts()
  {
    return this.products;
  }
  
  public String getScore()
  {
    return this.score;
  }
  
  public String getThumb()
  {
    return this.thumb;
  }
  
  public String getTitle()
  {
    return this.title;
  }
  
  public String getType()
  {
    return this.type;
  }
  
  public void setAmount(String amount)
  {
    this.amount = amount;
  }
  
  public void setCoupon(String coupon)
  {
    this.coupon = coupon;
  }
  
  public void setIntegral(String integral)
  {
    this.integral = integral;
  }
  
  public void setIs_stock(String is_stock)
  {
    this.is_stock = is_stock;
  }
  
  public void setPrice(String price)
  {
    this.price = price;
  }
  
  public void setProduct_id(String product_id)
  {
    this.product_id = product_id;
  }
  
  public void setProducts(String products)
  {
    this.products = products;
  }
  
  public void setScore(String score)
  {
    this.score = score;
  }
  
  public void setThumb(String thumb)
  {
    this.thumb = thumb;
  }
  
  public void setTitle(String title)
  {
    this.title = title;
  }
  
  public void setType(String type)
  {
    this.type = type;
  }
  
  @Override
  public String toString()
  {
    // Values are inserted without quotes, so the text is valid JSON only when both are numeric
    // text: "12" and "3" give {"product_id":12,"amount":3}, while a null product_id gives the bare
    // word null.
    return "{\"product_id\":" + this.product_id + "," + "\"amount\":" + this.amount + '}';
  }
}
