/*
 * Lets the user pick a podcast from a title search. onCreate starts a worker thread that fetches
 * JSON from a search URL, copies each result's collection name and feed URL into the static
 * listNameArray and listURLArray, and posts STATUS_OK or STATUS_FAIL to httpHandler. The handler
 * runs on the main thread; it stops the progress spinner and fills the list through IconicAdapter,
 * which reads the same two arrays. Tapping a row finishes with RESULT_OK and that row's NAME and
 * URL extras, and Cancel finishes with RESULT_CANCELED. The arrays are parallel, so one index
 * gives one podcast's name and feed URL.
 */
package com.welnofen.rokujuice;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastList extends ListActivity 
{
	TextView selection;
	ListView myListView;
	
    Button btCancel;

	String[] filesInDir;
	/**
	 * Static, so it keeps the application context set in onCreate after this activity finishes,
	 * and later instances overwrite it.
	 */
	public static Context AppContext=null;
	String prefName = "";
	String prefIPAddress;
    String prefRokuID="";
    
    private static final String TAG_RESULTS = "results";
    private static final String TAG_COLLECTION_NAME = "collectionName";
    private static final String TAG_FEED_URL = "feedUrl";
	private static final String TAG_RESULT_COUNT = "resultCount";
    
	JSONParser jparser = null;
	JSONArray podcasts = null;
	/**
	 * Values for Message.what that the worker thread sends to httpHandler. They are arbitrary but
	 * must differ from each other.
	 */
	final private int STATUS_OK=9991;
	final private int STATUS_FAIL=9992;
	
	TextView tvTitle;
	
	private final int SUBMENU_DELETE=51;
	
	/**
	 * Read from the "searchterm" intent extra. If the extra is missing the value is null,
	 * URLEncoder.encode throws a NullPointerException, and the outer catch turns the search into
	 * STATUS_FAIL.
	 */
	String searchterm;	// iTunes search string

	/**
	 * Written by the worker thread and read by httpHandler after STATUS_OK. There it tells an
	 * empty result apart from a failed fetch.
	 */
	int iNumPodcasts = 0;	// Number of podcasts returned in search
	
	/**
	 * Static parallel arrays that hold the current results. The adapter and onListItemClick index
	 * both arrays by list position, so they must always be replaced together and with the same
	 * length.
	 */
	static String[] listNameArray;
	static String[] listURLArray;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		AppContext = getApplicationContext();

    	Intent myIntent = getIntent();
    	searchterm = myIntent.getStringExtra("searchterm");
            	
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        progressOff();
        
        setContentView(R.layout.ituneslist);

        btCancel = (Button) findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
        	 
            @Override
            public void onClick(View arg0) 
            {
                setResult(RESULT_CANCELED, null);
            	finish();                
            }
        });

        InitListView();
        
        
        Thread t = new Thread() 
        {
        	public void run() 
        	{
        		/*     Steps:
        		 * 			Search iTunes for podcasts whose title matches the search term
        		 * 			Fill the name and feed URL arrays from the results
        		 * 			Post the status back to the handler
         */
            	ArrayList<String> podcastList = new ArrayList<String>();
            	ArrayList<String> urlList = new ArrayList<String>();

            	// The message is created with STATUS_FAIL below, and only the end of a fully
            	// parsed result switches it to STATUS_OK. Any early return or caught exception
            	// therefore reports failure.
            	Message msg = new Message();
            	try
            	{
            		msg.what = STATUS_FAIL;
            		int i;

            		// The base URL comes from the PodcastSearchURL preference, or the default when
            		// that preference is unset. URLEncoder turns spaces into '+', so the search
            		// term "tech talk" ends the query with "&term=tech+talk".
            		String sURL = PreferenceManager.getDefaultSharedPreferences(PodcastList.this).getString("PodcastSearchURL", "http://itunes.apple.com/search")
            				+ "?media=podcast&attribute=titleTerm&term=" + URLEncoder.encode(searchterm, "utf-8");
            		
   			 		jparser = new JSONParser();
   			 		JSONObject jobj = jparser.getJSONFromUrl(sURL);
   			 		
        			// A null result sends the failure message and returns here. As a result, each
        			// run of the thread sends exactly one message, either here or at the end.
        			if(jobj==null)
        			{
        				httpHandler.sendMessage(msg);
        				return;
        			}

        			try
        			{
        				// getJSONArray throws if "results" is missing. getString throws if any
        				// single result lacks collectionName or feedUrl, which abandons the whole
        				// search as STATUS_FAIL and leaves the static arrays unchanged.
        				podcasts = jobj.getJSONArray(TAG_RESULTS);
				        iNumPodcasts = podcasts.length();
			
				        for(i=0;i<iNumPodcasts;i++)
				        {
					    	JSONObject c = podcasts.getJSONObject(i);
					        String sCollectionName = c.getString(TAG_COLLECTION_NAME);
					        String sFeedURL = c.getString(TAG_FEED_URL);
					        
						    	podcastList.add(sCollectionName);
						    	urlList.add(sFeedURL);
				        }
				        
				        // Create new arrays sized to the number of results
				        listNameArray = new String[iNumPodcasts];
				        // The target array has exactly the list's size, so toArray fills it in
				        // place, in result order.
				        podcastList.toArray(listNameArray);
				        
				        listURLArray = new String[iNumPodcasts];
			        	urlList.toArray(listURLArray);
				        
				        msg.what = STATUS_OK;	// return code
				        
        			} catch (JSONException e) 
        			{
        				DebugMsg(e.toString());
        				e.printStackTrace();
        			}        			
            	}
            	catch(Exception e)
            	{
            		DebugMsg(e.toString());

            	}

                
                // httpHandler was created together with the activity on the main thread. The
                // message is therefore handled there, where views may be touched.
                httpHandler.sendMessage(msg);
           }
         }; //End Thread     
         // Start the thread. Will return immediately, and spawn off handler for http return messages
         if(t != null)
         {
        	 // The spinner is turned on only after the thread starts. handleMessage turns it off
        	 // again whatever the outcome.
        	 t.start();
        	 progressOn();
         }
    }
 
    
    /**
     * position indexes the same static arrays the adapter drew the rows from, so the returned name
     * and URL belong to the tapped row.
     */
    public void onListItemClick(ListView parent, View v, int position, long id)
    {
    	String sName = listNameArray[position];
    	String sURL = listURLArray[position];
    	
    	Bundle bundle = new Bundle();
	 	bundle.putString("NAME", sName);
		bundle.putString("URL", sURL);
		Intent i = new Intent();
		i.putExtras(bundle);
		setResult(RESULT_OK, i);
		
        this.finish();

    	
    }
    
	public void InitListView()
	{
	}
	
	// Fills listview with the podcasts found
	public void ShowListView()
	{
		// The adapter is built from the static arrays as they are right now. That is why
		// ShowListView is called only after the worker or the failure branch has set them.
		IconicAdapter ia = new IconicAdapter(this);        
        boolean bEmpty = ia.isEmpty();
        setListAdapter(ia);

        registerForContextMenu(getListView());

        
	}
	
	
	/*** HttpHandler for communicating with separate http thread ***/
	private Handler httpHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
            // The spinner is cleared first, on every message, before either branch runs.
            progressOff();
            
	     switch (msg.what)
         {
		 	case STATUS_OK:
		 		ShowListView();
	        	
	        	// A successful search with zero results shows an empty list plus this toast. The
	        	// failure toast is kept for fetch or parse errors.
	        	if(iNumPodcasts == 0)
	            	Toast.makeText(PodcastList.this,"No podcasts found that include '" + searchterm + "'", Toast.LENGTH_LONG).show();
	        	 
        	 break;
         
			 	case STATUS_FAIL:
	            
            	Toast.makeText(PodcastList.this,"There was a problem fetching the podcast list from iTunes", Toast.LENGTH_LONG).show();
            	
            	// A failed search shows an empty list, not the last search's results or none at all.
            	listNameArray = new String[0];
            	listURLArray = new String[0];
		 		ShowListView();
            	
	        break;
         }
		}
	};

	private void progressOn()
	{
		setProgressBarIndeterminateVisibility(true);
	}

	private void progressOff()
	{
		setProgressBarIndeterminateVisibility(false);
	}

    public void DebugMsg(String s)
	{
		Log.d("PodcastList",s);
	}

    // Needs to be an implementation of ArrayAdapter to control the Layout of the list window
    class IconicAdapter extends ArrayAdapter
	{
		Activity context;
		
		/**
		 * The count comes from the static name array, not from the adapter's own copy, so it
		 * always matches what getView indexes.
		 */
		public int getCount()
		{
			return(listNameArray.length);
		}
		
		IconicAdapter(Activity context) 
		{
			super(context, R.layout.ituneslistitem, listNameArray);
		    this.context = context;
		}
		 
		
		/**
		 * Builds a row showing the podcast name and its feed URL
		 */		
		public View getView(int position, View convertView, ViewGroup parent)
		{ 
		    // A new row is inflated on each call. label gets the podcast name and label2 gets its
		    // feed URL, both taken from the static arrays at the same position.
		    LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(R.layout.ituneslistitem, null);
		    
			
		    TextView label = (TextView) row.findViewById(R.id.label);
		    TextView label2 = (TextView) row.findViewById(R.id.label2);
		    
		    label.setText(listNameArray[position]);
		    label2.setText(listURLArray[position]);
		    
		    return(row);
		}
	}
    
	
}
