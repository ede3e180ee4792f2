/*
 * Reads an RSS feed into results, which hold the channel's name, link, description, iTunes image
 * and author and one RSSRecord per item. Parse does this on a new thread: it streams the feed from
 * a URL through a namespace-aware pull parser, then posts id_success or id_fail to the caller's
 * handler. Parse2 reads a feed already held in a string, synchronously, and stops at the channel's
 * end tag. The instance fields results, count and currentMessage are shared state. They are
 * written on the worker thread, so callers should read them only after the success or failure
 * message arrives.
 */
package com.welnofen.rokujuice;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RSSParse 
{
    /**
     * The item being filled. It is set at each item start tag but not cleared at the item end tag,
     * so after the first item every tag without a namespace is read as an item field, and itunes
     * tags are read only before the first item.
     */
    RSSRecord currentMessage = null;

    /**
     * Parse resets count but not results, so a second Parse on the same instance appends to the
     * records and channel fields already there.
     */
    public RSSParseResults results = new RSSParseResults();
        
    /**
     * The number of items Parse added during its current run.
     */
    public int count;    	// Number of records
    
    static final String CHANNEL = "channel";
    static final String PUB_DATE = "pubDate";
    static final String DESCRIPTION = "description";
    static final String LINK = "link";
    static final String TITLE = "title";
    static final String IMAGE = "image";
    static final String ITEM = "item";
    static final String HREF = "href";
    static final String AUTHOR = "author";
	static final String CONTENT = "content";
    
    static final String THUMBNAIL = "thumbnail";
    static final String ENCLOSURE = "enclosure";
    static final String URL = "url";
    static final String LENGTH = "length";
    static final String TYPE = "type";

    
    /**
     * Returns "other" at once, before any parsing happens. The outcome arrives later as a Message
     * whose what is id_success or id_fail, and a failure also carries "XML Parsing Error" in obj.
     */
    public String Parse(final String sURL, final Handler handler, final int id_success, final int id_fail)
    {
			new Thread(new Runnable()
			{
				public void run()
				{
					// The message starts with what = 0. The end of the try sets id_success and the
					// catch sets id_fail, so only one of the two is ever sent.
					final Message msg = new Message();
					InputStream stream = null;
	    	        currentMessage = null;		// initialize to nothing
	    	        count = 0;
					
	        		try 
	        		{
	        			XmlPullParserFactory parserFactory;
	        			parserFactory = XmlPullParserFactory.newInstance();

	        			// With namespaces on, a prefixed tag such as itunes:image reports its
	        			// namespace URI, while a plain tag reports an empty string, which is
	        			// turned into null below. The branches below are chosen by that null.
	        			parserFactory.setNamespaceAware(true);
	        			XmlPullParser parser = parserFactory.newPullParser();
	       
	        			URL input = new URL(sURL);
	        			stream = input.openStream();
	        			// With a null encoding the parser works out the character set from the
	        			// document itself.
	        			parser.setInput(stream, null);	// Set the parser to use our stream.

	        			// Get the first event type 
	        			int eventType = parser.getEventType();
	        		    
	        			
	        			while (eventType != XmlPullParser.END_DOCUMENT)
	        			{
	        				String name = null;
	        				String namespace = null;
	        				String attribute_name;
	        				String attribute_value;
	        				String text;
	        				int    attribute_count; 
	        				 
	        				switch (eventType)
	        				{
	        					case XmlPullParser.START_DOCUMENT:
	        						break;

	        					case XmlPullParser.START_TAG:
	        						// Get the name of the tags (such as item and title)
	        						name = parser.getName();

	        						// Get the namespace prefix
	        						namespace = parser.getNamespace();

	        						// If the prefix is empty, then set it to null
	        						if (null != namespace && namespace.length() < 1)  namespace = null;

	        						// Get attribute count
	        						attribute_count = parser.getAttributeCount();
	        						
	        						
	        						// A new record starts with the type "Unknown", which stays
	        						// unless an enclosure in the item supplies a type attribute.
	        						if(name.equalsIgnoreCase(ITEM))
	        						{
	        							// Make a new message object
	        							currentMessage = new RSSRecord();
	        							currentMessage.setType("Unknown");
	        						}
	        						else if( currentMessage != null && namespace == null)
	        						{
						            	// Inside an item, a plain content tag and an enclosure url
						            	// both set the link, so whichever comes later in the item
						            	// wins. A plain link tag is not read for items.
						            	if(name.equalsIgnoreCase(CONTENT))
	        							{
	        								// nextText reads the element's text and leaves the
	        								// parser on its end tag. The next() at the bottom of
	        								// the loop steps past that end tag, so the switch
	        								// never sees it.
	        								text = parser.nextText();
	        								currentMessage.setLink(text);
	        							}
	        						
	        							else if(name.equalsIgnoreCase(DESCRIPTION))
	        							{
	        								text = parser.nextText();
	        								currentMessage.setDescription(text);
	        							}
	        						
	        							else if(name.equalsIgnoreCase(PUB_DATE))
	        							{
	        								text = parser.nextText();
	        								currentMessage.setDate(text);
	        							}

	        							else if(name.equalsIgnoreCase(TITLE))
	        							{
	        								text = parser.nextText();
	        								currentMessage.setTitle(text);
	        							}
	        							
	        							else if(name.equalsIgnoreCase(ENCLOSURE))
	        							{
	        					        	// Each enclosure attribute is matched by name,
	        					        	// ignoring case. For example, length="12345678"
	        					        	// becomes 12345678, and an empty or non-numeric length
	        					        	// becomes 0 through stringToInt.
	        					        	for(int i=0; i < attribute_count; i++) 
	        					        	{
	        					            	attribute_name = parser.getAttributeName(i);
	        					            	attribute_value = parser.getAttributeValue(i);
	        					            	
	        					            	if(attribute_name.equalsIgnoreCase(URL))
	        					            		currentMessage.setLink(attribute_value);
	        					            	else if(attribute_name.equalsIgnoreCase(LENGTH))
	        					            		currentMessage.setLength(stringToInt(attribute_value));
	        					            	else if(attribute_name.equalsIgnoreCase(TYPE))
	        					            		currentMessage.setType(attribute_value);
	        					        	}
	        							}
	        						}
	        						else if(namespace == null)
	        						{
						            	// Reached only before the first item, for plain tags that
						            	// therefore belong to the channel.
						            	if(name.equalsIgnoreCase(LINK))
	        							{
	        								text = parser.nextText();
	        								results.sPodcastURL = text;
	        							}
	        						
	        							else if(name.equalsIgnoreCase(DESCRIPTION))
	        							{
	        								text = parser.nextText();
	        								results.sPodcastDescription = text;
	        							}
	        						
	        							else if(name.equalsIgnoreCase(IMAGE))
	        							{
	        								// Channel image tag is skipped, up to its end tag; its inner title must not overwrite the podcast name
	        								for (int d = parser.getDepth(); parser.next() != XmlPullParser.END_TAG || parser.getDepth() > d; );
	        							}
	        						
	        							else if(name.equalsIgnoreCase(TITLE))
	        							{
	        								text = parser.nextText();
	        								results.sPodcastName = text;
	        							}
	        						}
	        						else if(currentMessage == null && namespace.contains("itunes"))
	        						{
	        							// The channel artwork comes from the href attribute, and
	        							// the tag has no text. A later href on another itunes
	        							// image tag before the first item overwrites it.
	        							if(name.equalsIgnoreCase(IMAGE))	// Podcast style image (e.g. xxx-item.xml file for a podcast)
	        							{
	        				        		// The image link is held in the href attribute of the image tag, as like: <image href="..." />
	        								// So the image isn't in a url tag as we normally deal with. Instead, we have to parse an attribute with it's associated value.
	        					        	for(int i=0; i < attribute_count; i++) 
	        					        	{
	        					            	attribute_name = parser.getAttributeName(i);
	        					            	attribute_value = parser.getAttributeValue(i);
	        					            	
	        					            	if(attribute_name.equalsIgnoreCase("href"))
	        					            		results.sPodcastImageURL = attribute_value;
	        					        	}
	        							}

	        							else if(name.equalsIgnoreCase(AUTHOR))
        							{
        									text = parser.nextText();
        									results.sPodcastAuthor = text;
        							}

	        						}
	        					break;
	        					
	        					
	        					case XmlPullParser.END_TAG:
	        						name = parser.getName();
	        						
	        						// If we were parsing an item, add it to the list of items
	        						if (name.equalsIgnoreCase(ITEM) && currentMessage != null)
	        						{
	        							// AddRecord stores a copy, so the results list holds a
	        							// record separate from the currentMessage object.
	        							results.AddRecord(currentMessage);
	        							count++;
	        						}
	        						else if(name.equalsIgnoreCase(CHANNEL))
	        						{
	        						}
	        					break;
	        				} 
	        				// Get the next event
	        				eventType = parser.next();
	  	      		} 
	        		
			    	// Reached only if the loop ends at END_DOCUMENT with no exception thrown.
			    	msg.what = id_success;
	        		
	        	}
	        	catch (Exception e) 
	        	{
	        	   // Any failure lands here, whether from the URL, the network or malformed XML.
	        	   // Whatever was parsed before the failure stays in results.
	        	   Log.e("Juice Parse Error", e.getMessage(), e);
	        	   msg.what = id_fail;
	        	   msg.obj = "XML Parsing Error"; 
	        	}
	        	finally
	        	{
	        		// The stream is closed on both paths, and any error while closing it is
	        		// ignored.
	        		try { if (stream != null) stream.close(); } catch (IOException e) { }
	        	}

	            // Sent from the worker thread. The handler delivers it on the thread whose looper
	            // it belongs to.
	            handler.sendMessage(msg);
	          
			}
		}).start();
	    
	    return("other");
    	
    }

    
    
/***
	* Parses an RSS document held in a string into results
	*/
	public String Parse2(String xmlInString)
    {
		// These locals only carry each parsed value to a setter or a results field. They have no
		// meaning after the loop.
		String title=""; 
		String link=""; 
		String description=""; 
		String date=""; 
		  
		int eventType = 0;
		boolean done = false;
		  
		RSSRecord message = null;
		XmlPullParser parser = Xml.newPullParser();
    
		try 
		{
			parser.setInput(new StringReader(xmlInString));
		      
			eventType = parser.getEventType();
         
			// done is set at the channel end tag, so anything after that tag is never read.
			while (eventType != XmlPullParser.END_DOCUMENT && !done)
			{
				String name = null;
				switch (eventType)
		        {
		        case XmlPullParser.START_DOCUMENT:
		        	break;
		        case XmlPullParser.START_TAG:
		        		name = parser.getName();
		        		// Unlike Parse, Parse2 does not set an "Unknown" type on a new record and
		        		// does not read enclosures.
		        		if(name.equalsIgnoreCase(ITEM))
		        		{
		        			message = new RSSRecord();
		        		} 
		        		else if( message != null)
		        		{
		        			if(name.equalsIgnoreCase(LINK))
		        			{
		        				link = parser.nextText();
		        				message.setLink(link);
		        			}
		        			else if(name.equalsIgnoreCase(DESCRIPTION))
		        			{
		        				description = parser.nextText();
		        				message.setDescription(description);
		        			}
		        			else if(name.equalsIgnoreCase(PUB_DATE))
		        			{
		        				date = parser.nextText();
		        				message.setDate(date);
		        			}
		        			else if(name.equalsIgnoreCase(TITLE))
		        			{
		        				title = parser.nextText();
		        				message.setTitle(title);
		        			}
		        		}
		        		else
		        		{
		        			if(name.equalsIgnoreCase(LINK))
		        			{
		        				link = parser.nextText();
		        				results.sPodcastURL = link;
		        			}
		        			else if(name.equalsIgnoreCase(DESCRIPTION))
		        			{
		        				description = parser.nextText();
		        				results.sPodcastDescription = description;
		        			}
		        			else if(name.equalsIgnoreCase(IMAGE))
		        			{
		        				// The channel image is taken as the element's text. nextText
		        				// throws if the element holds child tags, which ends parsing
		        				// through the catch with whatever results were filled so far.
		        				results.sPodcastImageURL = parser.nextText();
		        				
		        			}
		        			else if(name.equalsIgnoreCase(TITLE))
		        			{
		        				results.sPodcastName = parser.nextText();
		        			}
		        		}
		          		break;
		               
		        case XmlPullParser.END_TAG:
		        	name = parser.getName();
		        	// Parse2 does not update count.
		        	if (name.equalsIgnoreCase(ITEM) && message != null)
		        	{
		        		results.AddRecord(message);
		        	}
		        	else if (name.equalsIgnoreCase(CHANNEL))
		        	{
		        		done = true;
		        	}
		        	break;
		        }
		        eventType = parser.next();
		    }
		} catch (Exception e) {
			// Errors are only logged. The method returns "something" either way, and results keeps
			// everything read before the error.
			Log.e("AndroidNews::PullFeedParser", e.getMessage(), e);
		}
		  
		return("something");
    }
  

    
	/**
	 * Parses the trimmed text as a decimal int. For example, " 42 " gives 42, while "abc" or a
	 * value too large for an int such as "99999999999" gives 0.
	 */
	private int stringToInt(String string) 
	{
	    int v=0;
	    try
	    {
	        v = Integer.parseInt(string.trim());
	    }
	    catch (NumberFormatException nfe)
	    {
	        // Non-numeric values map to 0
	    }
	    return v;
	}

}
