/*
 * Sends one HTTP POST for each queued intent, to the URL in its "URL" extra, on the IntentService
 * worker thread. Only the reply's status code is checked. On a non-OK reply, a bad URL or any
 * exception, failure() reports back to the caller and appends the error to the log file through
 * FileUtil. The caller picks the reply route through its extras: a broadcast action, with an
 * optional package, or else a PendingIntent that carries the payload and result code. An OK reply
 * only clears the status text, and nothing is sent back.
 */
package com.welnofen.rokujuice;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class HTTPIntentService extends IntentService {
	
	private static final String TAG = "-RokuIS-";
	
	/**
	 * Reset at the start of each intent. It ends as "" after an OK reply, or holds the error text
	 * of the last failure.
	 */
	public String status_msg;
	public String xmlString;
	FileUtil futil = new FileUtil();
	/**
	 * One parameter set, shared by every client built in onHandleIntent.
	 */
	private HttpParams httpParameters = new BasicHttpParams();
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public HTTPIntentService() {
		super("HTTPIntentService");
	}
	
	/**
	 * Returns "" if UTF-8 encoding is reported as unsupported.
	 */
	private String DoEncode(String sIn)	{
		String sOut = "";
		try {
			sOut = URLEncoder.encode(sIn,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sOut;
	}
	
	public void DebugMsg(String sMsg) {
		Log.w(TAG, sMsg);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String sURL = "unknown";
		status_msg = "";
		Message msg = new Message();
		Bundle extras = intent.getExtras();
		if (extras!=null)	{
			sURL=extras.getString("URL");
		}
		// Line breaks are removed because the request parses this string. A URL it cannot parse
		// throws from the HttpPost constructor and is reported by the last catch.
		sURL = sURL.replaceAll("\\n", "");
		DefaultHttpClient client = null;
		try
		{
			HttpPost httppost = new HttpPost(sURL);
			if (httppost != null && sURL != null) {
				client = new DefaultHttpClient(httpParameters);
				HttpResponse response = client.execute(httppost);
				final StatusLine stline = response.getStatusLine();
				// A missing status line is treated as a bad request, so it takes the error path like
				// any other reply that is not OK.
				final int status = (stline == null) ? HttpStatus.SC_BAD_REQUEST : stline.getStatusCode();
				if (status != HttpStatus.SC_OK) {
	                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
	                // The error body is read into memory so the server's own text can go into
	                // status_msg.
	                response.getEntity().writeTo(ostream);
	                status_msg = "SendRequest HTTP CLIENT error: " + ostream.toString();
					DebugMsg(" - SendRequest - Bad Status -" + status_msg + ", URL=" + sURL);
					// arg1 holds 1 for success and 2 for failure.
					msg.arg1 = 2;
					failure(intent, sURL);
				} 
				else {
		            status_msg = "";
		            msg.arg1 = 1;
				}
			} else {
				status_msg = "OnHandleEvent Error, Invalid URL: " + sURL;
				DebugMsg("OnHandleEvent Error, Invalid URL: " + sURL);
				msg.arg1 = 2;
				failure(intent, sURL);
			}
		}
		catch (ClientProtocolException cpe)
		{
        	// ClientProtocolException is a subclass of IOException, so this catch must stay before
        	// the IOException catch to be reached.
        	msg.arg1 = 2;
            status_msg = cpe.getMessage();
            DebugMsg("HTTPIntentService: " + status_msg + ", URL=[" + sURL + "]");
            failure(intent, "HTTPIntentService: " + status_msg + ". Please use Report A Problem menu. URL=" + sURL );
		}
		catch (IOException e)
		{
			msg.arg1 = 2;
			status_msg = e.getMessage();
			DebugMsg("HTTPIntentService :" + status_msg + ", URL=[" + sURL + "]");
            failure(intent, "HTTPIntentService: " + status_msg + ". Please use Report A Problem menu. URL=" + sURL );
		}
		catch(Exception except) {
		    // Catches runtime errors, such as a URL the request cannot parse.
		    msg.arg1 = 2;
		    status_msg = except.getMessage();
            DebugMsg("HTTPIntentService: " + status_msg + ", URL=[" + sURL + "]");
            failure(intent, "HTTPIntentService: " + status_msg + ". Please use Report A Problem menu. URL=" + sURL );
        }
		finally {
			// Released after the reply's body is read, and when the request throws.
			if (client != null) client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Returns null after logging when the string is not a valid URL.
	 */
	private URL getURL(String _url)	{
		URL url = null;
		try {
			url = new URL(_url);
		} catch (MalformedURLException e)	{
			DebugMsg("Episode URL badly formed.");
		}
		return url;
	}

	private void success(Intent intent, String p) {
		// Reports SettingsValues.SUCCESS as the result code.
		send(intent, p, SettingsValues.SUCCESS);
	}

	private void failure(Intent intent, String p) {
		// Reports result code -1, then appends the payload to the log file through FileUtil.
		send(intent, p, -1);
		if (futil != null)  {
		    futil.WriteToLogFile("HTTPIntentService Error: " + p);
		}
	}

	private void send(Intent intent, String p, int result) {
		// A BROADCAST_ACTION extra on the caller's intent selects a broadcast reply over the
		// PendingIntent.
		String broadcast = intent.getStringExtra("com.welnofen.rokuphone.BROADCAST_ACTION");
		Intent msg = new Intent();

		msg.putExtra("com.welnofen.rokuphone.PAYLOAD", p);
		msg.putExtra("com.welnofen.rokuphone.RESULT_CODE", result);

		// Without a broadcast action, the reply goes through the caller's PendingIntent. If that
		// extra is absent too, nothing is delivered.
		if (broadcast == null) {
			PendingIntent reply = intent.getParcelableExtra("com.welnofen.rokuphone.PENDING_RESULT");

			if (reply != null) {
				try {
					// The real outcome travels in the RESULT_CODE extra. A cancelled reply is
					// dropped silently.
					reply.send(this, Activity.RESULT_OK, msg);
				} 
				catch (PendingIntent.CanceledException e) {
				}
			}
		}
		else {
			// Limits the broadcast to the caller's package. With no package extra,
			// setPackage(null) leaves delivery unrestricted.
			msg.setPackage(intent.getStringExtra("com.welnofen.rokuphone.BROADCAST_PACKAGE"));
			msg.setAction(broadcast);
			sendBroadcast(msg);
		}
	}
}
