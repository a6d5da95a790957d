/*
 * Serializable message record with title, content, read flag and creation time as strings; getDate
 * turns the stored time text into any other date layout the caller names.
 */
package cn.com.hl.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MsgBean
  implements Serializable
{
  private static final long serialVersionUID = 2798167615145849551L;
  String content;
  String create_time;
  String id;
  String is_read;
  String title;
  
  public String getContent()
  {
    return this.content;
  }
  
  public String getId()
  {
    return this.id;
  }
  
  public String getIs_read()
  {
    return this.is_read;
  }
  
  public String getTitle()
  {
    return this.title;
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
  
  public void setIs_read(String is_read)
  {
    this.is_read = is_read;
  }
  
  public void setTitle(String title)
  {
    this.title = title;
  }
  
  /**
   * create_time（yyyy-MM-dd HH:mm:ss）按 pattern 格式化；无法解析时原样返回
   */
  public String getDate(String pattern)
  {
    try
    {
      // Parses create_time with the fixed layout, then reformats it with pattern, so pattern
      // "MM-dd" keeps only month and day; both formatters are made fresh on each call, because
      // SimpleDateFormat is not thread-safe.
      return new SimpleDateFormat(pattern, Locale.CHINA).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(this.create_time));
    }
    catch (ParseException e)
    {
      // Reached when create_time does not match the fixed layout; a null create_time is not
      // handled here, because parse then throws NullPointerException, not ParseException.
      return this.create_time;
    }
  }
}
