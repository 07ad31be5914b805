/*
 * Fetches a URL with HttpURLConnection and streams the body into the app's files dir, under the
 * name given by setFileName, which has to be called first. Any exception, such as a null file name
 * or a network call made on the main thread, is logged and turns into a null result.
 */
package com.norberex.dlttr;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image into the app's files dir.
 */
public class ImageLoader {

	private String mFileName;

	public void setFileName(String fileName) {
		this.mFileName = fileName;
	}

	/**
	 * Returns the saved file's Uri string, or null on any failure.
	 */
	public String loadImage(String url) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			File file = new File(AppActivity.getContext().getFilesDir(), mFileName);
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Only an exact 200 is accepted, and it is checked before the file is opened, so a 404
			// leaves no file behind.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return Uri.fromFile(file).toString();
		} catch (Exception e) {
			Log.d("ImageLoader", e.toString());
			return null;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
			}
			if (conn != null) conn.disconnect();
		}
	}
}
