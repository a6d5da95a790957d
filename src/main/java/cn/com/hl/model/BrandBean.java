/*
 * Serializable holder for a brand's id, logo and name strings; only the name can be read back,
 * while id and logo stay for package-level access or serialization.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class BrandBean
  implements Serializable
{
  private static final long serialVersionUID = -6453319691958198366L;
  String id;
  String logo;
  String name;
  
  public String getName()
  {
    return this.name;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public void setLogo(String logo)
  {
    this.logo = logo;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
}
