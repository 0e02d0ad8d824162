/*
 * Callback contract that receives either a computed value of type T or the exception raised
 * instead.
 */
package com.jalnorio.framework.common.thread;

public interface AsynchronousResultHandler<T> {
	public void onReturn(T r);
	public void onException(Exception e);
}
