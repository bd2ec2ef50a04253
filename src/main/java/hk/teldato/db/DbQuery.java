/*
 * Request holder for one database operation: an action name plus a ContentValues map of
 * parameters.
 */
package hk.teldato.db;

import android.content.ContentValues;

/**
 * DB里进行某个操作的一次请求，这个对象只是为了包装一下
 */
public final class DbQuery {

	public DbQuery() {
	}
	
	public DbQuery(String action) {
		this.action = action;
	}

	/**
	 * 执行的操作
	 */
	public String action;

	/**
	 * 传递的参数集
	 */
	public ContentValues values;

}
