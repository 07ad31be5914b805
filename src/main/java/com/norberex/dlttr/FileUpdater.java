package com.norberex.dlttr;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUpdater {

	/**
	 * Copies the asset to a file of the same name in the app's files dir; returns that file's
	 * absolute path, or null when the copy fails.
	 */
	public static String copyAssets(Context context, String assetName) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File file = new File(context.getFilesDir(), assetName);
			in = context.getAssets().open(assetName);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.d("FileUpdater", e.toString());
			return null;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}
}
