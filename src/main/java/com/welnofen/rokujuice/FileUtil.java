/*
 * Reads and writes the app's files under external storage: a broadcast text file and a daily log
 * under RokuRemote/Log, temp files under RokuRemote, PNG thumbnails under RokuRemote/Thumbnails,
 * and an XML playlist. Playlist writing is stateful. CreateXMLPlaylist opens foutXML and the
 * serializer and starts the playlist root, WriteXMLTrack and WriteXMLPhotoTrack append track
 * elements, and CloseXMLPlaylist ends the document and closes the stream, so these calls must run
 * in that order on one instance. Errors go to DebugMsg, and playlist errors also go to
 * WriteToLogFile, which reopens the daily log on every call.
 */
package com.welnofen.rokujuice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

public class FileUtil {
	public static String SHOWBOX_DIR = "show_box";
	/**
	 * foutXML, serializer and file are set by CreateXMLPlaylist. CreateDailyLogFile also
	 * overwrites the file field, so any WriteToLogFile call repoints it to the log file.
	 */
	FileOutputStream foutXML = null;
	/**
	 * While false, DebugMsg only writes to LogCat. If it is turned on, DebugMsg writes through
	 * WriteToLogFile, whose own failure messages come back through DebugMsg.
	 */
	final boolean EXTRA_LOGGING = false;
	File file = null;
	XmlSerializer serializer = null;
	
	public FileUtil() {
		
	}
	
	public String getBroadcastFileName() {
		File sdCard = Environment.getExternalStorageDirectory();
        String sPath = sdCard.getAbsolutePath() + "/RokuRemote/Log/";
        return (sPath.trim() + "broadcast.txt");
	}
	
	public void writeBroadcastFile(String sMessage) {
		
		// If we don't have anything to write here, just return 
		if(sMessage==null || sMessage.length()<1)
			return;
		
		File sdCard = Environment.getExternalStorageDirectory();
        String sPath = sdCard.getAbsolutePath() + "/RokuRemote/Log/";
        File file = new File(sPath, "broadcast.txt");
        if(file != null){
        	try {
	            file.createNewFile();
	            // The stream is opened without append, so each call replaces the whole file. The
	            // Log folder is not created here; if it is missing, createNewFile throws and the
	            // message is only logged.
	            FileOutputStream foutBroadcast = new FileOutputStream(file);
	            foutBroadcast.write(sMessage.getBytes());
	            foutBroadcast.flush();
	            foutBroadcast.close();
	        } catch (Exception e){
	            DebugMsg("Problem writing to broadcast file: " + e.toString());
	            return;
	        }
        }
	}

	/**
	 * Returns the path of the written file, or null if writing throws. A null sFilename fails at
	 * trim before the try block. The RokuRemote folder must already exist.
	 */
	public String writeTempFile(String sFilename, String sMessage) {
		
		File sdCard = Environment.getExternalStorageDirectory();
        String sPath = sdCard.getAbsolutePath() + "/RokuRemote/";
        String sOutPath = sPath.trim() + sFilename.trim();
        File file = new File(sPath, sFilename);
        if(file != null){
        	try {
	            file.createNewFile();
	            FileOutputStream foutBroadcast = new FileOutputStream(file);
	            foutBroadcast.write(sMessage.getBytes());
	            foutBroadcast.flush();
	            foutBroadcast.close();
	        } catch (Exception e){
	            DebugMsg("Problem writing to temp file: " + e.toString());
	            return null;
	        }
        }
        
        return sOutPath;
	}
	
	/**
	 * A thumbnail is looked up only while the source file still exists. Its name is the source's
	 * file name plus ".png" (for example, /Music/song.mp3 maps to Thumbnails/song.mp3.png),
	 * matching what writeThumbnail produces. Returns null when no thumbnail decodes.
	 */
	public Bitmap readThumbnail(String sFilename) {

        Bitmap bitmap = null;

        // First, get out the filename from the full path.  
        // The thumbnail will be stored with just the filename, and a .png extension.
        File f = new File(sFilename);
        if(f!=null && f.exists()) {
        	File sdCard = Environment.getExternalStorageDirectory();
        	String sPath = sdCard.getAbsolutePath() + "/RokuRemote/Thumbnails/" + f.getName() + ".png";
        	try {
        		BitmapFactory.Options options = new BitmapFactory.Options();
            	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            	bitmap = BitmapFactory.decodeFile(sPath,options);
        	} catch (Exception e) {
        		// dont worry
        	}
        }
        return bitmap;
	}
	
