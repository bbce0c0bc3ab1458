/*
 * Holds one response: a result code, a message, a payload object and a tag, all set once in the
 * constructor. Only the code and the payload can be read back.
 */
package com.dormeno.callrecorderpro.protocol;

public class ResponseMessage {
	private String mResultCode;
	private String mResultMessage;
	private Object mResultObject;
	private Object mTag;

	public ResponseMessage(String resultCode, String resultMessage, Object resultObject, Object tag) {
		mResultCode = resultCode;
		mResultMessage = resultMessage;
		mResultObject = resultObject;
		mTag = tag;
	}

	public String getResultCode() {
		return mResultCode;
	}

	public Object getResultObject() {
		return mResultObject;
	}
}
