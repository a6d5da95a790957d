/*
 * Serializable category record with id, name and thumb strings plus a child value typed only as
 * Object, all stored as given and returned by the getters.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class CategoryBean
  implements Serializable
{
  private static final long serialVersionUID = -2903803277992455235L;
  /**
   * Typed as Object, so whatever was set comes back unchanged and callers must cast it to the type
   * they stored.
   */
  Object childs;
  String id;
  String name;
  String thumb;
  
  public Object getChilds()
  {
    return this.childs;
  }
  
  public String getId()
  {
    return this.id;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public String getThumb()
  {
    return this.thumb;
  }
  
  public void setChilds(Object childs)
  {
    this.childs = childs;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public void setThumb(String thumb)
  {
    this.thumb = thumb;
  }
}