	/**
	 * Uses the same naming as readThumbnail and creates the Thumbnails folder on demand. Returns
	 * the PNG path, or null when the source file is gone or the write fails.
	 */
	public String writeThumbnail(String sFilename, Bitmap bmp) {
		
		File sdCard = Environment.getExternalStorageDirectory();
        String sDirPath = sdCard.getAbsolutePath() + "/RokuRemote/Thumbnails";
        String sOutPath = null;
        
        // First, get out the filename from the full path.  
        // The thumbnail will be stored with just the filename, and a .png extension.
        File f = new File(sFilename);
        if(f!=null && f.exists()) {
        	
        	sOutPath = sDirPath.trim() + "/" + f.getName() + ".png";
        	File dir = new File(sDirPath);
	        try{
	        	// make sure the directory exists	
	        	if(!dir.exists()) {
	        		dir.mkdirs();
	        	}
	        	File file = new File(sOutPath);
	        	FileOutputStream fOut = new FileOutputStream(file);
	        	bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
	        	fOut.flush();
	        	fOut.close();
	        } catch (Exception e){
	        	DebugMsg("Problem writing to thumbnail file: " + e.toString());
	        	sOutPath = null;
	        }
        }
        return sOutPath;
	}
	
	/**
	 * Each byte is cast straight to a char, so multi-byte UTF-8 characters come back as several
	 * chars. Returns null if the file is missing or a read fails.
	 */
	public String readBroadcastFile() {
        String sPath = getBroadcastFileName();
        File file = new File(sPath);
        StringBuffer strContent = new StringBuffer("");
        FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
			while (true) {
			    int ch = fin.read();
			    if (ch == -1)
			        break;
			    strContent.append((char) ch);
			}
			fin.close();
			return strContent.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Gives the same yyyy-MM-dd.log name that CreateDailyLogFile opens, taken from the device's
	 * default time zone.
	 */
	public String getDailyLogFileName() {
        File sdCard = Environment.getExternalStorageDirectory();
        String sPath = sdCard.getAbsolutePath() + "/RokuRemote/Log/";
        Calendar currentDate = Calendar.getInstance(); //Get the current date
        SimpleDateFormat formatter = new SimpleDateFormat (
           "yyyy-MM-dd");
        String sFile = formatter.format(currentDate.getTime()) + ".log";
        
        return sPath.trim() + sFile.trim();
	}
	
	
	public File getShowboxFolder() {
		File sdCard = Environment.getExternalStorageDirectory();
		return new File(sdCard.getAbsolutePath() + "/" + SHOWBOX_DIR);
	}
	
	/**
	 * Returns an append-mode stream on today's log, and the caller must close it. When today's
	 * file does not exist yet, every file in the Log folder whose path contains ".log" is deleted
	 * first, so only one day's log is kept. broadcast.txt survives because its name lacks ".log".
	 * Returns null on IOException.
	 */
	public FileOutputStream CreateDailyLogFile() {

        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard.getAbsolutePath() + "/RokuRemote/Log");
        dir.mkdirs();
        
        // Figure out the filename using the current date, "YYYY-MM-DD.log"
        Calendar currentDate = Calendar.getInstance(); //Get the current date
        SimpleDateFormat formatter = new SimpleDateFormat (
           "yyyy-MM-dd");
        String sFile = formatter.format(currentDate.getTime()) + ".log";
        
        FileOutputStream fout = null;
        try {
        	// See if we have a file with today's date.  If not, then we'll create a file
        	// with today's date, and remove any other *.log files to keep the storage
        	// space clean (don't want to keep adding to it forever).
        	file = new File(dir, sFile);
        	
        	if(!file.exists()) {
        		
        		// Remove any other *.log file that exists, then create the next one.
	        	File[] files = dir.listFiles();
	            if(files != null){
	                for(File dfile : files){
	                	if (dfile.toString().contains(".log")) {
		                    if (!dfile.delete()) {
		                        DebugMsg("Failed to delete " + dfile.toString());
		                    }
	                	}
	                }
	            }
        		file.createNewFile();	
        	}
        	
        	// Now, set the FileOutputStream and return it.
            fout = new FileOutputStream(file, true);
            
        } catch (IOException e) {
            e.printStackTrace();   
            DebugMsg("CreateDailyLogFile: could not create: " + sFile);
            fout = null;
        }
		return fout;
	}
	
