/*
 * Async completion callback: a result, or an error id and message.
 */
package com.belnovio.android.net.util;

public interface AsyncRequest {
	void RequestComplete(Object context, Object result);
	void RequestError(Object context, int errorId, String msg);
}
