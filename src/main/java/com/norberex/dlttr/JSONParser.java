/*
 * Turns server reply strings into Account and Task objects, and reads plain HTTP GET bodies. Each
 * parse method returns null or false instead of throwing when the text is null or does not have
 * the expected JSON shape. parseTaskPosting and parseActiveTaskCheck fall back to catchAuthError,
 * which turns an error object into a Task whose status is "error".
 */
package com.norberex.dlttr;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	
	public static final String USER = "user";
	
	// (LOGIN) 
	private static final String HELLO = "hello";
	private static final String LOGIN = "login";
	
	private static final String TASK = "task";
	private static final String TYPE = "type";
	private static final String IS_ALL = "is_all";
	private static final String STATUS = "status";
	private static final String DELETED_TWEETS = "deleted_statuses_count";
	
	// (Setting Task Response)
	private static final String ID = "id";
	
	// (ERROR)
	private static final String ERROR = "error";
	private static final String MSG = "msg";
	
	/**
	 * 
	 * 	AUTH METHODS
	 * 
	 */	
	public static Account parseAuthInfo(String jString) {
		
		Account auth = null;
		
		if(jString != null) {
			// Expects {"login":{"session":..., "user":{...}}}; each field check below throws on
			// failure, so the catch discards the half-filled Account and returns null.
			try {				
				JSONObject jObject = new JSONObject(jString);			
				JSONObject authObject = jObject.getJSONObject(LOGIN);				
				 
				String session = authObject.getString("session");				
				JSONObject userObject = authObject.getJSONObject(USER);						
				 
				auth = new Account();
				// Rules: session longer than 2 chars, pro exactly 0 or 1, photo longer than 7
				// chars, a nonzero id, and screen_name and name longer than 1 char; a missing key
				// also throws JSONException.
				if (session.length() > 2) auth.setSession(session);
				else throw new Exception();
				if (userObject.getInt("pro") >= 0 && userObject.getInt("pro") < 2) auth.setPro(userObject.getInt("pro"));
				else throw new Exception();
				if (userObject.getString("photo").length() > 7) auth.setUserPhoto(userObject.getString("photo"));
				else throw new Exception();
				if (userObject.getInt("id") != 0) auth.setServerId(userObject.getInt("id"));
				else throw new Exception();
				if (userObject.getString("screen_name").length() > 1) auth.setUserName(userObject.getString("screen_name"));
				else throw new Exception();
				if (userObject.getString("name").length() > 1) auth.setName(userObject.getString("name"));
				else throw new Exception();
				 
			} catch (Exception e) {
				 Log.d("JSONParser:parseAuthInfo", e.toString());
				 auth = null;
			}			
		}				
		return auth;		
	}	

	public static boolean parseAuthCheck(String jString) {

		boolean auth = false;

		if (jString != null) {
			try {

				JSONObject jObject = new JSONObject(jString);
				// True only when the top-level object has a hello key; a missing key or
				// unparseable text is caught and leaves false.
				String hello = jObject.getString(HELLO);

				if (hello != null)
					auth = true;

			} catch (JSONException e) {
				Log.d("JSONParser:parseAuthCheck", e.toString());
			}
		}
		return auth;
	}
	
	/**
	 * 
	 * 	TASK METHODS
	 * 
	 */
	public static Task parseTaskPosting(String jString) {
		
		Task task = null;

		if (jString != null) {
			try {

				// Needs task.id and task.is_all; if either is missing, the reply is parsed again
				// as an error reply.
				JSONObject jObject = new JSONObject(jString);
				JSONObject taskObject = jObject.getJSONObject(TASK);
				
				task = new Task();
				task.setTaskId(taskObject.getString(ID));
				task.setIsAll(taskObject.getInt(IS_ALL));

			} catch (JSONException e) {
				
				Log.d("JSONParser:parseTaskPosting", e.toString());
				task = catchAuthError(jString);
			}
		}
		return task;		
	}

	public static Task parseTaskCheck(String jString) {
		
		Task task = null;

		if (jString != null) {
			try {

				// Unlike the posting and active-task parsers, a failure here gives null, with no
				// error-reply fallback.
				JSONObject jObject = new JSONObject(jString);
				JSONObject taskObject = jObject.getJSONObject(TASK);
				
				task = new Task();				
				task.setType(taskObject.getString(TYPE));
				task.setStatus(taskObject.getString(STATUS));
				task.setDeletedTweetsCount(taskObject.getInt(DELETED_TWEETS));
				task.setIsAll(taskObject.getInt(IS_ALL));				

			} catch (JSONException e) {
				
				Log.d("JSONParser:parseTaskCheck ERROR", e.toString());
				task = null;
			}
		}
		return task;		
	}

	public static Task parseActiveTaskCheck(String jString) {
		
		Task task = null;

		if (jString != null) {
			try {

				JSONObject jObject = new JSONObject(jString);
				JSONObject taskObject = jObject.getJSONObject(TASK);
								
				task = new Task();
				task.setStatus(taskObject.getString(STATUS));
				task.setType(taskObject.getString(TYPE));
				task.setDeletedTweetsCount(taskObject.getInt(DELETED_TWEETS));
				task.setIsAll(taskObject.getInt(IS_ALL));
				
			} catch (JSONException e) {
				
				Log.d("JSONParser:parseActiveTaskCheck", e.toString());
				task = catchAuthError(jString);
			}
		}
		return task;		
	}

	private static Task catchAuthError(String jString) {

		JSONObject jObject;
		JSONObject errorObject;
		Task task = null;
		
		try {
			// For {"error":{"msg":"m"}} this returns a Task with status "error" and msg "m"; any
			// other shape gives null.
			jObject = new JSONObject(jString);
			errorObject = jObject.getJSONObject(ERROR);
			task = new Task();
			task.setStatus(ERROR);
			task.setMsg(errorObject.getString(MSG));
		} catch (JSONException e) {
			
			Log.d("JSONParser:catchAuthError", e.toString());
			task = null;
		}
		return task;
	}

	public static boolean parseFeedbackResponse(String jString) {
		
		// Success is assumed: only a reply with a top-level error object returns false, and text
		// that fails to parse counts as sent.
		boolean send = true;
		
		JSONObject jObject;
		
		try {
			jObject = new JSONObject(jString);
			jObject.getJSONObject(ERROR);
			send = false;
		} catch (JSONException e) {
			
		}
		return send;
	}
	
	public static String readJSON(String URL) {

		StringBuilder builder = new StringBuilder();
		// Returns the body only for status 200, with lines joined without separators; other
		// statuses and I/O errors give null. The finally block shuts the client down on every
		// path, including the early return.
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(URL);
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				return builder.toString();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}	
}
