/*
 * Posts an integer seq to the wallpaper server through a Volley queue and turns the JSON reply
 * into a list of WallpaperInfomation objects. request() stores the listener and builds a
 * StringRequest that names this object as both the success and the error callback, so onResponse
 * or onErrorResponse later reports to the stored listener. Each outcome becomes a ResponseMessage
 * holding a result code, a message, the parsed list or null, and the tag from setTag. mListener
 * and mTag are read only when the reply arrives, so calling setTag or request again before then
 * changes what that reply reports.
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
import com.dormeno.callrecorderpro.info.WallpaperInfomation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNewWallpaperRequest implements Response.ErrorListener, Response.Listener<String>  {
	private final String LOG_TAG = "GetNewWallpaperRequest ";
	private ResponseListener mListener;
	private String mUrl;
	private Context mContext;
	/**
	 * Opaque value passed back unchanged in every ResponseMessage, so a caller can tell replies
	 * apart.
	 */
	private Object mTag;
	
	public GetNewWallpaperRequest(Context context) {
		mContext = context;
	}
	
	public void setTag(Object tag) {
		mTag = tag;
	}
	/**
	 * Returns as soon as the request is queued. The reply arrives later through Volley's delivery,
	 * which uses the main thread by default.
	 */
	public void request(RequestQueue requestQueue, ResponseListener listener, final int latestSeqNum) {
		try {
			mListener = listener;
            // The full URL is the wallpaper host followed by the recency path from ServerUrl.
            mUrl = ServerUrl.SERVER_URL + ServerUrl.NEW_WALLPAPER_PATH;
			if(Global.Debug) Log.d(Global.LOG_TAG, LOG_TAG + mUrl);
			
			StringRequest stringRequest = new StringRequest(Request.Method.POST, 
					mUrl, this, this) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
					params.put("seq", String.valueOf(latestSeqNum));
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
		// Some Volley errors carry no message. The fallback uses the error's toString and, when an
		// HTTP reply came back, appends its status, so a 500 ends with ": Response code 500".
		String errorMsg = error.getMessage();
		if(errorMsg == null) {
			errorMsg = error.toString();
			if(error.networkResponse != null) {
				errorMsg += (": Response code " + error.networkResponse.statusCode);
			}
		}
		if(mListener != null) {
			// Network failures are reported under the result code "NET" with no list.
			mListener.listener(new ResponseMessage("NET", errorMsg, null, mTag));
		}
	}
	
	@Override
	public void onResponse(String response) {
		if(Global.Debug) Log.d(Global.LOG_TAG, LOG_TAG + response);
		// Starts as "NET", so a body that is not valid JSON is reported the same way as a network
		// failure.
		String result = "NET";
		List<WallpaperInfomation> wallpaperInforList = null;
		try {
			JSONObject jObject = new JSONObject(response);
			if(Global.Debug) Log.d(Global.LOG_TAG, jObject.toString(4));
			result = (String)jObject.get("rtncode");
			// The list is parsed only when rtncode is "00". Any other code passes through with a
			// null list; for example, "01" gives result "01" and no data.
			if("00".equals(result)) {
				wallpaperInforList = parse(jObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = "NET";
		}
		if(mListener != null) {
			// The message is always empty on this path.
			mListener.listener(new ResponseMessage(result, "", wallpaperInforList, mTag));
		}
	}
	
	/**
	 * Maps each element of the "list" array to one WallpaperInfomation, in array order. Every key
	 * is required, so a single element missing a key aborts the whole parse with JSONException. An
	 * empty array gives an empty list, not null.
	 */
	private List<WallpaperInfomation> parse(JSONObject resultObject) throws JSONException {
		List<WallpaperInfomation> data = new ArrayList<WallpaperInfomation>();
		JSONArray jsonArray = resultObject.getJSONArray("list");
		for(int i = 0; i < jsonArray.length(); i++) {
			JSONObject contentObject = jsonArray.getJSONObject(i);
			String author          = contentObject.getString("author");
			String authornum       = contentObject.getString("authornum");
			String bigsrc          = contentObject.getString("bigsrc");
			String cate            = contentObject.getString("cate");
			String catenm          = contentObject.getString("catenm");
			// org.json's getInt also accepts numeric strings, so "12" is read as 12.
			int clickcnt      = contentObject.getInt("clickcnt");
			int commentcnt    = contentObject.getInt("commentcnt");
			String contents        = contentObject.getString("contents");
			String delyn           = contentObject.getString("delyn");
			int downloadcnt   = contentObject.getInt("downloadcnt");
			String email           = contentObject.getString("email");
			String homepage        = contentObject.getString("homepage");
			String introduction    = contentObject.getString("introduction");
			int keynum        = contentObject.getInt("keynum");
			String keyword         = contentObject.getString("keyword");
			String license         = contentObject.getString("license");
			String licensenm       = contentObject.getString("licensenm");
			int likeitcnt     = contentObject.getInt("likeitcnt");
			int limitfirst    = contentObject.getInt("limitfirst"); 
			int limitlast     = contentObject.getInt("limitlast"); 
			String linkurl         = contentObject.getString("linkurl");
			String midsrc          = contentObject.getString("midsrc");
			String name            = contentObject.getString("name");
			String nicknm          = contentObject.getString("nicknm");
			String nicksrc         = contentObject.getString("nicksrc");
			int seq           = contentObject.getInt("seq"); 
			String smallsrc        = contentObject.getString("smallsrc");
			String statuscd        = contentObject.getString("statuscd");
			String title           = contentObject.getString("title");
			String userip          = contentObject.getString("userip");
			
			WallpaperInfomation wallpaperInfor = new WallpaperInfomation();
			wallpaperInfor.setAuthor(author);
			wallpaperInfor.setAuthornum(authornum);
			wallpaperInfor.setBigsrc(bigsrc);
			wallpaperInfor.setCate(cate);
			wallpaperInfor.setCatenm(catenm);
			wallpaperInfor.setClickcnt(clickcnt);
			wallpaperInfor.setCommentcnt(commentcnt);
			wallpaperInfor.setContents(contents);
			wallpaperInfor.setDelyn(delyn);
			wallpaperInfor.setDownloadcnt(downloadcnt);
			wallpaperInfor.setEmail(email);
			wallpaperInfor.setHomepage(homepage);
			wallpaperInfor.setIntroduction(introduction);
			wallpaperInfor.setKeynum(keynum);
			wallpaperInfor.setKeyword(keyword);
			wallpaperInfor.setLicense(license);
			wallpaperInfor.setLicensenm(licensenm);
			wallpaperInfor.setLikeitcnt(likeitcnt);
			wallpaperInfor.setLimitfirst(limitfirst);
			wallpaperInfor.setLimitlast(limitlast);
			wallpaperInfor.setLinkurl(linkurl);
			wallpaperInfor.setMidsrc(midsrc);
			wallpaperInfor.setName(name);
			wallpaperInfor.setNicknm(nicknm);
			wallpaperInfor.setNicksrc(nicksrc);
			wallpaperInfor.setSeq(seq);
			wallpaperInfor.setSmallsrc(smallsrc);
			wallpaperInfor.setStatuscd(statuscd);
			wallpaperInfor.setTitle(title);
			wallpaperInfor.setUserip(userip);
            data.add(wallpaperInfor);
		}
		return data;
	}
}
