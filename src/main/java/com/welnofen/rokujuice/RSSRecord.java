/*
 * A plain holder for the fields of one feed item, filled in one setter at a time. The date text is
 * parsed only when getDateValue is called, and copy gives a separate record holding the same
 * values.
 */
package com.welnofen.rokujuice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One item of a podcast feed, as RSSParse reads it. The date is kept as the feed's RFC 822 text.
 */
public class RSSRecord {

	private String sTitle;
	private String sLink;
	private String sDescription;
	private String sDate;
	private String sType;
	private int iLength;

	public String getTitle() { return sTitle; }
	public void setTitle(String s) { sTitle = s; }
	public String getLink() { return sLink; }
	public void setLink(String s) { sLink = s; }
	public void setDescription(String s) { sDescription = s; }
	public void setDate(String s) { sDate = s; }
	public String getType() { return sType; }
	public void setType(String s) { sType = s; }
	public int getLength() { return iLength; }
	public void setLength(int i) { iLength = i; }

	/**
	 * The publication date, or null when the feed gave none or one that is not RFC 822.
	 */
	public Date getDateValue() {
		try {
			// Locale.US keeps English day and month names parseable whatever the phone's locale
			// is. trim drops whitespace around the feed's text, and each call makes its own
			// formatter so none is shared across threads.
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(sDate.trim());
		} catch (ParseException | NullPointerException e) {
			return null;
		}
	}

	public RSSRecord copy() {
		RSSRecord r = new RSSRecord();
		r.sTitle = sTitle;
		r.sLink = sLink;
		r.sDescription = sDescription;
		r.sDate = sDate;
		r.sType = sType;
		r.iLength = iLength;
		return r;
	}
}
