/*
 * Runs HTTP GET and POST requests off the main thread with AsyncTask, reads the whole body as text
 * and hands it to a ResponseListener in onPostExecute. Failures are not thrown to the caller: each
 * task returns a string starting with "error", and onPostExecute sends any result with that prefix
 * to onError and the rest to onSuccess. A body that itself begins with "error" is therefore
 * reported through onError.
 */
package com.brirazo.dashcam.network;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.brirazo.dashcam.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {

	public interface ResponseListener {
		void onSuccess(String result);
		void onError(String error);
	}

	/**
	 * Milliseconds: a 3 s connect timeout, a 20 s read timeout, and 10 s for the confirm request.
	 */
	private static final Integer CONNECT_TIMEOUT = 3000;
	private static final Integer GET_CONNECT_TIMEOUT = CONNECT_TIMEOUT;
	private static final Integer READ_TIMEOUT = 20000;
	private static final Integer CONFIRM_CONNECT_TIMEOUT = 10000;

	private static final String TAG = HttpHelper.class.getSimpleName();

	/**
	 * Returns at once and the listener is called later. AsyncTask.execute must be invoked on the
	 * main thread.
	 */
	public static void get(final String url, ResponseListener listener) {
		Logger.debugTagged(TAG, "request get url : " + url, true);

		new GetTask(listener).execute(url);
	}
	
	/**
	 * A null requestParams throws inside doInBackground and comes back through onError as an error
	 * string.
	 */
	public static void post(final String url, final String requestParams, ResponseListener listener) {
		Logger.debugTagged(TAG, "request post url : " + url, true);
		Logger.debugTagged(TAG, "request post params : " + requestParams, true);

		new PostTask(listener).execute(url, requestParams);
	}

	private static class PostTask extends AsyncTask<String, Void, String> {

		ResponseListener listener;

		PostTask(ResponseListener listener) {
			this.listener = listener;
		}

		@Override
		protected String doInBackground(String... params)
		{
			HttpURLConnection conn = null;
			StringBuilder out = new StringBuilder();
			char[] buffer = new char[8192];
			BufferedReader rd = null;
			try {
				URL url = new URL(params[0]); //request webservice
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				// Only the exact value "?stage1_confirm" gets the longer connect timeout; any
				// other value gets 3 s.
				if(params[1].equals("?stage1_confirm")) {
					conn.setConnectTimeout(CONFIRM_CONNECT_TIMEOUT);
				} else {
					conn.setConnectTimeout(CONNECT_TIMEOUT);
				}
				conn.setReadTimeout(READ_TIMEOUT);
				conn.setDoInput(true);
				// The parameters travel in a request header named Params; no request body is
				// written.
				conn.setRequestProperty("Params", params[1]);

				// Sends the request and blocks until the status line arrives or a timeout fires.
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					rd = new BufferedReader(new InputStreamReader(is));

					int read = 0;
					// Appends up to 8192 chars per read until read returns -1 at end of stream.
					while ((read = rd.read(buffer, 0, buffer.length)) > 0)
					{
						out.append(new String(buffer, 0, read));
					}

					rd.close();

					// An empty body, or one starting with "Failed", becomes an error string, so
					// the listener gets onError.
					if(TextUtils.isEmpty(out.toString())) return "error : response empty";

					if(out.toString().startsWith("Failed")) return "error : response failed";

					Logger.debugAlways(out.toString());

					return out.toString();
				} else
					return "error : network response : " + conn.getResponseCode();
			} catch (Exception e) {

				// Any failure, such as a malformed URL, a timeout or an I/O error, becomes an
				// error string instead of propagating.
				return "error : " + e.getMessage();
			} finally {
				if (rd != null)
					try {
						rd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (conn != null)
					conn.disconnect();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// result is never null, because every path in doInBackground returns a string.
			if(listener != null) {
				if(result.startsWith("error")) {
					listener.onError(result);
				} else {
					listener.onSuccess(result);
				}
			}
			super.onPostExecute(result);
		}
	}

	private static class GetTask extends AsyncTask<String, Void, String> {
		ResponseListener listener;

		private GetTask(ResponseListener listener) {
			this.listener = listener;
		}

		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection conn = null;
			StringBuilder out = new StringBuilder();
			char[] buffer = new char[8192];

			BufferedReader rd = null;

			try {
				URL url = new URL(params[0]);
				conn = (HttpURLConnection)url.openConnection();
				if (conn == null) return out.toString();

				// The same read timeout as the POST, so a stalled answer cannot hold the task queue.
				conn.setConnectTimeout(GET_CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);

				int responseCode = conn.getResponseCode();
				Logger.debugTagged(TAG, "network response code : " + responseCode, true);
				if (responseCode == HttpURLConnection.HTTP_OK) {
					rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

					int read = 0;
					while ((read = rd.read(buffer, 0, buffer.length)) > 0)
					{
						out.append(new String(buffer, 0, read));
					}

					// Unlike the POST task, an empty body is returned as is and reaches onSuccess.
					return out.toString();
				} else {
					// A non-200 status yields an error string; the body of that response is not
					// read.
					return "error : responseCode " + responseCode;
				}
			} catch (Exception e) {
				return "error : " + e.getMessage();
			} finally {
				if (rd != null)
					try {
						rd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (conn != null)
					conn.disconnect();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Logs the whole response text before it is dispatched.
			Logger.debugTagged(TAG, "get response : " + result, true);

			if(listener != null) {
				if(result.startsWith("error")) {
					listener.onError(result);
				} else {
					listener.onSuccess(result);
				}
			}
			super.onPostExecute(result);
		}
	}
}
