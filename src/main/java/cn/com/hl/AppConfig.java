/*
 * Holds a single compile-time flag, DEBUG, set to true.
 */
package cn.com.hl;

public final class AppConfig {
	public static final boolean DEBUG = true;
}
