/*
 * Holds one delivery address as plain strings, filled through setters and read back through
 * getters, and is Serializable so it can be passed whole between components. Every value is stored
 * exactly as given, with no parsing, trimming or validation, and a field that was never set stays
 * null. Only some fields have getters; the rest are written here and reach other code only through
 * package-level access or serialization.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class AddressBean
  implements Serializable
{
  /**
   * A fixed serialVersionUID lets a serialized instance read back after compatible edits; changing
   * it makes earlier serialized data fail to deserialize.
   */
  private static final long serialVersionUID = -4024258381824087127L;
  String address;
  String city;
  /**
   * Stored independently of city: setting one never changes the other, and the same holds for the
   * district, prov and street pairs.
   */
  String city_name;
  String district;
  String district_name;
  String id;
  String is_default;
  String mobile;
  String prov;
  String prov_name;
  String receiver;
  String store;
  String street;
  String street_name;
  String tel;
  String zip;
  
  public String getAddress()
  {
    return this.address;
  }
  
  public String getDistrict()
  {
    return this.district;
  }
  
  public String getId()
  {
    return this.id;
  }
  
  public String getIs_default()
  {
    return this.is_default;
  }
  
  public String getMobile()
  {
    return this.mobile;
  }
  
  public String getReceiver()
  {
    return this.receiver;
  }
  
  public String getStreet()
  {
    return this.street;
  }
  
  public String getTel()
  {
    return this.tel;
  }
  
  public String getZip()
  {
    return this.zip;
  }
  
  public void setAddress(String address)
  {
    this.address = address;
  }
  
  public void setCity(String city)
  {
    this.city = city;
  }
  
  public void setCity_name(String city_name)
  {
    this.city_name = city_name;
  }
  
  public void setDistrict(String district)
  {
    this.district = district;
  }
  
  public void setDistrict_name(String district_name)
  {
    this.district_name = district_name;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public void setIs_default(String is_default)
  {
    this.is_default = is_default;
  }
  
  public void setMobile(String mobile)
  {
    this.mobile = mobile;
  }
  
  public void setProv(String prov)
  {
    this.prov = prov;
  }
  
  public void setProv_name(String prov_name)
  {
    this.prov_name = prov_name;
  }
  
  public void setReceiver(String receiver)
  {
    this.receiver = receiver;
  }
  
  public void setStore(String store)
  {
    this.store = store;
  }
  
  public void setStreet(String street)
  {
    this.street = street;
  }
  
  public void setStreet_name(String street_name)
  {
    this.street_name = street_name;
  }
  
  public void setTel(String tel)
  {
    this.tel = tel;
  }
  
  public void setZip(String zip)
  {
    this.zip = zip;
  }
}
