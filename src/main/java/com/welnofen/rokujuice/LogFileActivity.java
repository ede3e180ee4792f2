/*
 * Shows the day's log file in a scrolling text view and closes when OK is pressed. onCreate gets
 * the path from FileUtil.getDailyLogFileName, reads the file line by line into a StringBuilder and
 * puts the result in tvMessage. If reading fails, the exception message is logged and the text
 * read so far is shown. Empty text is shown as "(empty)".
 */
package com.welnofen.rokujuice;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class LogFileActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_file);
      
	        FileUtil futil = new FileUtil();
	    		   String sAttachementPath = futil.getDailyLogFileName();
		    	   Environment.getExternalStorageDirectory();
                   File f = new File(sAttachementPath);
                    
                   // read the data
                   StringBuilder text = new StringBuilder();	
	               try 
	               {
	                     BufferedReader br;
	                     br = new BufferedReader(new FileReader(f));
	                     String line;

	                   // readLine strips the line terminators, so '\n' is added back after each
	                   // line to keep the file's line breaks.
	                   while ((line = br.readLine()) != null) 
	                   {
	                       text.append(line);
	                       text.append('\n');
	                   }
	                   br.close();
	               }
	               catch (Exception e) 
	               {
	                    // Any failure ends the read, such as a missing file when opening; whatever
	                    // was appended before it is still displayed.
	                    String sError = e.getMessage();
                        Log.d("Juice LogFileActivity", sError);
	               }
                   
                   TextView tvMessage = (TextView)this.findViewById(R.id.tvMessage);
                   // The movement method lets the TextView scroll long logs by itself, without an
                   // enclosing ScrollView.
                   tvMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
                   
                   String sMessage = text.toString();
                   // An empty file or a failure on opening leaves the builder empty, which gives
                   // "(empty)".
                   if(sMessage == null || sMessage.length() < 1)
                   {
                	   sMessage = "(empty)";
                   }
                   tvMessage.setText(sMessage);
                   
                   Button btOK = (Button)this.findViewById(R.id.btOK);
       			   // cancel button
       		       btOK.setOnClickListener(new View.OnClickListener() 
       		       {    
       				@Override
       				public void onClick(View arg0) 
       				{
       					finish();
       				}
       		       });

	}  
}
