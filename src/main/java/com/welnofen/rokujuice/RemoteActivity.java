/*
 * Turns button clicks, touches on a navigation pad and soft-keyboard keys into key commands for a
 * streaming device, sent through one static RokuHTTP instance built from the launching intent's
 * extras. onCreate reads the extras and the shared preferences, then SetSkin inflates the layout
 * and attaches every listener, so PrefsRead must run before SetSkin because SetSkin reads prefSkin
 * and prefOrientation. The listeners call DoPress, DoKeyDown and DoKeyUp or call rokuHTTP
 * directly, always passing httpHandler. httpHandler gets results back as Messages: it retries a
 * failed key up, opens ListChannels when the app query succeeds, and logs or toasts errors. Text
 * from the dialog opened by DoSearch goes through OnTimerReadyListener, which sends it one
 * character at a time on a Handler timer and can press Enter at the end.
 */
package com.welnofen.rokujuice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class RemoteActivity extends Activity
{
	/**
	 * Default for the "Skin" preference in PrefsRead when none is stored.
	 */
	public static final String DEFAULT_SKIN_NAME = "Desert"; 
	
	private MusicUtils mutils;

	private LinearLayout myLayout;
	private Activity context;
	
	Context ActivityContext;
	Button btBack;
	Button btHome;
	Button btNavigate;
	Button btPausePlay;
	Button btRewind;
	Button btFastForward;
	Button btInfo;
	Button btReplay;
	Button btSelect;
	Button btSwap;
	Button btSearch;
	ImageView ivPad;
	
	private static Button btRemote;
	Button btChannel;

	private static final int MENU_PLAY_ALBUM = 6;
	private static ExpandableListAdapter adapter;
	private static ExpandableListView lv;
	private static RokuHTTP rokuHTTP = null;
	
	EditText tvMain;
	TextView tvRokuName;
	Toast myToast;
	View.OnKeyListener onKeyListener;
	
	/**
	 * Set to false by ready and to true by readysearch, and read once the timed character send
	 * ends to decide whether Enter is pressed.
	 */
	private static boolean			bDoEnter				= false;	
	private static HashMap<String, String> albumArtLookup	= new HashMap<String, String>();
	private static Cache			cache					= new Cache();
	
	// Saved instance state
	private int mCategory = 0;
	private int mCurPosition = 0;	
		
	/**
	 * GetRegion returns these values, numbered row by row from the top left. The navigation
	 * listener maps only 2, 4, 5, 6 and 8 to keys, so touches in the corners send nothing.
	 */
	private final int REGION_TOP_LEFT = 1;
	private final int REGION_TOP_CENTER = 2;
	private final int REGION_TOP_RIGHT = 3;
	private final int REGION_MIDDLE_LEFT = 4;
	private final int REGION_MIDDLE_CENTER = 5;
	private final int REGION_MIDDLE_RIGHT = 6;
	private final int REGION_BOTTOM_LEFT = 7;
	private final int REGION_BOTTOM_CENTER = 8;
	private final int REGION_BOTTOM_RIGHT = 9;
	
	private String sDialogResultString = null;
	private int iDialogResultInt = -1;
	
	// Search handling
	private char[] searchStringArray;
	/**
	 * searchStringPos is the index of the next character in searchStringArray and searchStringLen
	 * is the total to send. The runnable resets both to 0 when the string is finished.
	 */
	private int searchStringPos;
	private int searchStringLen;
	private String searchString;
	
	/**
	 * Static, so these keep the values from the latest intent extras across instances. iPhonePort
	 * keeps its default until an extra replaces it, and sDeviceType "android" switches onKey to
	 * direct key forwarding.
	 */
	private static String sPhoneIPAddress 	= "";
	private static String sRokuIPAddress 	= "";
	private static String sRokuIPPort 		= "";
	private static String sDeviceType		= "roku"; // Roku or Android
	private static int	iPhonePort 			= DeviceManager.DEVICE_PORT_JUICE_CLIENT; // default
	
	// Pref variables
	String prefIPAddress;
	/**
	 * Filled by PrefsRead. A non-empty prefIPAddress gates sending in DoPress, DoKeyDown, DoKeyUp
	 * and DoKeyDownUp, although rokuHTTP itself was built from the extras' address.
	 */
	String prefIPPort;
	String prefSkin;
	String prefKeyboard;
	String prefOrientation;
	boolean prefVibrate = false;
	boolean prefDisableScroll = false;
	String prefName = "";
	String prefRokuID = "";
	/**
	 * Set by a LEFT_SHIFT key down in onKey, used up by the next key down, and cleared each time
	 * the search box opens.
	 */
	boolean bShiftDetected = false;
	
	/**
	 * PendingKey holds the navigation key pressed at ACTION_DOWN until ACTION_UP sends its key up,
	 * and is null when no up is owed. LastKeyUp records the last key up sent so that httpHandler
	 * can resend it after an error.
	 */
	private String PendingKey = "";
	private String LastKeyUp = "";
	
	private List<ExpandableListItem> myItemList = null;
	private List<PlaylistItem> myPlaylists = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        ActivityContext = this;
        		
		setContentView(R.layout.remote);
				
		// Find the Roku remote name field
		tvRokuName = (TextView) findViewById(R.id.tvRokuName);

		context = this;
        
        // Get the values passed in from the calling activity
        myToast = Toast.makeText(this, "...", Toast.LENGTH_LONG);
        
	    // Without extras the activity shows a toast and calls finish(). finish() only schedules
	    // the close, so PrefsRead and SetSkin below still run and rokuHTTP keeps whatever the
	    // static field already held.
	    Bundle extras = getIntent().getExtras();
	    if (extras != null)
	    {
	    	sPhoneIPAddress = extras.getString("PHONE_IP_ADDRESS");
	    	iPhonePort = extras.getInt("PHONE_PORT");
	    	sRokuIPAddress = extras.getString("ROKU_IP_ADDRESS");
	    	sRokuIPPort = extras.getString("ROKU_IP_PORT");
	    	sDeviceType = extras.getString("DEVICE_TYPE");
	    	// A missing type falls back to "roku", so the sDeviceType.equals call in onKey always
	    	// has a receiver.
	    	if (sDeviceType == null)
	    			sDeviceType = "roku";
	    	
	    	rokuHTTP = new RokuHTTP(sRokuIPAddress, sRokuIPPort, this);
	    }
	    else
	    {
	    	Toast.makeText(getApplicationContext(), "Missing IP Address", Toast.LENGTH_LONG).show();	    
	    	finish();
	    }
	    
	    // Read Settings
	    PrefsRead();
		
		// A skin whose name contains this string skips the orientation lock and leaves myLayout
		// null, which also turns setCustomSkin into a no-op.
		if (!prefSkin.contains("XYZ-Teal"))
		{
			// Force orientation
			if (prefOrientation.equals("Lock Portrait"))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if (prefOrientation.equals("Lock Landscape"))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else	// Auto or anything not recognized
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			
			myLayout = (LinearLayout) findViewById(R.id.MyAbsLayout);
		}
	
    	SetSkin(); // Sets up the layout and the button handlers
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Check storage
		String state = android.os.Environment.getExternalStorageState();
		// Runs on every resume. If external storage is not mounted, pressing Ok in the dialog
		// closes the activity.
		if(!android.os.Environment.MEDIA_MOUNTED.equals(state))
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

			// Set the message to display
			alertbox.setMessage("This app requires access to an SD Card but can't access it. Is your device mounted as a drive?");

			// Add a neutral button to the alert box and assign a click listener
			alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener()
			{
			    // Click listener on the alert box
			    public void onClick(DialogInterface arg0, int arg1)
			    {
			        finish();
			    }
			});

			// show the alert box
			alertbox.show();			
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
        outState.putInt("listPosition",mCurPosition);
        outState.putInt("category", mCategory);
	}	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	} // onDestroy
	

	// Set up the layout and the button handlers
	private void SetSkin()
	{
		if (!prefSkin.contains("XYZ-Teal"))
		{
			// Force orientation
			if (prefOrientation.equals("Lock Portrait"))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if (prefOrientation.equals("Lock Landscape"))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else	// Auto or anything not recognized
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				
			// Inflates a new view tree, so every view must be looked up after this call, which is
			// why tvRokuName is fetched again below.
			setContentView(R.layout.remote);
		}
		
		tvMain = (EditText) findViewById(R.id.tvRemoteSearch);

		// Set the Roku name, if we have one
		tvRokuName = (TextView) findViewById(R.id.tvRokuName);
		// PrefsRead defaults the name to "", so an empty name shows a blank label rather than
		// "Unnamed".
		if (prefName != null)
			tvRokuName.setText(prefName);
		else
			tvRokuName.setText("Unnamed");
		
		btHome = (Button) findViewById(R.id.btHome);
		btHome.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				DoPress("Home");
			}
		});

		btChannel = (Button) findViewById(R.id.btChannel);
		btChannel.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				GetChannels();
			}
		});

		btNavigate = (Button) findViewById(R.id.btNavigate);
		btNavigate.setOnTouchListener(new Button.OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				String sKey = null;
				float x = motionEvent.getX();
				float y = motionEvent.getY();			
				
				// Worked example: on a 300 by 300 button, a touch at (150, 40) gives x_pct 0.5 and
				// y_pct 0.133, which is region 2, so the key is "Up".
				int region = GetRegion(x, y, btNavigate.getWidth(), btNavigate.getHeight());
				
				if (region == REGION_TOP_CENTER)
					sKey = "Up";
				else if (region == REGION_MIDDLE_LEFT)
					sKey = "Left";
				else if (region == REGION_MIDDLE_CENTER)
					sKey = "Select";
				else if (region == REGION_MIDDLE_RIGHT)
					sKey = "Right";
				else if (region == REGION_BOTTOM_CENTER)
					sKey = "Down";
				
				int action = motionEvent.getAction();
				
				// With prefDisableScroll the full down and up are sent at once, with a 200 ms
				// sleep between them, and PendingKey is cleared so ACTION_UP sends nothing.
				// Otherwise only the key down is sent here and the key up waits for ACTION_UP.
				if (action == MotionEvent.ACTION_DOWN)
				{
					PendingKey = sKey;
					
					if (sKey != null)
					{
					   if (prefDisableScroll == true)
					   {
					      	DoKeyDownUp(sKey);
					      	PendingKey = null;
					   }
					   else
					   {
					   		DoKeyDown(sKey);
					   }

					   DebugMsg("Nav On Touch (Down): " + sKey);
					}
					
					if (region == REGION_TOP_CENTER)
						btNavigate.setBackgroundResource(R.drawable.pico_navigate_down_up);
					else if (region == REGION_MIDDLE_LEFT)
						btNavigate.setBackgroundResource(R.drawable.pico_navigate_down_left);
					else if (region == REGION_MIDDLE_CENTER)
						btNavigate.setBackgroundResource(R.drawable.pico_navigate_down_ok);
					else if (region == REGION_MIDDLE_RIGHT)
						btNavigate.setBackgroundResource(R.drawable.pico_navigate_down_right);
					else if (region == REGION_BOTTOM_CENTER)
						btNavigate.setBackgroundResource(R.drawable.pico_navigate_down_down);						
				}
				else if (action == MotionEvent.ACTION_UP)
				{
					// Corner touches left PendingKey null at ACTION_DOWN, so lifting the finger
					// from them sends no key up.
					if (PendingKey != null)
					{
						DoKeyUp(PendingKey, false);
						
						// sKey here is recomputed from where the finger lifted, so it can differ
						// from the PendingKey that was actually sent. It is used only in the log
						// text.
						DebugMsg("Nav On Touch (Up): " + sKey);
					}
					PendingKey = null;

					btNavigate.setBackgroundResource(R.drawable.pico_navigate_normal);		
					
					DebugMsg("onTouch - button...up");
				}
				else
				{
					DebugMsg("Nav On Touch (??). x=" + String.valueOf(x) + ", y=" + String.valueOf(y));
				}
				
				// Returning false lets the Button's own touch handling run after this listener.
				return false;
			}
		});


		btRewind = (Button) findViewById(R.id.btRewind);
		btRewind.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
			   DoPress("Rev");
			}
		});

		btPausePlay = (Button) findViewById(R.id.btPausePlay);
		btPausePlay.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
			   DoPress("Play");
			}
		});

		btFastForward = (Button) findViewById(R.id.btFastForward);
		btFastForward.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
			   DoPress("Fwd");
			}
		});

		btBack = (Button) findViewById(R.id.btBack);
		btBack.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
			   DoPress("Back");
			}
		});

		btInfo = (Button) findViewById(R.id.btInfo);
		btInfo.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
			   DoPress("Info");
			}
			});

		btReplay = (Button) findViewById(R.id.btReplay);
		btReplay.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
			   DoPress("InstantReplay");
			}
		});
		
		ivPad = (ImageView) findViewById(R.id.ivPad);
		ivPad.setOnTouchListener(new ImageView.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent e)
			{
				int action = e.getAction();
				// Coordinates are scaled to fractions of the pad size, so 0 to 1 covers the image.
				// Every event is forwarded with its raw action and meta state and is then
				// consumed.
				float x = e.getX() / ivPad.getWidth();
				float y = e.getY() / ivPad.getHeight();
				int metastate = e.getMetaState();
				
				DebugMsg("SV Action: " + String.valueOf(action) + ",x=" + String.valueOf(x) + ",y=" + String.valueOf(y));
				
				rokuHTTP.SendTouchEvent(action,x,y,metastate,httpHandler);
				
				return true;
			}
		});
		
		
		btSwap = (Button) findViewById(R.id.btSwap);
		btSwap.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
			    btNavigate.getVisibility();
			}
		});
	
		String androidID = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if (androidID.equals("0123456789abcdef"))
		{
		}
		else if (androidID.equals("fedcba9876543210"))
		{
		}
		btNavigate.setVisibility(View.VISIBLE);
		// The pad starts hidden and the navigation button starts visible.
		ivPad.setVisibility(View.GONE);
		
		// Setup search button to popup device keyboard and route other activity to the device (keypresses only)
		btSearch = (Button) findViewById(R.id.btSearch);
		// Opening search clears and shows the text box and asks for the soft keyboard. It also
		// sends a Search key press, so keys typed after that reach onKey.
		btSearch.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				bShiftDetected = false;

				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				
				tvMain.setText("");
				tvMain.setVisibility(View.VISIBLE);
				tvMain.requestFocus();
				// TYPE_NULL makes the keyboard deliver key events instead of committed text,
				// which is what onKey relies on.
				tvMain.setInputType(InputType.TYPE_NULL);
				im.showSoftInput(tvMain, InputMethodManager.SHOW_IMPLICIT);
							
				rokuHTTP.SendKeyPress("Search", httpHandler);
			}
		});
		
		// Setup search text box to route input to the device
		tvMain.setOnKeyListener(onKeyListener = new View.OnKeyListener()
		{
			// For an "android" device, SendKeyAndroid's result decides whether the event is
			// consumed. Otherwise ACTION_MULTIPLE sends its characters as one "LIT_" string,
			// ACTION_DOWN is handled below, and ACTION_UP falls through and is consumed.
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
                int key = event.getKeyCode();
				int action = event.getAction();
				String sCharacters = event.getCharacters();
				
				if (sDeviceType.equals("android")) // Handle keys using a more natural, direct method. 
				{
					return rokuHTTP.SendKeyAndroid(key, action, sCharacters, httpHandler);
				}
				else	// Send keyboard input
				{
					if (action == KeyEvent.ACTION_MULTIPLE)
					{
						if (sCharacters != null)
						{
							rokuHTTP.SendKeyPress("LIT_" + sCharacters, httpHandler);
						}
					}
					else if (action == KeyEvent.ACTION_DOWN)
					{
					    // A LEFT_SHIFT key down arms this flag for exactly one following key
					    // down. That key is mapped through the table below. An unmapped key is
					    // dropped and the flag is cleared either way.
					    if (bShiftDetected == true)
					    {
							bShiftDetected = false;

							// Translate shifted keys
							char	outkey = 0;
							// Worked example: a LEFT_SHIFT down followed by KEYCODE_2 down gives
							// '@', which is sent as "LIT_@".
							switch (key)
							{
								case KeyEvent.KEYCODE_SLASH:	// ?
									outkey = '?';
									break;
									
								case KeyEvent.KEYCODE_APOSTROPHE:	// "
									outkey = 34;
									break;
									
								case KeyEvent.KEYCODE_SEMICOLON:	// :
									outkey = ':';
									break;
									
								case KeyEvent.KEYCODE_BACKSLASH:	// |
									outkey = '|';
									break;
									
								case KeyEvent.KEYCODE_EQUALS:	// +
									outkey = '+';
									break;
									
								case KeyEvent.KEYCODE_MINUS:	// _
									outkey = '_';
									break;
									
								case KeyEvent.KEYCODE_GRAVE:	// ~
									outkey = '~';
									break;
									
								case KeyEvent.KEYCODE_PERIOD:	// >
									outkey = '>';
									break;
									
								case KeyEvent.KEYCODE_COMMA:	// <
									outkey = '<';
									break;
									
								case KeyEvent.KEYCODE_5:	// %
									outkey = '%';
									break;
									
								case KeyEvent.KEYCODE_4:	// $
									outkey = '$';
									break;
									
								case KeyEvent.KEYCODE_3:	// #
									outkey = '#';
									break;		
									
								case KeyEvent.KEYCODE_2:		// @
									outkey = '@';
									break;
									
								case KeyEvent.KEYCODE_1:		// !
									outkey = '!';
									break;
									
								case KeyEvent.KEYCODE_8:	// *
									outkey = '*';
									break;
									
								case KeyEvent.KEYCODE_7:	// &
									outkey = '&';
									break;
									
								case KeyEvent.KEYCODE_9:	// (
									outkey = '(';
									break;
									
								case KeyEvent.KEYCODE_0:		// )
									outkey = ')';
									break;
									
								case KeyEvent.KEYCODE_SHIFT_LEFT:
								default:
									break;
							}
							
							if (outkey > 0)
							{
								rokuHTTP.SendKeyPress("LIT_" + Character.toString(outkey), httpHandler);
							}
					    }
						else if (key == KeyEvent.KEYCODE_SHIFT_LEFT)
						{
							bShiftDetected = true; 
						}
						else if (key == KeyEvent.KEYCODE_BACK)
						{
				            // Closes the remote with the slide_up exit animation, which is set
				            // both before and after finish().
				            overridePendingTransition(0, R.anim.slide_up);
							finish();	
							overridePendingTransition(0, R.anim.slide_up);
						}
						else if (key == KeyEvent.KEYCODE_DEL)
						{							
							rokuHTTP.SendKeyPress("Backspace", httpHandler);
						}
						else if (key == KeyEvent.KEYCODE_ENTER)
						{
							// Enter also ends keyboard entry: the soft keyboard is hidden and the
							// search box is removed from the layout.
							rokuHTTP.SendKeyPress("Enter", httpHandler);
							
							InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							im.hideSoftInputFromWindow(tvMain.getWindowToken(), 0);
							
							tvMain.setVisibility(View.GONE);
						}
						else // Anything else just gets sent/passed on
						{
							// ENTER and DEL are handled above, so getAscii never sees them from
							// here.
							int ascii = getAscii(event); 
							// A return of 0 means the key has no mapping. Returning false then
							// leaves the event to default handling. Example: unshifted KEYCODE_A
							// gives 97, which is sent as "LIT_a".
							if (ascii != 0)
							{
								if (ascii == 27)
								{
									// 27 marks keys that are sent as a space
									rokuHTTP.SendKeyPress("LIT_ ", httpHandler);
								}
								else
									rokuHTTP.SendKeyPress("LIT_" + Character.toString((char) ascii), httpHandler);
							}
							else
							{
								System.out.println("Argh");
								return false;
							}
						}
					}
	
					// Always eat the key event
					return true;				
				}
			}
		});
		
		tvMain.setOnEditorActionListener(new EditText.OnEditorActionListener()
		{
		      @Override
		      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		      {
		          // Only the search action is consumed. Every other editor action keeps its
		          // default handling.
		          return actionId == EditorInfo.IME_ACTION_SEARCH;
		      }
		    });
		
		btRemote = (Button) findViewById(R.id.btRemote);
		// Closes the activity with the slide_up exit animation.
		btRemote.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				finish();	
				overridePendingTransition(0, R.anim.slide_up);

			}
		});
		
		tvMain = (EditText) findViewById(R.id.tvRemoteSearch);

	} // SetSkin
	
	/**
	 * Letters map to 'a'..'z', or to 'A'..'Z' when the event's shift state is set, and digits map
	 * to '0'..'9'. This uses the consecutive Android keycodes for A–Z and 0–9. Example: shifted
	 * KEYCODE_C is 2 + 65 = 67, which is 'C'. The listed punctuation returns the marker 27, so
	 * onKey sends it as a space, and all other keys return 0.
	 */
	private int getAscii(KeyEvent event)
	{
		int iRetAscii = 0;
		
		int keycode = event.getKeyCode();
		boolean bShifted = event.isShiftPressed();
		
		// The letter keys map to 'a' to 'z', or 'A' to 'Z' when shifted.
		if (keycode >= KeyEvent.KEYCODE_A && keycode <= KeyEvent.KEYCODE_Z)
		{
			if (bShifted)
				iRetAscii = keycode - KeyEvent.KEYCODE_A + 65;
			else
				iRetAscii = keycode - KeyEvent.KEYCODE_A + 97;
		}
		else if (keycode >= KeyEvent.KEYCODE_0 && keycode <= KeyEvent.KEYCODE_9)
			iRetAscii = keycode - KeyEvent.KEYCODE_0 + 48;
		else
		{
			switch (keycode)
			{
				// Keep some keys. 
				// 27 means send a "space"
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_SPACE:
				case KeyEvent.KEYCODE_AT:
				case KeyEvent.KEYCODE_SLASH:	// / (down)
				case KeyEvent.KEYCODE_PERIOD:	// . (down)
				case KeyEvent.KEYCODE_APOSTROPHE:	// ' (down)
				case KeyEvent.KEYCODE_COMMA:	// , (down)
				case KeyEvent.KEYCODE_MINUS:	// - (down)
				case KeyEvent.KEYCODE_BACKSLASH:	// \ (down)
				case KeyEvent.KEYCODE_EQUALS:	// = (down)
				case KeyEvent.KEYCODE_TAB:
				case KeyEvent.KEYCODE_ESCAPE:
				case KeyEvent.KEYCODE_LEFT_BRACKET:	// [ (down)
				case KeyEvent.KEYCODE_RIGHT_BRACKET:	// ] (down)
				case KeyEvent.KEYCODE_SEMICOLON:	// ; (down)
				case KeyEvent.KEYCODE_DEL:
					iRetAscii = 27;
					break;
					
				default:
					break;
			}
		}
		
		return iRetAscii;
	}
	
	/**
	 * Opens an EditTextDialog in search mode. Its result comes back through OnTimerReadyListener's
	 * ready or readysearch callback.
	 */
	private void DoSearch(String label, String text)
	{
		// Popup a search dialog here
		EditTextDialog myDialog = new EditTextDialog(this, label, "", text, new OnTimerReadyListener(), EditTextDialog.FUNCTION_SEARCH_NOW);
		myDialog.show();
	} // DoSearch


    /**
     * Sets the slide_up exit animation both before and after finishing, matching the other close
     * paths.
     */
    @Override
    public void onBackPressed() {
        overridePendingTransition(0, R.anim.slide_up);
        super.onBackPressed();
    	finish();	
    	overridePendingTransition(0, R.anim.slide_up);
    }
	
	//
	// GetRegion
	//
	
	// Regions are numbered starting with upper left and going across each row:
	// 1 2 3
	// 4 5 6
	// 7 8 9
	
	private int GetRegion(float Click_X, float Click_Y, int Control_Width, int Control_Height)
	{
		// Work in % of width where user clicked
		float x_pct = (Click_X == 0 ? 1 : Click_X) / Control_Width;
		// A zero coordinate is replaced by 1, which still lands in the first column or row.
		// Thresholds: below 0.33 is left or top, above 0.67 is bottom, and between them is centre
		// or middle. Touches dragged outside the control fall into the nearest edge regions.
		float y_pct = (Click_Y == 0 ? 1 : Click_Y) / Control_Height;
		
		int region;
	
		if (x_pct < 0.33)
		{
			if (y_pct < 0.33)
				region = REGION_TOP_LEFT;
			else if (y_pct > 0.67)
				region = REGION_BOTTOM_LEFT; 
			else
				region = REGION_MIDDLE_LEFT;
		}
		else if (x_pct < 0.67)
		{
			if (y_pct < 0.33)
				region = REGION_TOP_CENTER; 
			else if (y_pct > 0.67)
				region = REGION_BOTTOM_CENTER; 
			else
				region = REGION_MIDDLE_CENTER; 
		}
		else
		{
			if (y_pct < 0.33)
				region = REGION_TOP_RIGHT;
			else if (y_pct > 0.67)
				region = REGION_BOTTOM_RIGHT;
			else
				region = REGION_MIDDLE_RIGHT;
		}

		return region;
	} // GetRegion

	/**
	 * In demo builds only a toast appears. Otherwise the key is sent when a preference address
	 * exists, and the phone vibrates whether or not anything was sent.
	 */
	private void DoPress(String key)
	{
		DebugMsg("DoPress: " + key);
		
		if (BuildValues.DEMO_ONLY)
		{
			showToast("This key is disabled in the demo version of Juice");
		}
		else
		{
			if (prefIPAddress != null && prefIPAddress.length() > 0)
			{
				rokuHTTP.SendKeyPress(key, httpHandler);
			}
			
			DoVibrate();
		}
	}
		
	private void DoKeyUp(String key, boolean retry)
	{
		DebugMsg("DoKeyUp: " + key);
		// Recorded before sending, so an HTTP_STATUS_ERROR_SEND_KEY_UP message resends this key
		// with retry set to true. Key ups do not vibrate.
		LastKeyUp = key;
		
		if (prefIPAddress != null && prefIPAddress.length() > 0)
		{
			rokuHTTP.SendKeyUp(key, httpHandler, retry);
		}		
	}
	
	/**
	 * Sends only the down half. The matching up comes from DoKeyUp when the finger lifts.
	 */
	private void DoKeyDown(String key)
	{
		DebugMsg("DoKeyDown: " + key);
		
		if (prefIPAddress != null && prefIPAddress.length() > 0)
		{
			rokuHTTP.SendKeyDown(key, httpHandler);
		}
				
		DoVibrate();
	}

	
    /**
     * The reply arrives as HTTP_STATUS_OK_QUERY_APPS or HTTP_STATUS_ERROR_QUERY_APPS in
     * httpHandler.
     */
    public void GetChannels()
    {
    	rokuHTTP.QueryApps(httpHandler);    	
    }

	// Send a key down, wait briefly, then send the key up
	private void DoKeyDownUp(String key)
	{
		DebugMsg("DoKeyDown: " + key);
		
		if (prefIPAddress != null && prefIPAddress.length() > 0)
		{
			rokuHTTP.SendKeyDown(key, httpHandler);
			
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			rokuHTTP.SendKeyUp(key, httpHandler, false);
		}
				
		DoVibrate();
	}

    /**
     * ready and readysearch both start the timed character send and differ only in whether Enter
     * follows. A null or empty string sends nothing.
     */
    private class OnTimerReadyListener implements EditTextDialog.ReadyListener
    {
        public void ready(String n1)
        {
              if (n1 == null || n1.length() == 0)
              {
              	;
              }
              else
              {
                	// Parse the string and send the keys
              	searchStringArray = n1.toCharArray();
              	searchStringPos = 0;
              	searchStringLen = n1.length();
                	bDoEnter = false;
                	
                	SendCharactersToDevice();
              }
          } // ready
       
        public void readysearch(String n1)
        {
            if (n1 == null || n1.length() == 0)
            {
            	;
            }
            else
            {
              	// Parse the string and send the keys
            	searchStringArray = n1.toCharArray();
            	searchStringPos = 0;
            	searchStringLen = n1.length();
              	bDoEnter = true;
              	
              	SendCharactersToDevice();
            }            
        } // readysearch


        /**
         * The Handler is bound to the calling thread's looper. Each run sends one character
         * through DoPress with the "LIT_" prefix, so demo mode blocks the characters and each one
         * vibrates. The first run is posted with no delay.
         */
        private void SendCharactersToDevice()
        {
        	final Handler handler = new Handler();
			final Runnable runnable = new Runnable() // Timer implementation
			{
					public void run()
					{
						DoPress("LIT_" + String.valueOf(searchStringArray[searchStringPos++]));

		            	long delay;

						if (searchStringPos < 3)
				    		{}
						if (searchStringPos < 6)
							{}
						// The delay depends on how many characters have been sent so far: 550 ms
						// up to 9, 375 ms for 10 to 13, then 200 ms. Example: "hello" is sent at
						// 550 ms intervals, and then Enter follows if bDoEnter is set.
						if (searchStringPos < 10)
				    		delay = 550;
				    	else if (searchStringPos < 14)
				    		delay = 375;
				    	else
				    		delay = 200;

				    	if (searchStringPos < searchStringLen)
				    		handler.postDelayed(this, delay);
				    	else
				    	{
				    		// Resetting both fields leaves no send in progress. Enter is pressed
				    		// only after the last character.
				    		searchStringPos = 0;
				    		searchStringLen = 0;
				    		
				    		// Press enter if done
				    		if (bDoEnter == true)
				    		{
				    			DoPress("Enter");
				    		}
				    	}
					}
			};
			// Start the thread
			handler.post(runnable);
        } // SendCharactersToDevice


        public void scan(String str)
        {;} // scan
    }
	
	
	/**
	 * A 20 ms pulse, and only when the Vibrate preference is on.
	 */
	private void DoVibrate()
	{
		// Vibrate
		if (prefVibrate)
		{
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(20);
		}		
	} // DoVibrate
		
	
	/**
	 * Any message it receives refreshes the static adapter's views.
	 */
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			adapter.notifyDataSetChanged();
			super.handleMessage(msg);
		}
	};
	
	
	/**
	 * Created in a field initializer, so it runs on the thread that built the activity. msg.what
	 * carries a RokuHTTP status code, and codes not listed below are ignored.
	 */
	private Handler httpHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_UP:
					// The last key up is sent again with the retry flag set to true.
					DoKeyUp(LastKeyUp, true); // Retry the key up
					break;
					
				case RokuHTTP.HTTP_STATUS_OK_QUERY_APPS:
					// Start Channels Activity and pass XML data
					Intent myIntent = new Intent(ActivityContext, ListChannels.class);
					
					// The channel list gets the preference address and port, not the extras'
					// address that rokuHTTP uses.
					myIntent.putExtra("IPADDRESS", prefIPAddress);
					myIntent.putExtra("PORT", prefIPPort);
					// The XML passed on is whatever rokuHTTP.xmlString holds when this message is
					// handled.
					myIntent.putExtra("XML", rokuHTTP.xmlString);
					myIntent.putExtra("NAME", prefName);

					// No animation
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

					startActivity(myIntent);					
					break;
													
				// The error text comes from RokuHTTP's static sErrorString, read when this message
				// is handled.
				case RokuHTTP.HTTP_STATUS_ERROR_QUERY_APPS:
					DebugMsgError("HTTP error querying apps: " + RokuHTTP.sErrorString);
					Toast.makeText(RemoteActivity.this, "Communications Error searching for apps: " + RokuHTTP.sErrorString, Toast.LENGTH_LONG).show();
					break;
					
				// Failed presses and key downs are only logged and are not retried.
				case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS:
				case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_DOWN:
					DebugMsgError("httpHandler HTTP_STATUS_ERROR_SEND_KEY_??");
					break;
					
			}
		}

	};
	
	public void DebugMsg(String message)
	{
	} // DebugMsg
	
	public void DebugMsgError(String message)
	{
		 // The message appears both in the log tag and as the log text.
		 Log.e("==ROKU_JUICE RemoteActivity: " + message, message);
	} // DebugMsgError

	
	public void DebugMsgToast(String message)
	{
		 // Logs at info level and also shows a long toast through ActivityContext.
		 Log.i ("==ROKU_JUICE MusicActivity: " + message, message);		 
		 Toast.makeText(ActivityContext, message, Toast.LENGTH_LONG).show();
	} // DebugMsgToast
	
    private void PrefsRead()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Address and port are stripped of spaces and line breaks. Example: a stored port of " 80
        // 80\n" becomes "8080".
        prefIPAddress = removeSpaces(prefs.getString("IP_Address", ""));
    	prefIPPort = removeSpaces(prefs.getString("IP_Port", String.valueOf(DeviceManager.DEVICE_PORT_ROKU)));
    	prefSkin = prefs.getString("Skin", DEFAULT_SKIN_NAME);
    	prefKeyboard = prefs.getString("Keyboard", "Alpha");
    	prefVibrate = prefs.getBoolean("Vibrate", false);
    	prefDisableScroll = prefs.getBoolean("DisableScroll", false);
    	prefName = prefs.getString("Name", "");
    	prefRokuID = prefs.getString("RokuID", "");
    	prefOrientation = prefs.getString("Orientation", "Auto");
    } // Prefs Read
    
    
  	public static String removeSpaces(String text)
 	{
		// Null becomes "". Spaces, CR and LF are removed, while tabs and other whitespace are
		// kept.
		return text == null ? "" : text.replaceAll(" ", "").replaceAll("(\\r|\\n)","");
	} // removeSpaces

  	
