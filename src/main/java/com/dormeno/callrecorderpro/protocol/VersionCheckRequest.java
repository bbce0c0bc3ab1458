/*
 * Posts an empty form to a URL chosen by the caller through a Volley queue, then reports the
 * reply's rtncode and optional version string to a ResponseListener. It registers itself as both
 * callbacks and wraps each outcome in a ResponseMessage with the tag from setTag. The data slot
 * carries the version string rather than a list.
 */
package com.dormeno.callrecorderpro.protocol;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dormeno.callrecorderpro.Global;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckRequest implements Response.ErrorListener, Response.Listener<String>  {
	private final String LOG_TAG = "VersionCheckRequest ";
	private ResponseListener mListener;
	private String mUrl;
	private Context mContext;
	private Object mTag;
	
	public VersionCheckRequest(Context context) {
		mContext = context;
	}
	
	public void setTag(Object tag) {
		mTag = tag;
	}
	public void request(RequestQueue requestQueue, ResponseListener listener, String url) {
		try {
			mListener = listener;
			mUrl = url;
			if(Global.Debug) Log.d(Global.LOG_TAG, LOG_TAG + mUrl);
			
			StringRequest stringRequest = new StringRequest(Request.Method.POST, 
					mUrl, this, this) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // No form fields are sent.
                    Map<String, String> params = new HashMap<String, String>();
					return params;
                }
            };
            requestQueue.add(stringRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		if(Global.Debug) Log.d(Global.LOG_TAG, LOG_TAG + error);
		String errorMsg = error.getMessage();
		if(errorMsg == null) {
			// Falls back to toString, plus the HTTP status when one exists, and reports the result
			// under "NET".
			errorMsg = error.toString();
			if(error.networkResponse != null) {
				errorMsg += (": Response code " + error.networkResponse.statusCode);
			}
		}
		if(mListener != null) {
			mListener.listener(new ResponseMessage("NET", errorMsg, null, mTag));
		}
	}
	
	@Override
	public void onResponse(String response) {
		if(Global.Debug) Log.d(Global.LOG_TAG, LOG_TAG + response);
		String result    = "NET";
		String resultMsg = "";
		String version   = "";
		try {
			JSONObject jObject = new JSONObject(response);
			if(Global.Debug) Log.d(Global.LOG_TAG, jObject.toString(4));
			String resultCode = jObject.getString("rtncode");
			// version is optional. Without that key, the reply is still reported with its rtncode
			// and an empty version string.
			if(jObject.has("version")) {
				JSONObject versionObject = jObject.getJSONObject("version");
				version = versionObject.getString("ver");
			}
			// Assigned only after the version is parsed, so a version object without "ver" turns
			// the whole result into "NET" even though rtncode was read.
			result = resultCode;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(mListener != null) {
			// resultMsg is always empty here, and callers get the version through the data slot.
			// For example, {"rtncode":"00","version":{"ver":"1.2"}} gives result "00" and data
			// "1.2".
			mListener.listener(new ResponseMessage(result, resultMsg, version, mTag));
		}
	}
}
