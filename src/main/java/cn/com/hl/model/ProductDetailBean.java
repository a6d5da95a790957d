/*
 * Holds one product record: mostly text values, a nested BrandBean and a list of ImageBean, with a
 * getter and setter per field and no other logic. The fields are package-private, so other classes
 * in this package can bypass the accessors. Nothing is parsed or validated, so numeric-looking
 * values such as price, sold or click arrive and leave as strings.
 */
package cn.com.hl.model;

import java.io.Serializable;
import java.util.List;

public class ProductDetailBean implements Serializable {

	/**
	 * Fixed so serialized forms stay compatible across member changes; serializing also writes
	 * brand and each element of imgs when they are non-null, so those objects must be Serializable
	 * too, or writeObject fails with NotSerializableException.
	 */
	private static final long serialVersionUID = -3260005790208722859L;
	String book_date;
	String book_time;
	BrandBean brand;
	String category_id;
	String click;
	String comment;
	String content;
	String content_view;
	String delivery_time;
	String des;
	String fav;
	String fav_id;
	String id;
	/**
	 * Typed as java.util.List, so whichever concrete list is passed to setImgs is kept; the bean
	 * serializes only if that implementation is Serializable, as ArrayList is.
	 */
	List<ImageBean> imgs;
	String integral;
	String is_stock;
	String price;
	String price_market;
	String promotion;
	String sold;
	String spec;
	String spec_packing;
	String special;
	String special_id;
	String thumb;
	String title;
	String type;

	public String getBook_date() {
		return book_date;
	}

	public String getBook_time() {
		return book_time;
	}

	public BrandBean getBrand() {
		return brand;
	}

	public String getCategory_id() {
		return category_id;
	}

	public String getClick() {
		return click;
	}

	public String getComment() {
		return comment;
	}

	public String getContent() {
		return content;
	}

	public String getContent_view() {
		return content_view;
	}

	public String getDelivery_time() {
		return delivery_time;
	}

	public String getDes() {
		return des;
	}

	public String getFav() {
		return fav;
	}

	public String getFav_id() {
		return fav_id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller that adds or removes images changes
	 * this bean's list.
	 */
	public List<ImageBean> getImgs() {
		return imgs;
	}

	public String getIntegral() {
		return integral;
	}

	public String getIs_stock() {
		return is_stock;
	}

	public String getPrice() {
		return price;
	}

	public String getPrice_market() {
		return price_market;
	}

	public String getPromotion() {
		return promotion;
	}

	public String getSold() {
		return sold;
	}

	public String getSpec() {
		return spec;
	}

	public String getSpec_packing() {
		return spec_packing;
	}

	public String getSpecial() {
		return special;
	}

	public String getSpecial_id() {
		return special_id;
	}

	public String getThumb() {
		return thumb;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	/**
	 * The final modifier on setter parameters only applies inside the method body; the assignment
	 * stores the reference, so for brand and imgs the bean and the caller share the same object.
	 */
	public void setBook_date(final String book_date) {
		this.book_date = book_date;
	}

	public void setBook_time(final String book_time) {
		this.book_time = book_time;
	}

	public void setBrand(final BrandBean brand) {
		this.brand = brand;
	}

	public void setCategory_id(final String category_id) {
		this.category_id = category_id;
	}

	public void setClick(final String click) {
		this.click = click;
	}

	public void setComment(final String comment) {
		this.comment = comment;
	}

	public void setContent(final String content) {
		this.content = content;
	}

	public void setContent_view(final String content_view) {
		this.content_view = content_view;
	}

	public void setDelivery_time(final String delivery_time) {
		this.delivery_time = delivery_time;
	}

	public void setDes(final String des) {
		this.des = des;
	}

	public void setFav(final String fav) {
		this.fav = fav;
	}

	public void setFav_id(final String fav_id) {
		this.fav_id = fav_id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	/**
	 * A null argument is stored as is, so getImgs can return null and callers that iterate over it
	 * must check first.
	 */
	public void setImgs(final List<ImageBean> imgs) {
		this.imgs = imgs;
	}

	public void setIntegral(final String integral) {
		this.integral = integral;
	}

	public void setIs_stock(final String is_stock) {
		this.is_stock = is_stock;
	}

	public void setPrice(final String price) {
		this.price = price;
	}

	public void setPrice_market(final String price_market) {
		this.price_market = price_market;
	}

	public void setPromotion(final String promotion) {
		this.promotion = promotion;
	}

	public void setSold(final String sold) {
		this.sold = sold;
	}

	public void setSpec(final String spec) {
		this.spec = spec;
	}

	public void setSpec_packing(final String spec_packing) {
		this.spec_packing = spec_packing;
	}

	public void setSpecial(final String special) {
		this.special = special;
	}

	public void setSpecial_id(final String special_id) {
		this.special_id = special_id;
	}

	public void setThumb(final String thumb) {
		this.thumb = thumb;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setType(final String type) {
		this.type = type;
	}
}
