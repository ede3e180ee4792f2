/*
 * Writes a one-track playlist through FileUtil and parses it back, checking that the track's file
 * paths become URLs on the phone's own address and port. The calls must run create, write and
 * close in that order, because only the closed file is parsed from RokuRemote under external
 * storage.
 */
package com.welnofen.rokujuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class FileUtilTest extends AppTest {

	@Test
	public void writesAPlaylistWhoseTracksPointAtThePhone() throws Exception {
		FileUtil futil = new FileUtil();
		assertTrue(futil.CreateXMLPlaylist("/RokuRemote", "playlist.xml"));
		assertTrue(futil.WriteXMLTrack("/sd/Songs/Rock & Roll #1.mp3", "The Band", "Best Of", "Rock & Roll", "/sd/cover 1.png",
				"127.0.0.1", 8080, 245, false));
		assertTrue(futil.CloseXMLPlaylist());

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(Environment.getExternalStorageDirectory(), "RokuRemote/playlist.xml"));
		assertEquals(1, doc.getElementsByTagName("track").getLength());
		// Paths are form-encoded but keep their slashes: a space becomes "+", "&" becomes "%26"
		// and "#" becomes "%23", as "Rock & Roll #1.mp3" shows.
		assertEquals("http://127.0.0.1:8080/sd/Songs/Rock+%26+Roll+%231.mp3", text(doc, "location"));
		assertEquals("http://127.0.0.1:8080/sd/cover+1.png", text(doc, "image"));
		// The title stays as given, since the XML parser turns its escaped ampersand back into
		// "&".
		assertEquals("Rock & Roll", text(doc, "title"));
		// The format is taken from the file's extension.
		assertEquals("mp3", text(doc, "format"));
		assertEquals("245", text(doc, "length"));
	}

	/**
	 * Reads the text of the first element with this tag; if the tag is missing, item(0) gives null
	 * and the call throws.
	 */
	private static String text(Document doc, String tag) {
		return doc.getElementsByTagName(tag).item(0).getTextContent();
	}
}
