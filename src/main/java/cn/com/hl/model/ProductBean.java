/*
 * Serializable product record holding id, title, price and thumbnail, plus booking, category,
 * market price, spec and type strings. All values are stored exactly as set; only id, price, thumb
 * and title have getters, and the rest are reachable through package-level access or
 * serialization.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class ProductBean
  implements Serializable
{
  private static final long serialVersionUID = -4905452324838224487L;
  String book_date;
  String book_time;
  String category_id;
  String id;
  /**
   * Text rather than a number, so comparisons or sums need the caller to parse it; price_market is
   * a separate string that is never derived from this one.
   */
  String price;
  String price_market;
  String spec;
  String thumb;
  String title;
  String type;
  
  public String getId()
  {
    return this.id;
  }
  
  public String getPrice()
  {
    return this.price;
  }
  
  public String getThumb()
  {
    return this.thumb;
  }
  
  public String getTitle()
  {
    return this.title;
  }
  
  public void setBook_date(String book_date)
  {
    this.book_date = book_date;
  }
  
  public void setBook_time(String book_time)
  {
    this.book_time = book_time;
  }
  
  public void setCategory_id(String category_id)
  {
    this.category_id = category_id;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public void setPrice(String price)
  {
    this.price = price;
  }
  
  public void setPrice_market(String price_market)
  {
    this.price_market = price_market;
  }
  
  public void setSpec(String spec)
  {
    this.spec = spec;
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
}
