/*
 * Lets the user pick a rotation for an image file and saves it to the media store. onCreate takes
 * the path and starting orientation from the intent extras, wires the three buttons, then decodes
 * the file into myBitmap and shows it next to a copy turned by iTurn. iTurn is the only state the
 * buttons share. Rotate steps it and redraws the copy from myBitmap, and OK adds it to the
 * starting orientation, writes the result to the image's row and returns RESULT_OK. If the extras
 * or the decoded bitmap are missing, the activity shows a toast and finishes.
 */
package com.welnofen.rokujuice;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

/**
 * Shows the image at IMAGE_PATH beside a copy rotated 90 degrees. Rotate turns the copy a further
 * 90 degrees; OK stores the turn as the photo's orientation and returns RESULT_OK.
 */
public class RotateActivity extends Activity 
{
    Button btCancel;
    Button btRotate;
    Button btOK;
    
	ImageView ivOriginal;
	ImageView ivRotated;
	/**
	 * The unrotated decoded image. Every rotated view is made fresh from it, so turns never build
	 * on an already rotated bitmap.
	 */
	Bitmap myBitmap;
	
	String sImagePath = null;
    /**
     * Taken from the IMAGE_ORIENTATION extra, and 0 when the extras lack that key.
     */
    int orientation;
    int iTurn = 90;		// the turn shown in ivRotated, added to the orientation on OK
    
	public final static String ARG_IMAGE_PATH = "IMAGE_PATH";
	public final static String ARG_IMAGE_ORIENTATION = "IMAGE_ORIENTATION";
	

    public RotateActivity() 
    {
	}

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.rotate);
        
        Bundle extras = getIntent().getExtras();
        
        // The else branch runs only when the intent has no extras at all. sImagePath is still null
        // there, so the toast shows "<blank>".
        if(extras != null)
        {
        	sImagePath = extras.getString(ARG_IMAGE_PATH);
        	orientation = extras.getInt(ARG_IMAGE_ORIENTATION);
        }
        else 
        {
        	// Show error message and close
        	if(sImagePath==null) sImagePath="<blank>";
        	Toast.makeText(getApplicationContext(),"Can't find image: " + sImagePath, Toast.LENGTH_LONG).show();
        	// The return after finish stops onCreate before any view is looked up or the file is
        	// decoded.
        	finish();
        	return;
        }
        
        ivOriginal = (ImageView) findViewById(R.id.ivOriginal);
        ivRotated = (ImageView) findViewById(R.id.ivRotated);
        
        btOK = (Button) findViewById(R.id.btOK);
        btOK.setOnClickListener(new View.OnClickListener() {
        	 
            @Override
            public void onClick(View v) 
            {
            	// The turn shown becomes the photo's orientation in the media store.
            	ContentValues values = new ContentValues();
            	// For example, a starting orientation of 270 with the copy turned to 180 stores
            	// 450 % 360 = 90.
            	values.put(MediaStore.Images.Media.ORIENTATION, (orientation + iTurn) % 360);
            	// Only rows whose DATA column equals the path are updated. If none match, nothing
            	// changes, yet RESULT_OK is still returned.
            	getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
            			MediaStore.Images.Media.DATA + "=?", new String[] { sImagePath });
            	setResult(RESULT_OK);
            	finish();
            }
        });
        
        btCancel = (Button) findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
        	 
            @Override
            public void onClick(View v) 
            {
            	setResult(RESULT_CANCELED);
            	finish();
            }
        });
        
        btRotate = (Button) findViewById(R.id.btRotate);
        btRotate.setOnClickListener(new View.OnClickListener() {
        	 
            @Override
            public void onClick(View v) 
            {
            	// The turn cycles through 180, 270, 0 and back to 90. At 0 the right-hand view
            	// shows an unturned copy, and OK stores the starting orientation unchanged.
            	iTurn = (iTurn + 90) % 360;
            	Matrix m = new Matrix();
            	m.setRotate(iTurn);
            	ivRotated.setImageBitmap(Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), m, false));
            }
        });
        
        File imgFile = new File(sImagePath);
        
         // decodeFile gives null for a missing or undecodable file: then the error is shown and
         // the screen closes, as for a missing path.
         myBitmap = BitmapFactory.decodeFile(imgFile .getAbsolutePath());
         if (myBitmap == null)
         {
        	 Toast.makeText(getApplicationContext(),"Can't find image: " + sImagePath, Toast.LENGTH_LONG).show();
        	 finish();
        	 return;
         }

         Matrix matrix = new Matrix();

         // 90 matches iTurn's starting value, so the first press of Rotate goes on to 180.
         matrix.setRotate(90);

         Bitmap bmpBowRotated = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(),
                 myBitmap.getHeight(), matrix, false);
          
         ivOriginal.setImageBitmap(myBitmap);
         ivRotated.setImageBitmap(bmpBowRotated);
         
        
    }

    @Override
    public void onResume() 
    {
        super.onResume();
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
    }
    
    public void DebugMsgError(String s)
	{
		Log.e("==ROKU_JUICE RemoteActivity: " + s, s);
	}

    public void DebugMsg(String s)
	{
	}
	

}
