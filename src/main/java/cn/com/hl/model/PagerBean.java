/*
 * Carries paging state as int counters and an untyped page list slot, with plain accessors and no
 * logic.
 */
package cn.com.hl.model;

import java.io.Serializable;

public class PagerBean implements Serializable {

	private static final long serialVersionUID = -8918943346945729401L;
	/**
	 * The ints default to 0 and the setters accept any value, so next, prev, page and pages are
	 * never checked against each other or against total.
	 */
	int next;
	int page;
	/**
	 * Object-typed, so its runtime value must be Serializable for the bean to serialize.
	 */
	Object pageArray;
	int pages;
	int pagesize;
	int prev;
	int size;
	int total;

	public int getNext() {
		return next;
	}

	public int getPage() {
		return page;
	}

	public Object getPageArray() {
		return pageArray;
	}

	public int getPages() {
		return pages;
	}

	public int getPagesize() {
		return pagesize;
	}

	public int getPrev() {
		return prev;
	}

	public int getSize() {
		return size;
	}

	public int getTotal() {
		return total;
	}

	public void setNext(int next) {
		this.next = next;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setPageArray(Object pageArray) {
		this.pageArray = pageArray;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	public void setPagesize(int pagesize) {
		this.pagesize = pagesize;
	}

	public void setPrev(int prev) {
		this.prev = prev;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setTotal(int total) {
		this.total = total;
	}

}
