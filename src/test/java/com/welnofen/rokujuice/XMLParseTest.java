/*
 * Checks XMLParse on an app list shaped like RokuBox's /query/apps reply, and
 * RokuHTTP.unescapeXML.
 */
package com.welnofen.rokujuice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XMLParseTest extends AppTest {

	@Test
	public void readsEachChannelOfTheBoxsAppList() {
		XMLParse parse = new XMLParse();
		// The &amp; in the second name must come back as a plain &.
		parse.Parse("<apps>\n\t<app id=\"12\">News 24</app>\n\t<app id=\"837\">Arts &amp; Entertainment</app>\n</apps>\n");
		assertEquals(2, parse.count);
		assertEquals("News 24", parse.results.GetField(0, XMLParseResults.APP_NAME));
		assertEquals("12", parse.results.GetField(0, XMLParseResults.APP_ID));
		assertEquals("Arts & Entertainment", parse.results.GetField(1, XMLParseResults.APP_NAME));
		assertEquals("837", parse.results.GetField(1, XMLParseResults.APP_ID));
	}

	@Test
	public void pagesFromTheBoxReadDecimalAndHexadecimalCharacterReferences() {
		// &#65; and &#x41; both give A.
		assertEquals("A&B<A", RokuHTTP.unescapeXML("&#65;&amp;B&lt;&#x41;"));
	}
}
