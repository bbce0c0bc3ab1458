/*
 * Callback through which request classes hand back a ResponseMessage.
 */
package com.dormeno.callrecorderpro.protocol;

public interface ResponseListener {
	public void listener(ResponseMessage response);
}
