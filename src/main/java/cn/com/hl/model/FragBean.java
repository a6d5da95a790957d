/*
 * Serializable record with title, description, image, type and url strings, each stored as set and
 * returned as given; id can be set but has no getter.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class FragBean
  implements Serializable
{
  private static final long serialVersionUID = -167905516477501043L;
  String des;
  String id;
  String img;
  String title;
  /**
   * Raw string with no set of allowed values checked here; callers decide what each value means.
   */
  String type;
  String url;
  
  public String getDes()
  {
    return this.des;
  }
  
  public String getImg()
  {
    return this.img;
  }
  
  public String getTitle()
  {
    return this.title;
  }
  
  public String getType()
  {
    return this.type;
  }
  
  public String getUrl()
  {
    return this.url;
  }
  
  public void setDes(String des)
  {
    this.des = des;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public void setImg(String img)
  {
    this.img = img;
  }
  
  public void setTitle(String title)
  {
    this.title = title;
  }
  
  public void setType(String type)
  {
    this.type = type;
  }
  
  public void setUrl(String url)
  {
    this.url = url;
  }
}
