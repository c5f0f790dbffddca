/*
 * Fetches HTTP resources with 30-second connect and read timeouts, either synchronously as text
 * through getConnect or as a background AsyncTask that hands an open stream to a
 * ConnectionListener. The task uses the URL given to the constructor, because doInBackground reads
 * that field and not its arguments. onPostExecute passes the stream, or null on an I/O failure, to
 * the listener, which must close it.
 */
package com.prisara.paychextlo.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.prisara.paychextlo.utils.interfaces.ConnectionListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Connection extends AsyncTask<String, Void, BufferedInputStream>{
	private ConnectionListener invoker;
	private String url;
	private static final int timeout = 30;

	public Connection(ConnectionListener _invoker, String _url) throws Exception {
		this.invoker = _invoker;
		this.url = _url;
	}

	/**
	 * Blocks the calling thread; returns the whole body with each line ending in a newline, or
	 * null on any error such as a bad URL or an HTTP error status.
	 */
	public static String getConnect(String url) {
		Log.i(Commons.TAG, "getConnect -> " + url);
		BufferedInputStream inputFile = null;

		try {
			HttpURLConnection urlCon = (HttpURLConnection)(new URL(url).openConnection());
			urlCon.setConnectTimeout(timeout * 1000);
			urlCon.setReadTimeout(timeout * 1000);
			inputFile = new BufferedInputStream(urlCon.getInputStream());
			return convertStreamToString(inputFile);
		} catch (Exception e) {
			return null;
		}finally{
			try {
				if (inputFile != null) inputFile.close();
			} catch (IOException e) {}
		}
	}

	public BufferedInputStream getStream(String url) throws IOException{
		Log.i(Commons.TAG, "getConnect -> " + url);
		HttpURLConnection urlCon = (HttpURLConnection)(new URL(url).openConnection());
		urlCon.setConnectTimeout(timeout * 1000);
		urlCon.setReadTimeout(timeout * 1000);
		return new BufferedInputStream(urlCon.getInputStream());
	}

	/**
	 * Decodes with the platform default charset and closes the given stream; a read error is
	 * printed and the text read so far is returned.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	@Override
	protected BufferedInputStream doInBackground(String... params) {
		BufferedInputStream result = null;
		try {
			result = getStream(this.url);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(BufferedInputStream result) {
		this.invoker.ready(result);
	}
}
