package com.welnofen.rokujuice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RokuHTTP {

	/**
	 * These values are sent as both arg1 and what of the handler Message, so each must stay
	 * distinct.
	 */
	public static final int HTTP_STATUS_OK_SEND_KEY = 1;
	public static final int HTTP_STATUS_ERROR_SEND_KEY_PRESS = 2;
	public static final int HTTP_STATUS_ERROR_SEND_KEY_UP = 3;
	public static final int HTTP_STATUS_ERROR_SEND_KEY_DOWN = 4;
	public static final int HTTP_STATUS_ERROR_QUERY_APPS = 5;
	public static final int HTTP_STATUS_OK_QUERY_APPS = 6;
	public static final int HTTP_STATUS_OK_LOCATE = 121;
	public static final int HTTP_STATUS_ERROR_LOCATE = 122;
	public static final int HTTP_STATUS_OK_SEND_INPUT = 132;
	public static final int HTTP_STATUS_ERROR_SEND_INPUT = 131;
	public static final int HTTP_STATUS_URLSHARE_OK = 141;
	public static final int HTTP_STATUS_URLSHARE_FAIL = 142;
	public static final int HTTP_STATUS_RSS_PARSE_OK = 151;
	public static final int HTTP_STATUS_RSS_PARSE_FAIL = 152;
	/**
	 * The value is in milliseconds. It is applied to both the connect and the read timeout of the
	 * apps query only.
	 */
	public static final int TIMEOUT_QUERY_APPS = 6000;
	
	public static final String PROC_QUERY_APPS = "query/apps";
	public static final String PROC_LAUNCH = "launch/";
	public static final String PROC_KEY_PRESS = "keypress/";
	public static final String PROC_KEY_UP = "keyup/";
	public static final String PROC_KEY_DOWN = "keydown/";
	public static final String PROC_KEY_ANDROID = "key";
	public static final String PROC_INPUT = "input";
	public static final String PROC_TOUCH = "touch";

	private String RokuIPAddress; 
	private String RokuURL;
	private int RokuPort;
	public String xmlString;
	public String status_msg;
	private Context mainActivity;
	private HttpParams httpParameters;
	/**
	 * This is static, so it is shared by all instances and written from worker threads. It holds
	 * the last error from any request.
	 */
	public static String sErrorString = null;
	
    FileUtil futil;
	
    
    /**
     * Constructor 
     * 
     * @param IPaddress
     * @param sPort
     * @param c
     */
	public RokuHTTP(String IPaddress, String sPort, Context c) {
		RokuIPAddress = IPaddress;
		// A null or empty port falls back to the default. A non-numeric port throws
		// NumberFormatException out of the constructor.
		if (sPort != null && sPort.length() >=1 ) {
			RokuPort = Integer.parseInt(sPort);
		} else {
			RokuPort = DeviceManager.DEVICE_PORT_ROKU;
		}
		mainActivity = c;
	    futil = new FileUtil();
		RokuURL = "http://" + RokuIPAddress + ":" + String.valueOf(RokuPort) + "/";
		// Shared by launchApp, SendInput and GetWebPage
		httpParameters = new BasicHttpParams();
	}
	
    /**
     * Set Roku IP Address
     * 
     * @param IPaddressString
     * @param s
     */
	public void SetIPAddress(String IPaddressString, String s) {
		RokuIPAddress = IPaddressString;
		if (s != null && s.length() >=1 ) {			
			RokuPort = Integer.parseInt(s);
		} else {
			RokuPort = DeviceManager.DEVICE_PORT_ROKU;
		}
		// RokuURL is cached, so it has to be rebuilt here. Otherwise later requests would still go
		// to the old address.
		RokuURL = "http://" + RokuIPAddress + ":" + String.valueOf(RokuPort) + "/";
	}
	
    /**
     * Get Roku IP Address
     * 
     * @return string
     */
	public String GetIPAddress() {
		return RokuIPAddress;
	}

	public String GetPort() {
		return String.valueOf(RokuPort);
	}

	
	/**
	 * Query Roku for channel apps
	 * 
	 * @param handler
	 */
	public boolean QueryApps (final Handler handler) {
		boolean bStatus = false;
		final Message msg = new Message();
		status_msg = "";
		xmlString = null;
		if (!ValidateIPAddress(RokuIPAddress)) {
            DebugMsg("QueryApps failed.  Invalid Roku address.");
            return bStatus;
            }

		try {

		Thread t = new Thread() {
			public void run() {

				String sURL = RokuURL + PROC_QUERY_APPS;
				DebugMsg("in query apps thread. URL = " + sURL);
				DefaultHttpClient httpclient = null;
				try {
					// call HTTP
					HttpGet httpRequest = new HttpGet(sURL);
					// Own parameters with longer timeouts for the apps query
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_QUERY_APPS);
					HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_QUERY_APPS);
					httpclient = new DefaultHttpClient(httpParameters);
					HttpResponse response = httpclient.execute(httpRequest);
					if (response == null) {
						msg.arg1 =HTTP_STATUS_ERROR_QUERY_APPS;
						status_msg = "Invalid request";
						sErrorString = status_msg;
					} else {
					int status = response.getStatusLine().getStatusCode();
				    StatusLine statusLine = response.getStatusLine();
			        status = statusLine == null ? HttpStatus.SC_BAD_REQUEST : statusLine.getStatusCode();
				    if (status ==HttpStatus.SC_OK) {  // successfull HTTP call.  Package response into xml string.
						status_msg = "";
					    BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					    StringBuffer sb = new StringBuffer("");
					    String line = "";
					    String NL = System.getProperty("line.separator");
					    // readLine strips line endings, and each line is re-terminated with the
					    // platform separator. The stored text therefore ends with a separator even
					    // when the body did not.
					    while ((line = in.readLine()) != null) {
					        sb.append(line + NL);
					    }
					    in.close();
					    xmlString = sb.toString();
					    msg.arg1 =(HTTP_STATUS_OK_QUERY_APPS);
				    } else {  // There was an error
				    	HttpEntity entity = response.getEntity();
						ByteArrayOutputStream ostream = new ByteArrayOutputStream();
						entity.writeTo(ostream);
						sErrorString = ostream.toString();
						status_msg = "Query Apps HTTP CLIENT error: " + sErrorString;
						msg.arg1 =HTTP_STATUS_ERROR_QUERY_APPS;
				    	}			
					}
				} catch (ClientProtocolException e) {
					msg.arg1 =HTTP_STATUS_ERROR_QUERY_APPS;
					status_msg = e.getMessage() + ". Please use Report A Problem menu. " +   "URL = [" + sURL + "]";
	                if (futil != null)  futil.WriteToLogFile(status_msg);
					sErrorString = status_msg;
				} catch (IOException e) {
					msg.arg1 =HTTP_STATUS_ERROR_QUERY_APPS;
					status_msg = e.getMessage() + ". Please use Report A Problem menu. " + "URL = [" + sURL + "]";
	                if (futil != null)  futil.WriteToLogFile(status_msg);
					sErrorString = status_msg;
				} catch (Exception e) {
					msg.arg1 =HTTP_STATUS_ERROR_QUERY_APPS;
					status_msg = e.getMessage() + ". Please use Report A Problem menu. " + "URL = [" + sURL + "]"; 
	                if (futil != null)  futil.WriteToLogFile(status_msg);
					sErrorString = status_msg;
				} finally {
					// Close connection, on every path.
					if (httpclient != null) httpclient.getConnectionManager().shutdown();
				}
				msg.what = msg.arg1;
				handler.sendMessage(msg);
			}
		};
		t.start();
		bStatus = true;
		} catch (Exception e) {
			e.printStackTrace();
			status_msg = e.getMessage();
			if (status_msg == null) status_msg = "";
			bStatus = false;
		}
		return bStatus;
	}
	
	
	/**
	 * Accept all key commands for Android keys
	 * 
	 * @param keyCode - android keycode
	 * @param keyAction - android key action
	 * @param sCharacters - string of alphanumeric characters in text field for text entry or voice recognition
	 * @param handler
	 * @return boolean status
	 */
	public boolean SendKeyAndroid(int keyCode, int keyAction, String sCharacters, final Handler handler) {
		boolean bStatus = false;
		if (!ValidateIPAddress(RokuIPAddress)) {
            DebugMsg("SendKeyPress failed.  Invalid Roku address.");
            return bStatus;
            }
		status_msg = "";
		final Message msg = new Message();
        String sURL = RokuURL + PROC_KEY_ANDROID;
        sURL = sURL + "?key=" + String.valueOf(keyCode);
        sURL = sURL + "&action=" + String.valueOf(keyAction);
        // The characters are only sent with ACTION_MULTIPLE. For other actions sCharacters is
        // ignored.
        if (keyAction == android.view.KeyEvent.ACTION_MULTIPLE) {
			if (sCharacters != null) {
				sURL = sURL + "&string=" + DoEncode(sCharacters);
			}
			
        }

        // Initialize intent to invoke IntentService for HTTP GET request 
        Intent intent = new Intent(mainActivity, HTTPIntentService.class);
        intent.putExtra("URL", sURL );
        intent.putExtra(
                "com.welnofen.rokuphone.BROADCAST_ACTION",
                "com.welnofen.rokuphone.PRIVATE_BROADCAST_ACTION");
        intent.putExtra(
                "com.welnofen.rokuphone.BROADCAST_PACKAGE",
                "com.welnofen.rokujuicedemo");
        // Start IntentService to perform Http Get call in background
        mainActivity.startService(intent);
		bStatus = true;
		return bStatus;
	}
	
    /**
     * Launch app on Roku TV
     * 
     * @param sAppID
     */
    public void launchApp(final String sAppID) {

		if (!ValidateIPAddress(RokuIPAddress)) {
            String sErrorMsg = "launchApp failed.  Invalid Roku address: " + RokuIPAddress;
            DebugMsg(sErrorMsg);
            if (futil != null)  futil.WriteToLogFile(sErrorMsg);
            return;
            }
        // Create HTTP connection
        Thread t = new Thread() {
            public void run() {

            String sURL = RokuURL + PROC_LAUNCH + sAppID;
	        // This shares httpParameters with SendInput and GetWebPage, so any change to those
	        // parameters affects all three.
	        HttpClient httpclient = new DefaultHttpClient(httpParameters);
	        HttpPost httppost = new HttpPost(sURL);						
	        try {
	        	// Add your data
	        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
	            // Execute HTTP Post Request
	            HttpResponse response = httpclient.execute(httppost);
	            int status_code = response.getStatusLine().getStatusCode();
	            String status_message = response.getStatusLine().getReasonPhrase();  
	            // Any status from 200 to 399 counts as success. Failures are only written to the
	            // log file, and no message is sent to a caller.
	            if ( !((status_code >= 200) && (status_code <= 399)) ) {
	                String sErrorMsg = "Error launching app: " + sURL + ". " + status_message;
	                if (futil != null)  futil.WriteToLogFile(sErrorMsg);
	            } else {
	            	// Not doing anything with http return if no errors, but need to do this
	            	String response_body = EntityUtils.toString(response.getEntity());
	            }
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
                String sErrorMsg = "Error launching app: " + sURL + ". " + e.getMessage();
                if (futil != null)  futil.WriteToLogFile(sErrorMsg);
	        } catch (IOException e) {
                String sErrorMsg = "Error launching app: " + sURL + ". " + e.getMessage();
                if (futil != null)  futil.WriteToLogFile(sErrorMsg);
	        	e.printStackTrace();
	        } catch (Exception e) {
                String sErrorMsg = "Error launching app: " + sURL + ". " + e.getMessage();
                if (futil != null)  futil.WriteToLogFile(sErrorMsg);
	        	e.printStackTrace();
	        }
	        httpclient.getConnectionManager().shutdown();
            }
        };
        t.start();
        }

    
	/**
	 * Send any input to the Roku: YouTube video, Plex video, or photo.
	 * 
	 * @param host
	 * @param port - port number on the Roku device
	 * @param sPath - local filename plus extension - for example, photo.jpg, or youtube ID.
	 * @param sTitle
	 * @param sArtist
	 * @param sAlbum
	 * @param sType - image, video
	 * @param handler
	 * @return boolean status
	 */
	public boolean SendInput (final String host, final String port, final String sPath, final String sTitle, 
							  final String sArtist, final String sAlbum, final String sType, final Handler handler) {
		boolean bStatus = false;
		if (!ValidateIPAddress(RokuIPAddress)) {
            DebugMsg("SendInput failed.  Invalid Roku address.");
            return bStatus;
            }		

		final Message msg = new Message();
		Thread t = new Thread() {
			public void run() {

				String sURL ="";
				try {
					sURL = RokuURL + PROC_INPUT;
					// host and port go into the query unencoded. The other values are encoded, so
					// "my photo.jpg" becomes "my+photo.jpg".
					sURL = sURL + "?" + "host=" + host;
					sURL = sURL + "&" + "port=" + port;
					sURL = sURL + "&" + "path=" + URLEncoder.encode(sPath, "UTF-8");
					sURL = sURL + "&" + "title=" + URLEncoder.encode(sTitle, "UTF-8");
					sURL = sURL + "&" + "artist=" + URLEncoder.encode(sArtist, "UTF-8");
					sURL = sURL + "&" + "album=" + URLEncoder.encode(sAlbum, "UTF-8");
					sURL = sURL + "&" + "type=" + URLEncoder.encode(sType, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// Send without any URL encoding
					sURL = RokuURL + PROC_INPUT;
				    sURL = sURL + "?" + "host=" + host;
				    sURL = sURL + "&" + "port=" + port;
				    sURL = sURL + "&" + "path=" + sPath.replaceAll(" ", "+");
				    e.printStackTrace();
				}

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
		        HttpPost httppost = new HttpPost(sURL);						
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        try {
		        	// Add your data
		        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		            // Execute HTTP Post Request
		            HttpResponse response = httpclient.execute(httppost);
		            int status_code = response.getStatusLine().getStatusCode();
		            String status_message = response.getStatusLine().getReasonPhrase();  
		            // Same 200 to 399 success range as launchApp. On error, msg.obj carries the
		            // text for the handler.
		            if ( !((status_code >= 200) && (status_code <= 399)) ) {
		                // Error
		                String sErrorMsg = "Error with send input: " + sURL + ". " + status_message;
		                if (futil != null)  futil.WriteToLogFile(sErrorMsg);
		                msg.obj = sErrorMsg;
		    			msg.arg1 =HTTP_STATUS_ERROR_SEND_INPUT;
		            } else {
		            	// Not doing anything with http return if no errors, but need to do this
		            	String response_body = EntityUtils.toString(response.getEntity());
		    			msg.arg1 =HTTP_STATUS_OK_SEND_INPUT;
		            	
		            }
		        } catch (UnsupportedEncodingException e) {
					msg.arg1 = HTTP_STATUS_ERROR_SEND_INPUT;
					msg.obj = e.toString();
					DebugMsg(e.toString());
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					msg.arg1 = HTTP_STATUS_ERROR_SEND_INPUT;
					msg.obj = e.toString();
					DebugMsg(e.toString());
					e.printStackTrace();
		        } catch (IOException e) {
					msg.arg1 = HTTP_STATUS_ERROR_SEND_INPUT;
					DebugMsg(e.toString());
					e.printStackTrace();
					msg.obj = e.toString();
		        }
		        httpclient.getConnectionManager().shutdown();
				msg.what = msg.arg1;
				// A path of "nothing" suppresses the handler message, so the request is still sent
				// but no result is reported.
				if (!sPath.equals("nothing"))  handler.sendMessage(msg);
			}
		};
		t.start();
		bStatus = true;
		return bStatus;
	}

	/**
	 * Launch touch event to control the Roku TV
	 * 
	 * @param int action - android event action
	 * @param float x - x position of touch
	 * @param float y - y position of touch
	 * @param int metastate - android metastate
	 * @param handler
	 * @return boolean status
	 */
	public boolean SendTouchEvent(final int action, final float x, final float y, 
								  final int metastate, final Handler handler) {
		status_msg = "";
        // Unlike the key methods, this sends without validating the address. The floats go through
        // String.valueOf, so 12.5f becomes "12.5".
        String sURL = RokuURL + PROC_TOUCH;
        sURL = sURL + "?action=" + String.valueOf(action);
        sURL = sURL + "&x=" + String.valueOf(x);
        sURL = sURL + "&y=" + String.valueOf(y);
        sURL = sURL + "&metastate=" + String.valueOf(metastate);

        boolean bStatus = false;
        
        // Initialize intent to invoke IntentService for HTTP GET request 
        Intent intent = new Intent(mainActivity, HTTPIntentService.class);
        intent.putExtra("URL", sURL );
        intent.putExtra(
                "com.welnofen.rokuphone.BROADCAST_ACTION",
                "com.welnofen.rokuphone.PRIVATE_BROADCAST_ACTION");
        intent.putExtra(
                "com.welnofen.rokuphone.BROADCAST_PACKAGE",
                "com.welnofen.rokujuicedemo");
        // Start IntentService to perform Http Get call in background
        mainActivity.startService(intent);

		// bStatus is never set to true, so this returns false even after the service has been
		// started.
		return bStatus;
	}

	
	
	public boolean SendKeyPress(String sKey, final Handler handler) {
		boolean bStatus = false;
		if (!ValidateIPAddress(RokuIPAddress)) {
            DebugMsg("SendKeyPress failed.  Invalid Roku address.");
            return bStatus;
            }
		status_msg = "";
		final Message msg = new Message();
        // The key name is URL-encoded into the path, so a literal character key with a space or
        // comma survives.
        String sURL = RokuURL + PROC_KEY_PRESS + DoEncode(sKey);

        // Initialize intent to invoke IntentService for HTTP GET request 
        Intent intent = new Intent(mainActivity, HTTPIntentService.class);
        intent.putExtra("URL", sURL );
        intent.putExtra(
                "com.welnofen.rokuphone.BROADCAST_ACTION",
                "com.welnofen.rokuphone.PRIVATE_BROADCAST_ACTION");
        intent.putExtra(
                "com.welnofen.rokuphone.BROADCAST_PACKAGE",
                "com.welnofen.rokujuicedemo");
        // Start IntentService to perform Http Get call in background
        mainActivity.startService(intent);
		bStatus = true;
		return bStatus;
	}
	
	/**
	 * There is no address check here. The method returns true once the service is started,
	 * whatever the outcome.
	 */
	public boolean SendKeyDown(final String sKey, final Handler handler) {
		status_msg = "";
		final Message msg = new Message();
		String sURL = RokuURL + PROC_KEY_DOWN + DoEncode(sKey);
        Intent intent = new Intent(mainActivity, HTTPIntentService.class);
        intent.putExtra("URL", sURL );
        intent.putExtra(
                "com.welnofen.rokuphone.BROADCAST_ACTION",
                "com.welnofen.rokuphone.PRIVATE_BROADCAST_ACTION");
        intent.putExtra(
                "com.welnofen.rokuphone.BROADCAST_PACKAGE",
                "com.com.welnofen.rokuphonebuddy");
        // Start IntentService to perform Http Get call in background
        mainActivity.startService(intent);
		return true;
	}

	
	/**
	 * not_used and handler take no part in the request. The result is always true.
	 */
	public boolean SendKeyUp(String sKey, final Handler handler, final boolean not_used) {
		final Message msg = new Message();
		status_msg = "";
        String sURL = RokuURL + PROC_KEY_UP + DoEncode(sKey);
        
        // Initialize intent to invoke IntentService for HTTP GET request 
        Intent intent = new Intent(mainActivity, HTTPIntentService.class);
        intent.putExtra("URL", sURL );
        intent.putExtra(
                "com.welnofen.rokuphone.BROADCAST_ACTION",
                "com.welnofen.rokuphone.PRIVATE_BROADCAST_ACTION");
        intent.putExtra(
                "com.welnofen.rokuphone.BROADCAST_PACKAGE",
                "com.com.welnofen.rokuphonebuddy");
        // Start IntentService to perform Http Get call in background
        mainActivity.startService(intent);
		return true;
	}
	
	public static final boolean ValidateIPAddress(String IPAddress)
	{
		boolean bStatus = true;
		if (IPAddress != null) {
			String[] parts = RokuHTTP.removeSpaces(IPAddress).split("\\.");
			if (parts.length != 4) {	
				bStatus = false;
			} else {
				for (String s : parts) {
					int i;
					try {
						i = Integer.parseInt(s);
					} catch (NumberFormatException e1) {
						bStatus = false;
						break;
					}
					if ((i < 0) || (i > 255)) {
						bStatus = false;
						break;
					}
				}
			}
		} else {
			bStatus = false;
		}
		return bStatus;
	}
	
	public static final int LastNumberOfIPAddress(String IPAddress) {
		int last_number = 0;
		String[] parts = RokuHTTP.removeSpaces(IPAddress).split("\\.");
		if (parts.length == 4) {				
			try {
				last_number = Integer.parseInt(parts[3]);
			} catch (NumberFormatException e1) {
				last_number = 0;
			}
			if ((last_number < 0) || (last_number > 255)) {
				last_number = 0;
			}
		} 
		return last_number;
	}
	 public static String removeSpaces(String s) {
		 if (s == null) return "";
		 // A null input becomes "", so callers can split the result without a null check.
		 return s.replaceAll(" ","").replaceAll("(\\r|\\n)", "");
	}

	 /**
	  * Do URL encoding for any special characters such as whitespace and comma characters.
	  * @param origString
	  * @return
	  */
		private String DoEncode(String origString) {
			String encodedString = ""; 
			try {
				// URLEncoder turns a space into '+' and a comma into "%2C", so "Hello world,"
				// becomes "Hello+world%2C". On failure the result is "", and the request path then
				// ends with nothing.
				encodedString = URLEncoder.encode(origString, "UTF-8"); 
			} catch (UnsupportedEncodingException e) {
				encodedString = "";
				e.printStackTrace();
			}
			return encodedString;
		}

		/**
		 * Call the Roku device to get a web page.  XML entities in the returned data are unescaped.
		 * 
		 * @param sURL - url
		 * @param handler
		 * @return boolean status 
		 * 
		 */
		public boolean GetWebPage (final String sURL, final Handler handler, final int iSuccessFlag, 
				final int iFailureFlag, final boolean bDecrypt) {
			boolean bStatus = false;
			final Message msg = new Message();
			status_msg = "";
			xmlString = null;
			try {

				Thread t = new Thread() {
					public void run() {

						DefaultHttpClient httpclient = null;
						try {
							// call HTTP
							HttpGet httpRequest = new HttpGet(sURL);
							httpclient = new DefaultHttpClient(httpParameters);
							HttpResponse response = httpclient.execute(httpRequest);
							if (response == null) {
								msg.arg1 =iFailureFlag;
								status_msg = "Invalid request";
								sErrorString = status_msg;
							} else {
								int status = response.getStatusLine().getStatusCode();
								StatusLine statusLine = response.getStatusLine();
								// A missing status line is treated as a bad request and takes the
								// error branch.
								status = statusLine == null ? HttpStatus.SC_BAD_REQUEST : statusLine.getStatusCode();
								if (status ==HttpStatus.SC_OK) {  // successfull HTTP call.  Package response into xml string.
									status_msg = "";
									BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
									StringBuffer sb = new StringBuffer("");
									String line = "";
									String NL = System.getProperty("line.separator");
									while ((line = in.readLine()) != null) {
										sb.append(line + NL);
									}
									in.close();
									String result = sb.toString();
									// xmlString is assigned on the worker thread. Read it only
									// after the iSuccessFlag message arrives.
									xmlString = unescapeXML(result);
									msg.arg1 =(iSuccessFlag);
								} else {  // There was an error
									HttpEntity entity = response.getEntity();
									ByteArrayOutputStream ostream = new ByteArrayOutputStream();
									entity.writeTo(ostream);
									sErrorString = ostream.toString();
									// The message text is shared with QueryApps, so it says "Query
									// Apps" for any page.
									status_msg = "Query Apps HTTP CLIENT error: " + sErrorString;
									msg.arg1 = iFailureFlag;
								}			
							}
						} catch (ClientProtocolException e) {
							msg.arg1 =iFailureFlag;
							status_msg = e.getMessage(); 
							sErrorString = status_msg;
							e.printStackTrace();
						} catch (IOException e) {
							msg.arg1 =iFailureFlag;
							status_msg = e.getMessage(); 
							sErrorString = status_msg;
							e.printStackTrace();
						} finally {
							// Close connection, on every path.
							if (httpclient != null) httpclient.getConnectionManager().shutdown();
						}
						msg.what = msg.arg1;
						handler.sendMessage(msg);
					}
				};
				t.start();
				bStatus = true;
			} catch (Exception e) {
				e.printStackTrace();
				status_msg = e.getMessage();
				if (status_msg == null) status_msg = "";
				bStatus = false;
			}
			return bStatus;
		}
		
		
		/**
		 * Replace decimal and hexadecimal character references and the builtin XML entities with their characters.
		 * @param xml
		 * @return
		 */
	    public static String unescapeXML(final String xml)
	    {
	        // The pattern takes everything from '&' up to the next ';', so "AT&T; ok" yields the
	        // name "T", which is unknown and written back unchanged. Decimal and hexadecimal references
	        // are converted, so "&#65;" and "&#x41;" become "A" and "&lt;" becomes "<".
	        Pattern xmlEntityRegex = Pattern.compile("&(#?)([^;]+);");
	        //Unfortunately, Matcher requires a StringBuffer instead of a StringBuilder
	        StringBuffer unescapedOutput = new StringBuffer(xml.length());

	        Matcher m = xmlEntityRegex.matcher(xml);
	        Map<String,String> builtinEntities = null;
	        String entity;
	        String hashmark;
	        String ent;
	        while (m.find()) {
	            ent = m.group(2);
	            hashmark = m.group(1);
	            if ((hashmark != null) && (hashmark.length() > 0)) {
	                //Decimal or hexadecimal char
	                int code = (ent.startsWith("x") || ent.startsWith("X")) ? Integer.parseInt(ent.substring(1), 16) : Integer.parseInt(ent);
	                entity = Character.toString ((char) code);
	            } else {
	                // The builtin map is built lazily, at most once per call, and only when a
	                // named entity is met.
	                if (builtinEntities == null) {
	                    //Initialized, if needed, the builtin entity map
	                    builtinEntities = buildBuiltinXMLEntityMap();
	                }
	                entity = builtinEntities.get(ent);
	                if (entity == null) {
	                    //not a known entity - ignore it
	                    entity = "&" + ent + ';';
	                }
	            }
	            // The replacement is quoted because an entity such as "$" or "\" would otherwise
	            // be read as a group reference or an escape by appendReplacement.
	            m.appendReplacement(unescapedOutput, Matcher.quoteReplacement(entity));
	        }
	        m.appendTail(unescapedOutput);
	        return unescapedOutput.toString();
	    }
	    /**
	     * Build a entity map of the builtin XML entities so we can unescape them.  Add others from HTML as desired.
	     * 
	     * @return the entity map
	     */
	    private static Map<String,String> buildBuiltinXMLEntityMap() {
	        // Only the five builtin XML entities are listed. HTML names such as "nbsp" are left as
	        // written by unescapeXML.
	        Map<String,String> entities = new HashMap<String,String>(10);
	        entities.put("lt", "<");
	        entities.put("gt", ">");
	        entities.put("amp", "&");
	        entities.put("apos", "'");
	        entities.put("quot", "\"");
	        return entities;
	    }
	
		public void DebugMsg(String sMsg) {
			String TAG = "Juice for Roku - HTTP";
			Log.i(TAG, sMsg);
			
		}
}