/**
 * Does nothing while myLayout is null. Otherwise it creates a RokuRemote folder on external
 * storage if needed and tries <skin>.jpg, then the lowercase name, so "Desert" tries Desert.jpg
 * and then desert.jpg. It returns silently if neither file exists.
 */
private void setCustomSkin(String sSkin)
	{
		// Get the image from sdcard and set as the background
		if (myLayout != null)
		{
			File root = android.os.Environment.getExternalStorageDirectory();		
			String AppDir = root + "/RokuRemote";
		    File gpxfile = new File(AppDir);
			String sdFileName = AppDir + "/" + sSkin + ".jpg";
	
	        if (!gpxfile.isDirectory())
	                gpxfile.mkdirs();
	
	        
			File f = new File(sdFileName);
			if (!f.exists())
			{
				// Try all lowercase as well
				sdFileName = AppDir + "/" + sSkin.toLowerCase() + ".jpg";
				File f2 = new File(sdFileName);
				if (!f2.exists())
				{
					return;
				}
			}
			
			Drawable d = Drawable.createFromPath(sdFileName);
			myLayout.setBackgroundDrawable(d);
		}		
	} // setCustomSkin

	
	/**
	 * Reuses the one Toast built in onCreate, so a new message replaces the shown text instead of
	 * stacking another toast.
	 */
	private void showToast(String message)
	{
		myToast.setText(message);
		myToast.show();
	} // showToast

} // RemoteActivity
