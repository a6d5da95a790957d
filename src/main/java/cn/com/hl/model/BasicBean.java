/*
 * Envelope for API replies: err_no 0 marks success, err_msg holds the server's message otherwise,
 * and results carries the untyped payload callers cast to a Map and convert further.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class BasicBean
  implements Serializable
{
  private static final long serialVersionUID = -5057070184976613588L;
  String err_msg;
  int err_no;
  Object results;
  
  public String getErr_msg()
  {
    return this.err_msg;
  }
  
  public int getErr_no()
  {
    return this.err_no;
  }
  
  public Object getResults()
  {
    return this.results;
  }
  
  public void setErr_msg(String err_msg)
  {
    this.err_msg = err_msg;
  }
  
  public void setErr_no(int err_no)
  {
    this.err_no = err_no;
  }
  
  public void setResults(Object results)
  {
    this.results = results;
  }
}
