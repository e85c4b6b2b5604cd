package com.belnovio.android;

/**
 * A callback that carries the object it was made for.
 */
public abstract class CallbackObject {
	protected Object object;

	public CallbackObject(Object object) {
		this.object = object;
	}

	public abstract void CallbackMethod(Object data);
}
