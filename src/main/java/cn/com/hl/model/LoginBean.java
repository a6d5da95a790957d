/*
 * Serializable holder for a login reply's fields, all stored as strings with plain getters and
 * setters. The fixed serialVersionUID lets stored instances be read back as long as the fields
 * stay compatible.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class LoginBean
  implements Serializable
{
  private static final long serialVersionUID = -4396874745643097577L;
  String avatar;
  String cardno;
  String discount;
  String sessionid;
  String username;
  
  public String getAvatar()
  {
    return this.avatar;
  }
  
  public String getCardno()
  {
    return this.cardno;
  }
  
  public String getDiscount()
  {
    return this.discount;
  }
  
  public String getSessionid()
  {
    return this.sessionid;
  }
  
  public String getUsername()
  {
    return this.username;
  }
  
  public void setAvatar(String avatar)
  {
    this.avatar = avatar;
  }
  
  public void setCardno(String cardno)
  {
    this.cardno = cardno;
  }
  
  public void setDiscount(String discount)
  {
    this.discount = discount;
  }
  
  public void setSessionid(String sessionid)
  {
    this.sessionid = sessionid;
  }
  
  public void setUsername(String username)
  {
    this.username = username;
  }
}
