/*
 * Sends a mail as a multipart HTTP POST, optionally with one attached file, and reads a JSON reply
 * holding rtncode and rtnmsg. request() runs synchronously on the calling thread with an
 * HttpClient obtained from VolleyManager. It then passes the response stream to parse, which turns
 * it into text through inputStreamToString. Exceptions raised while sending or parsing are caught
 * and end in a ResponseMessage whose result is "NET".
 */
package com.dormeno.callrecorderpro.protocol;

import android.content.Context;
import android.util.Log;

import com.dormeno.callrecorderpro.Global;
import com.dormeno.callrecorderpro.volley.VolleyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMailRequest {
	
	
	private final String LOG_TAG = "[SendMailRequest] ";
	
	private String mUrl;
	private Context mContext;
	
	public SendMailRequest(Context context) {
		mContext = context;
	}
	
	
	/**
	 * Blocks until the server answers, so it has to run off the main thread. Null text arguments
	 * are left out of the form; for example, a null title sends only from, to and contents.
	 */
	public ResponseMessage request(String url, String from, String to, String title, String contents, String attachFilePath) {
		mUrl = url;
		
		if(Global.Debug)Log.d(Global.LOG_TAG, LOG_TAG + mUrl);
		
		// Default result, returned if anything below throws, such as an unreadable attachment or
		// an unreachable host.
		ResponseMessage responseMessage = new ResponseMessage("NET", "", null, null);
		
		try {
			
			HttpClient client = VolleyManager.getInstance().getHttpClient();
			HttpPost post = new HttpPost(mUrl);			
				
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			// Add some text.
			if (from != null) builder.addTextBody("from", from);
			if (to != null) builder.addTextBody("to", to);
			if (title != null) builder.addTextBody("title", title);
			if (contents != null) builder.addTextBody("contents", contents);
			
			// Add a file.
			if (attachFilePath != null) {
				// The src part is sent only together with an attachment.
				builder.addTextBody("src", "/web/mail/file/etc");
				File attachFile = new File(attachFilePath);
				// The file is sent as application/octet-stream under its own base name.
				builder.addBinaryBody("file", attachFile, ContentType.DEFAULT_BINARY, attachFile.getName());
			}
			
			HttpEntity reqEntity = builder.build();
			post.setEntity(reqEntity);
			
			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();
			
			responseMessage = parse(resEntity.getContent());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return responseMessage;
	}

	
	/**
	 * result is set before rtnmsg is read. A reply with rtncode but no rtnmsg keeps that code with
	 * an empty message, and text that does not parse keeps "NET".
	 */
	protected ResponseMessage parse(InputStream is) {
		String result = "NET";
		String resultMessage = "";
		
		String contents = inputStreamToString(is);
		if(Global.Debug)Log.d(Global.LOG_TAG, LOG_TAG + contents);
		
		try {
			JSONObject response = new JSONObject(contents);
			result = response.getString("rtncode");
			resultMessage = response.getString("rtnmsg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return new ResponseMessage(result, resultMessage, null, null);
	}
	
	
	/**
	 * Reads line by line and adds "\n" after each line, so non-empty output always ends with one.
	 * The stream is closed even if reading fails, and whatever was read before an IOException is
	 * returned.
	 */
	public String inputStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		String responseStr;
		StringBuffer buf = new StringBuffer();

		try {
			while ((responseStr = reader.readLine()) != null) {
				buf.append(responseStr + "\n");
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return buf.toString();
	}	
}
