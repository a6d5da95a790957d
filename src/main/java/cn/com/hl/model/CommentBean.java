/*
 * Serializable record of one comment: its text, score, author, buy time and creation time as raw
 * strings, set one by one and read back as given. Times and score are never parsed here, so any
 * formatting or numeric handling belongs to the caller; id, level and site_id have setters but no
 * getters.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class CommentBean
  implements Serializable
{
  private static final long serialVersionUID = -6048001726430044077L;
  String buy_time;
  String content;
  String create_time;
  String id;
  String level;
  /**
   * A string, not a number; an unset score stays null.
   */
  String score;
  String site_id;
  String username;
  
  public String getBuy_time()
  {
    return this.buy_time;
  }
  
  public String getContent()
  {
    return this.content;
  }
  
  public String getCreate_time()
  {
    return this.create_time;
  }
  
  public String getScore()
  {
    return this.score;
  }
  
  public String getUsername()
  {
    return this.username;
  }
  
  public void setBuy_time(String buy_time)
  {
    this.buy_time = buy_time;
  }
  
  public void setContent(String content)
  {
    this.content = content;
  }
  
  public void setCreate_time(String create_time)
  {
    this.create_time = create_time;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public void setLevel(String level)
  {
    this.level = level;
  }
  
  public void setScore(String score)
  {
    this.score = score;
  }
  
  public void setSite_id(String site_id)
  {
    this.site_id = site_id;
  }
  
  public void setUsername(String username)
  {
    this.username = username;
  }
}
