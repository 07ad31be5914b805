/*
 * Sends HTTP requests for the app. API calls go to SERVER with the account session in an
 * X-Session-Auth header, while the static helpers post form bodies to any URL and build the
 * feedback and start payloads. The instance methods pass I/O failures to the caller, whereas the
 * static sendRequest catches them and returns null. Response bodies are read line by line and
 * joined without line breaks.
 */
package com.norberex.dlttr;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

public class ServerManager {
	
	public static final String SERVER_ROOT = "https://api.tweetwipe.example";	
	public static final String APP_START_URL = "http://www.appstudio.example/app/tweetwipe/start";
	public static final String FEEDBACK_URL = "http://www.appstudio.example/app/tweetwipe/feedback";	
	public static final String SERVER = SERVER_ROOT;
	public static final String SERVER_DEV = "http://api.dev.tweetwipe.example";
	
	/**
	 * Path prefix for per-task calls; Request appends the task id and an action, giving
	 * /task/<id>/cancel/.
	 */
	public static final String MULTIPLE_TASKS = "/task/";
	
	public static final String ACTIVE_TASK = "/task/active/";
	public static final String SET_TASK = "/task/new/";
	public static final String TASK_STATUS = "/task/";	
	
	public static final String CANCEL = "cancel/";
	public static final String RETRY = "retry/";
	public static final String REMOVE = "remove/";
	public static final String TASK_NO_PUSH = "/task/ID/nopush/";

	public static final String POST = "POST";
	public static final String GET = "GET";
	
	public String getAuthToken(Account account) throws UnsupportedEncodingException,
			MalformedURLException, ProtocolException, IOException {
		
		// Session check against the root path; the body is returned whatever the status code,
		// although getInputStream throws IOException for error statuses such as 4xx or 5xx.
		URL url = new URL(SERVER + "/?api_id=3");		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setUseCaches(false);		
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Content-Type",	"application/x-www-form-urlencoded");
		conn.setRequestProperty("X-Session-Auth", account.getSession());				

		int responseCode = conn.getResponseCode();
		System.out.println("responseCode ," + responseCode);
		
		BufferedReader buffRead = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String line;
		String response = "";
		
		while ((line = buffRead.readLine()) != null) {				
			response += line;
			System.out.println(line);
		}					
		buffRead.close();
		conn.disconnect();
		return response;
	}	

	/**
	 * Sends the prepared request to the API server using the request's method
	 * and returns the response body. A GET request carries its fields in the
	 * query string and has no body.
	 */
	public String sendRequest(Request request) throws UnsupportedEncodingException,
			MalformedURLException, ProtocolException, IOException {
		
		String response = "";
		Log.d("postTask", request.getRequest());
		// Encoded even for GET, where the request text goes only into the query string and no body
		// is written.
		byte[] postData = request.getRequest().getBytes("UTF-8");
		
		boolean get = GET.equals(request.getRequestMethod());
		// For GET the signed fields become the query string, e.g. SERVER + /task/active/ +
		// ?api_id=3&...; for POST the URL is just SERVER plus the path.
		String urlString = SERVER + request.getApi() + (get ? "?" + request.getRequest() : "");
		Log.d("URL: ", urlString);
				
		URL url = new URL(urlString);			
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		
		// Output is enabled only for non-GET methods, since only they write a body with a matching
		// Content-Length.
		conn.setDoOutput(!get);
		conn.setUseCaches(false);
		conn.setRequestMethod(request.getRequestMethod());
		conn.setRequestProperty("Content-Type",	"application/x-www-form-urlencoded");
		conn.setRequestProperty("X-Session-Auth", request.getAccount().getSession());
		if (!get) {
			conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
			OutputStream out = conn.getOutputStream();
			out.write(postData);
			out.close();
		}
		
		// The response code is only logged; error statuses surface as an IOException from
		// getInputStream, which passes to the caller.
		int responseCode = conn.getResponseCode();
		System.out.println("responseCode ," + responseCode);
		
		BufferedReader buffRead = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String line;						
				
		while ((line = buffRead.readLine()) != null) {			
			response += line;
			System.out.println(line);
		}
		buffRead.close();
		conn.disconnect();
		return response;
	}
	
	public static String sendRequest(String request, String targetUrl) {

		String response = "";

		try {
			
			URL url = new URL(targetUrl);

			// Encode POST Data Parameters
			byte[] postData = request.getBytes("UTF-8");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Set POST headers for URL Connection
			conn.setDoOutput(true);
			conn.setUseCaches(false);			
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",	"application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
						
			/**
			 * Stream is used to send data over URL connection
			 */
			OutputStream out = conn.getOutputStream();
			out.write(postData);
			out.close();

			/**
			 * read the response from server
			 */
			int responseCode = conn.getResponseCode();
			System.out.println("responseCode ," + responseCode);
			
			BufferedReader buffRead = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;

			// Only status 200 yields a body; any other status that gets past getInputStream
			// returns null, and each caught exception also ends in null.
			if (responseCode == 200) {

				while ((line = buffRead.readLine()) != null) {				
					response += line;
					System.out.println(line);
				}					
			} else {
				response = null; 
			}
			buffRead.close();
			conn.disconnect();
			return response;
						
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String generateFeedbackRequest(String name, String email, String text) {
		
		StringBuilder postDataBuilder = new StringBuilder();

		// Only name, email and text are URL-encoded; the fixed version and the Globals values are
		// appended as they are, so they must not contain & or =.
		postDataBuilder.append("name").append("=").append(encodeString(name));
		postDataBuilder.append("&email").append("=").append(encodeString(email));
		postDataBuilder.append("&text").append("=").append(encodeString(text));
		postDataBuilder.append("&app_version").append("=").append("1.1");
		postDataBuilder.append("&udid").append("=").append(Globals.udid);
		postDataBuilder.append("&device").append("=").append(Globals.device);
		postDataBuilder.append("&os_version").append("=").append(Globals.os_version);
		
		System.out.println("generateRequest = " + postDataBuilder.toString());

		return postDataBuilder.toString();
	}
	
	public static String generateStartRequest(String token) {
		
		StringBuilder postDataBuilder = new StringBuilder();

		postDataBuilder.append("app_version").append("=").append("1.1");
		postDataBuilder.append("&udid").append("=").append(Globals.udid);
		postDataBuilder.append("&device").append("=").append(Globals.device);
		postDataBuilder.append("&os").append("=").append("Android");
		postDataBuilder.append("&os_version").append("=").append(Globals.os_version);
		postDataBuilder.append("&loc").append("=").append(Globals.loc);
		// The token is appended unencoded after the device fields.
		postDataBuilder.append("&token").append("=").append(token);
		postDataBuilder.append("&type").append("=").append("android");		
		
		System.out.println("generateStartRequest = " + postDataBuilder.toString());

		return postDataBuilder.toString();
	}	
	
	private static String encodeString(String str) {

		String encodedStr = null;

		try {
			// UTF-8 is a charset every Java platform must support, so the catch, which would leave
			// null, is not expected to run.
			encodedStr = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}

		return encodedStr;
	}
}