	   /**
	    * Opens, appends one "timestamp: message" line and closes on every call. Because of this,
	    * the first write after the date changes starts a new file and deletes the old logs through
	    * CreateDailyLogFile.
	    */
	   public void WriteToLogFile(String message) {
		   
		   // First, create the file that we're going to write to (appended to the existing
		   // one, if there is one).  
		   
		   // If we don't have anything to write here, just return 
			if(message==null || message.length()<1)
				return;

		   FileOutputStream fout = CreateDailyLogFile();
		   if(fout==null) {
			   DebugMsg("WriteToLogFile: Error opening daily log file");
			   return;
			}
		   
	       byte buffer[]=null;
	    	

	        // Build the timestamp prefix for this log line.
	    	Calendar currentDate = Calendar.getInstance(); //Get the current date
	        SimpleDateFormat formatter = new SimpleDateFormat (
	           "EEE, dd MMM yyyy HH:mm:ss z");
	        String sTimestamp = formatter.format(currentDate.getTime());
	        
	        try {
	            String sMessage = sTimestamp + ": " + message + "\n";
	            if(sMessage!=null) {
	            	buffer = sMessage.getBytes();
	            	if(buffer!=null && buffer.length>0) {
	            		if(fout==null)
	            			DebugMsg("FOUT = NULL");
	            		fout.write(buffer);
	            		fout.flush();
	            	}
	            }
	            
	            
	        } catch (IOException e) {
	            DebugMsg("Error writing to log file: " + e.toString());
	            e.printStackTrace();
	        }
		   if(fout!=null) {
			   try {
				fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		   }
	   }
	   
	   
	   // BEGIN XML STUFF
	     	   
	   public boolean CreateXMLPlaylist(String sFolder, String sFile) {
		   boolean success = false;
	        File sdCard = Environment.getExternalStorageDirectory();
	        // sFolder is appended straight to the storage path, so it needs a leading "/".
	        File dir = new File(sdCard.getAbsolutePath() + sFolder);
	        dir.mkdirs();
	        
	        try {
	        	file = new File(dir, sFile);
	        	file.createNewFile();
	        	success = true;
	        	
	        	// Now, set up our Serializer.
	        	try {
	        		// The stream is not in append mode, so an existing playlist file is
	        		// overwritten. success is reset to false if any serializer setup step throws.
	        		foutXML = new FileOutputStream(file);
	        		serializer = Xml.newSerializer();
	        	      serializer.setOutput(foutXML, "UTF-8");
	        	      // The document is started as standalone and UTF-8 before the indent feature
	        	      // and the playlist root tag are set.
	        	      serializer.startDocument(null, Boolean.valueOf(true));
	        	      serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	        	      serializer.startTag(null, "playlist");
	        	} catch (Exception e) {
	        		success = false;
	        		String message = "CreateXMLPlaylist error:" + e.getMessage();
	        		DebugMsg(message);
	        		WriteToLogFile(message);
	        	}
	            
	        } catch (IOException e) {
	            e.printStackTrace();   
	            success = false;
	            String message = "CreateXMLPlaylist error:" + e.getMessage();
	            DebugMsg(message);
	    		WriteToLogFile(message);
	        }
			return success;
	    }
	   
	   
	   public boolean WriteXMLTrack(String sLocation, String sCreator, String sAlbum, String sTitle, String sAlbumArt, String sPhoneIPAddress, int iPhonePort, int iLength, boolean bIsURL) {
		   
		   // Plain tracks go through the photo writer with width, height and orientation set to 0.
		   return WriteXMLPhotoTrack(sLocation, sCreator, sAlbum, sTitle, sAlbumArt, sPhoneIPAddress, iPhonePort, iLength, bIsURL, 0, 0, 0);
	   }
	   
	   public boolean WriteXMLPhotoTrack(String sLocation, String sCreator, String sAlbum, String sTitle, String sAlbumArt, String sPhoneIPAddress, int iPhonePort, int iLength, boolean bIsURL, 
			   int iWidth, int iHeight, int iOrientation) {
		   // Returns false without writing when no playlist is open. Children are written in a
		   // fixed order: location, creator, album, title, image, format, length, width, height
		   // and orientation. When bIsURL is false, the location and image are local paths turned
		   // into URLs on the phone's address and port by setFullURL.
		   boolean success = false;
		   if(serializer!=null) {
			   try {
					serializer.startTag(null, "track"); // open bracket
						
					// Location
					serializer.startTag(null, "location");
					
					if(bIsURL)
		            	serializer.text(sLocation);
		            else 
		            	serializer.text(setFullURL(sLocation, sPhoneIPAddress, iPhonePort));					
					
					serializer.endTag(null, "location");
					
					// Creator
					serializer.startTag(null, "creator");
					serializer.text(sCreator);
					serializer.endTag(null, "creator");

					// Album
					serializer.startTag(null, "album");
					serializer.text(sAlbum);
					serializer.endTag(null, "album");
					
					// Title/Description
					serializer.startTag(null, "title");
					serializer.text(sTitle);
					serializer.endTag(null, "title");
					
					// Image URL
					serializer.startTag(null, "image");
				
					if(bIsURL)
		            	serializer.text(sAlbumArt);
		            else 
		            	serializer.text(setFullURL(sAlbumArt, sPhoneIPAddress, iPhonePort));
					
					serializer.endTag(null, "image");
					
					// File Format
					serializer.startTag(null, "format");
					// The first match in this chain decides the format, checked against the
					// uppercased location with contains. For example, "/Music/Song.M4A" gives
					// "mp4", and .MOV, .M4V and .3GP also map to "mp4".
					String sTemp = sLocation.toUpperCase();
					if(sTemp.contains(".MP3"))
						serializer.text("mp3");
					else if(sTemp.contains(".WMA"))
						serializer.text("wma");
					else if(sTemp.contains(".WMV"))
						serializer.text("wmv");
					else if(sTemp.contains(".MOV"))
						serializer.text("mp4"); 
					else if(sTemp.contains(".M4V"))
						serializer.text("mp4");
					else if(sTemp.contains(".3GP"))
						serializer.text("mp4");	
					else if(sTemp.contains(".M4A"))
						serializer.text("mp4");
					else if(sTemp.contains(".MP4"))
						serializer.text("mp4");
					else
						serializer.text("unknown");
					serializer.endTag(null, "format");
					

					// Length
					serializer.startTag(null, "length");
					serializer.text(String.valueOf(iLength));
					serializer.endTag(null, "length");
					
					// Width
					serializer.startTag(null, "width");
					serializer.text(String.valueOf(iWidth));
					serializer.endTag(null, "width");
					
					// Height
					serializer.startTag(null, "height");
					serializer.text(String.valueOf(iHeight));
					serializer.endTag(null, "height");
					
					// Orientation
					serializer.startTag(null, "orientation");
					serializer.text(String.valueOf(iOrientation));
					serializer.endTag(null, "orientation");
						
					
					serializer.endTag(null, "track"); // close bracket
					success = true;
			   } catch (Exception e) {
				   e.printStackTrace();
				   success = false;
				   // The title and location are included so the failing track can be found in the
				   // log.
				   String message = "WriteXMLPhotoTrack error:" + e.getMessage() + " track: " + sTitle + ", loc:" + sLocation;
				   DebugMsg(message);
		    	   WriteToLogFile(message);
			   }
		   }
		   return success;
	   }
	   
	   
	   public String setFullURL(String path, String sPhoneIPAddress, int iPhonePort) {
			String url = "http://" + sPhoneIPAddress + ":" + String.valueOf(iPhonePort) + path;
			
			// Escape special characters used in URLs
			String escapeurl = url.replace("%", "%25");	
			escapeurl = escapeurl.replace("$", "%24");
			escapeurl = escapeurl.replace("&", "%26");
			escapeurl = escapeurl.replace("+", "%2B");
			escapeurl = escapeurl.replace(",", "%2C");
			escapeurl = escapeurl.replace(";", "%3B");
			escapeurl = escapeurl.replace("=", "%3D");
			escapeurl = escapeurl.replace("?", "%3F");
			escapeurl = escapeurl.replace("#", "%23");
			escapeurl = escapeurl.replace("<", "%3C");
			escapeurl = escapeurl.replace(">", "%3E");
			escapeurl = escapeurl.replace(" ", "+");
			
			return escapeurl;
	   }
	   
	   public boolean CloseXMLPlaylist() {
		   
		   // Returns false if no playlist is open or any step throws. Either way, foutXML ends up
		   // closed and null.
		   boolean success = false;
		   if(serializer!=null) {
			   try {
				   serializer.endTag(null, "playlist");
				   serializer.endDocument();
				   serializer.flush();
				   if(foutXML!=null)
					   foutXML.close();
				   
				   foutXML = null;
				   success = true;
			   } catch (Exception e) {
				   e.printStackTrace();;
				   // The file is closed on failure too.
				   try { if (foutXML != null) foutXML.close(); } catch (Exception e2) { }
				   foutXML = null;
			   }
		   }
		   return success;
	   } 
	   
	   
	  
	   /**
	    * LogCat entries use the tag "Juice (FileUtil)".
	    */
	   public void DebugMsg(String message) {
		    // If extra logging is turned on, write to a file.  Otherwise, just write to LogCat
		    if(EXTRA_LOGGING)
		    	WriteToLogFile(message);
		    else
		    	Log.d("Juice (FileUtil)", message);
		    	
	    }
}
