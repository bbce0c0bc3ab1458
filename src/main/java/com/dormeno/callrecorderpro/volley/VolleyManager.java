/*
 * Process-wide holder for one Volley request queue and one HTTP client. getInstance creates the
 * single instance lazily under a lock. init must run before the getters, which return null until
 * it does. init builds the queue from the application context rather than the caller's.
 */
package com.dormeno.callrecorderpro.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class VolleyManager {
	private static VolleyManager sInstance;
	private RequestQueue mRequestQueue;
	private HttpClient mHttpClient;

	public static synchronized VolleyManager getInstance() {
		if (sInstance == null) {
			sInstance = new VolleyManager();
		}
		return sInstance;
	}

	public void init(Context context) {
		mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
		mHttpClient = new DefaultHttpClient();
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	public HttpClient getHttpClient() {
		return mHttpClient;
	}
}
