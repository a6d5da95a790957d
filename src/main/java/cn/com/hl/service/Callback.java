/*
 * A single-method callback that delivers a typed result to the caller.
 */
package cn.com.hl.service;

/**
 * 回调接口，包含一个返回结果的方法
 */
public interface Callback<T> {
	public void onResult(T result);
}
