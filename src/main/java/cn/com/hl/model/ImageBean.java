/*
 * Serializable pair of image and thumbnail strings; only the thumbnail has a getter, and unset
 * values stay null.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class ImageBean
  implements Serializable
{
  private static final long serialVersionUID = 6797989494245254379L;
  String img;
  String thumb;
  
  public String getThumb()
  {
    return this.thumb;
  }
  
  public void setImg(String img)
  {
    this.img = img;
  }
  
  public void setThumb(String thumb)
  {
    this.thumb = thumb;
  }
}
