/*
 * Serializable record of one saved product entry with the product's id, name, price and thumbnail
 * as raw strings. Values are stored exactly as set, and is_del can only be written, never read
 * back through a getter.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class FavorBean
  implements Serializable
{
  private static final long serialVersionUID = -5959176640149679876L;
  String id;
  String is_del;
  /**
   * Kept as text, so any arithmetic needs the caller to parse it and handle null or malformed
   * values.
   */
  String price;
  String product_id;
  String product_name;
  String thumb;
  
  public String getId()
  {
    return this.id;
  }
  
  public String getPrice()
  {
    return this.price;
  }
  
  public String getProduct_id()
  {
    return this.product_id;
  }
  
  public String getProduct_name()
  {
    return this.product_name;
  }
  
  public String getThumb()
  {
    return this.thumb;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public void setIs_del(String is_del)
  {
    this.is_del = is_del;
  }
  
  public void setPrice(String price)
  {
    this.price = price;
  }
  
  public void setProduct_id(String product_id)
  {
    this.product_id = product_id;
  }
  
  public void setProduct_name(String product_name)
  {
    this.product_name = product_name;
  }
  
  public void setThumb(String thumb)
  {
    this.thumb = thumb;
  }
}
