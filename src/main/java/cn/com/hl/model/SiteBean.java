/*
 * Holds a site's id, name and delivery_time as text, plus an untyped stores member, with plain
 * accessors.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class SiteBean implements Serializable {

	private static final long serialVersionUID = -1010138415622412159L;
	String delivery_time;
	String id;
	String name;
	/**
	 * Object-typed, so any value fits, but it must be Serializable when the bean is serialized.
	 */
	Object stores;

	public String getDelivery_time() {
		return delivery_time;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Object getStores() {
		return stores;
	}

	public void setDelivery_time(String delivery_time) {
		this.delivery_time = delivery_time;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStores(Object stores) {
		this.stores = stores;
	}
}
