/*
 * Serializable area holding an id and a name; toString returns the name alone.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class AreaBean
  implements Serializable
{
  private static final long serialVersionUID = 3919186947669842116L;
  public String id;
  public String name;
  
  @Override
  public String toString()
  {
    return this.name;
  }
}
