/*
 * Shows the channels listed in an XML reply as a grid of labelled icons and launches the tapped
 * one on the host at the given IP address and port. onCreate reads the IP address, port, name and
 * XML from the intent extras, parses the XML with XMLParse and builds a RokuHTTP client.
 * InitListView then binds an IconicAdapter whose getView reads each record from the parsed results
 * by grid position and loads its icon from the host's /query/icon/ path. A tap sends the record's
 * app id through RokuHTTP.launchApp, sets RESULT_OK and finishes. Without extras or without XML,
 * the activity shows a toast and finishes.
 */
package com.welnofen.rokujuice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ListChannels      extends Activity 
{
    public static final String TITLE_LIST_ARG_ID = "TITLE_LIST_ARG_ID";
    public static final String TITLE_LIST_ARG_URL = "TITLE_LIST_ARG_URL";
    public static final String TITLE_LIST_ARG_DESCRIPTION = "TITLE_LIST_ARG_DESCRIPTION";

    public static final int PAGE_SIZE = 25; 

    public static Context AppContext = null;
    private boolean bInitComplete = false;
    IconicAdapter iAdapter = null;

    int iTotalRecordCount = 0;
    String sQueryID= "";
    Long lQueryID = new Long(0L);
    String [] sParam = new String[20];
    int iParamCount = 0;
    String sParamType = "";
    private ProgressDialog MyDialog;
    String [] listLabel1Array;
    String [] filesInDir;
    private Handler handler = new Handler();
    private String sODataQuery = null;
    private final int SUBMENU_DELETE = Menu.FIRST + 50;
    
	/**
	 * Parsed channel records. xmlparse.count sets how many cells the grid has, and
	 * results.RecordList is read by grid position, so the list must hold at least count records.
	 */
	private XMLParse xmlparse;
	private RokuHTTP rokuHTTP;
    //UI components
	GridView gView;
	int iPageCurrent;
	Button btRefreshList;
	TextView tvRokuName;
	TextView selection;
	
	String prefSomething;
	String prefIPAddress,prefPort, prefName;
	
	// rebuilds the list and closes the progress dialog when a message arrives
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			InitListView();
			if (MyDialog != null)
			{
				MyDialog.dismiss();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Static handle to the application, not this activity, so no finished activity is kept.
		// PrefsRead uses it to reach the default shared preferences.
		AppContext = getApplicationContext();
		bInitComplete = false;
		
		// parse the message
		xmlparse = new XMLParse();

		// get the incoming info
		Bundle extras = getIntent().getExtras();
		// Expected extras are IPADDRESS, PORT, NAME and XML. RokuHTTP is built from the address
		// and port before the XML is checked.
		if (extras != null) 
		{
			prefIPAddress = extras.getString("IPADDRESS");
			prefPort = extras.getString("PORT");
			prefName = extras.getString("NAME");
            String xmlstring = extras.getString("XML");
            
            rokuHTTP = new RokuHTTP(prefIPAddress, prefPort, this);
            if(xmlstring != null)
            {
            	xmlparse.Parse(xmlstring);
            }
            else
            {	
                String s = "Query failed.";
                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
                finish();
            }
		}
		else
		{	
			Toast.makeText(getApplicationContext(), "Missing IP Address", Toast.LENGTH_LONG).show();
			finish();
		}
		
		setContentView(R.layout.titlelist);

		// create the connections
		tvRokuName = (TextView) findViewById(R.id.tvRokuName);
		// NAME is optional; without it the header reads "Unnamed".
		if(this.prefName  != null)
		{
			tvRokuName.setText(this.prefName);
		}
		else
		{
			tvRokuName.setText("Unnamed");
		}

		btRefreshList = (Button) findViewById(R.id.btRefreshList);
		// Refresh clears the image cache of the adapter now in use, then InitListView replaces
		// that adapter and its ImageLoader with new ones.
		btRefreshList.setOnClickListener(new View.OnClickListener() 
		{    
			@Override
			public void onClick(View arg0) 
			{
	    	    // check the iAdapter are ready
	    		if (iAdapter != null) 
	    		{
	    			iAdapter.clearImageCache();
	    		}
				InitListView();
			}
		});
     
		// create the gallery
		gView=(GridView)findViewById(R.id.gallery);
     
		// initialize the list
		InitListView();
	}

   
	public void onClick(View v)
	{
        ImageView button = (ImageView) v;
        if (button != null) 
        {
	         button.getTag().toString();
        }
	} // onclick
	
  @Override
  public void onResume() 
  {
    super.onResume();
  }
  
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	} // onDestroy

	@Override
   public void onBackPressed()    
	{
		finish();
		overridePendingTransition(0, 0); // re-visit without animation
	}
 
	/**
	 * Launches the record at this position the same way a grid tap does, then finishes with no
	 * exit animation.
	 */
	public void onListItemClick(ListView parent, View v, int position, long id) 
	{
		XMLParseResults.Record xParseRec = xmlparse.results.RecordList.get(position);

        // launch the selected channel
		rokuHTTP.launchApp(xParseRec.sAppID);

		setResult(RESULT_OK);
        finish();
		overridePendingTransition(0, 0); // re-visit without animation
	} // onListItemClick

	
   public void InitListView() 
   {
   		// create the label list
   		ArrayList<String> label1List = new ArrayList<String>();

   		// The array gets xmlparse.count entries, and copying the empty label1List into it leaves
   		// every entry null. It only sets the adapter's item count, so a count of 12 gives 12
   		// cells, while getView takes the labels from RecordList.
   		listLabel1Array = new String[xmlparse.count];

   		label1List.toArray(listLabel1Array);
   		   		
		iAdapter = new IconicAdapter(this);
		gView.setAdapter(iAdapter);
  
		// A tap passes the tapped record's sAppID to launchApp. Grid positions match RecordList
		// indices because the adapter's count comes from xmlparse.count.
		gView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
    	    @Override
    	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
    	    {
				XMLParseResults.Record xParseRec = xmlparse.results.RecordList.get(position);
    	      // launch the selected channel
	          rokuHTTP.launchApp(xParseRec.sAppID);

	          setResult(RESULT_OK);
	          finish();
	        }
    	  });
      
	  } // initListView() 

   
   /**
    * Only checks that the default preferences can be reached, logging a debug line if not. It uses
    * AppContext, which onCreate sets.
    */
   public void PrefsRead() 
   {
		   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext);
		   if(prefs == null)
		   {
			   DebugMsg("prefs - not found");
		   }
		   
    
   } // prefsread
   
   public void DebugMsg(String s)
   {
      Log.d("BetNetSrc - ListChannels.", s);
   }

   /**
    * Returns the parsed int, or -1 when parsing throws NumberFormatException, as it does for null.
    * "42" gives 42, "abc" gives -1, and "-1" also gives -1.
    */
   int sToi(String s)
   {
      int i = -1;
      try
      {
         i = Integer.parseInt(s);
      }
      catch (NumberFormatException nfe)
      {
      }
    
      return i;
   }
   
   // -------------------------------------------------------------------------------------------------------
   // Custom ArrayAdapter
   // -------------------------------------------------------------------------------------------------------
   class IconicAdapter extends ArrayAdapter 
   {
      Activity context;
      public ImageLoader imageLoader;

      IconicAdapter(Activity context) 
      {
         // listLabel1Array fixes the item count, so InitListView must size that array before it
         // constructs the adapter.
         super(context, R.layout.titlelistitem, listLabel1Array);
         this.context=context;
         imageLoader=new ImageLoader(context.getApplicationContext(), context, R.drawable.ic_menu_play_clip );
      }
      
      /** clears the image cache used by the image loader.
       */
      public void clearImageCache() 
      {
          if (imageLoader != null) 
          {
        	  imageLoader.clearCache();
          }
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent) 
      {
         View vi=convertView;
         LayoutInflater inflater = context.getLayoutInflater();

         // get the values for this position
         
         XMLParseResults.Record xParseRec = xmlparse.results.RecordList.get(position);

         String sLabel1 = xParseRec.sAppName;

         String sURL = "http://" + prefIPAddress + ":" + prefPort + "/query/icon/" + xParseRec.sAppID;
         
         // check the view
         ViewHolder holder;

         // New cells are inflated once and their label and icon views are kept in a ViewHolder on
         // the cell's tag, so a recycled convertView reuses them without another findViewById.
         if (convertView==null) 
         {
        	// local variables
            TextView label1;
            ImageView icon;
            
            vi = inflater.inflate(R.layout.titlelistitem, null);
            
            label1 = (TextView) vi.findViewById(R.id.label);
            icon = (ImageView) vi.findViewById(R.id.icon);

            holder = new ViewHolder(); 
            holder.text1 = label1;
            holder.image = icon; 
            vi.setTag(holder); 
         }// add new
         else
         {
            holder = (ViewHolder)vi.getTag();
         }
       
         // A new tag holding this position's URL goes on the image each call, so a recycled cell
         // carries the URL of the position it now shows.
         ExpListViewTag eTag = new ExpListViewTag();
               
         // add the title tag structure
         eTag.sURL = sURL;
         
         // use same image tag
         holder.image.setTag(eTag);

         holder.text1.setText(sLabel1);
         
         // only hit the network if there is data
         if(sURL != null && sURL.length() > 0)
         {
        	 imageLoader.DisplayImage(sURL, context, holder.image);
         }

        return(vi);
      } // getview
      
   } // adapter


  
   /**
    * Holds the views of one grid cell between getView calls; it is stored in the cell's tag.
    */
   public static class ViewHolder 
   {
       public ImageView image;
       public TextView text1;
       
   } // viewholder


   
} // ListChannels
