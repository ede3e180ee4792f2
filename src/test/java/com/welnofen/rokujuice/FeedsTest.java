/*
 * Drives the Feeds tab against a test podcast directory. The directory serves three feeds, their
 * episode files and a name list from a temporary folder. Podcasts are added by feed URL or by a
 * name search through PodcastList. They are then checked as the list shows them, as the test box
 * fetches their episodes, as saved in the database after the app has closed, and after refresh and
 * remove.
 */
package com.welnofen.rokujuice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import host.Phone;
import podcasts.PodcastDirectory;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Feeds tab, with the podcast directory stand-in. */
public class FeedsTest extends AppTest {

	private static final String BASE = "http://127.0.0.1:" + Phone.DIRECTORY_PORT + "/";
	private File folder;
	private PodcastDirectory directory;

	@Before
	public void directory() throws Exception {
		// Written before any test starts the app, so the app reads a loopback address for
		// IP_Address.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("IP_Address", "127.0.0.1").commit();
		folder = Files.createTempDirectory("podcasts").toFile();
		// Each line holds a podcast name and its feed file, separated by a tab.
		write("directory.txt", "Garden Talk\tgarden.xml\nSpace Weekly\tspace.xml\nzoo talk\tzoo.xml\n");
		// Added in a different order from the one the list is expected to show: Garden Talk, Space
		// Weekly, zoo talk.
		feed("zoo.xml", "zoo talk", "Lions|audio/mpeg");
		feed("garden.xml", "Garden Talk", "Planting bulbs|audio/mpeg", "Pruning roses|video/mp4");
		feed("space.xml", "Space Weekly", "Comet season|audio/mpeg");
		// Seven bytes each, which matches the length given by every enclosure.
		write("ep/lions.mp3", "episode");
		write("ep/planting-bulbs.mp3", "episode");
		write("ep/pruning-roses.mp4", "episode");
		directory = PodcastDirectory.start(Phone.DIRECTORY_PORT, folder);
	}

	@After
	public void stopDirectory() {
		directory.stop();
	}

	private void write(String name, String text) throws Exception {
		File f = new File(folder, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** A feed whose channel has an image with a title of its own, and whose episodes have images. */
	private void feed(String file, String title, String... episodes) throws Exception {
		// {base} is left in the text, and the assertions expect it to come out as BASE without its
		// trailing slash.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n<title>"
				+ title + "</title>\n<image><url>{base}/logo.png</url><title>" + title + " logo</title></image>\n"
				+ "<itunes:image href=\"{base}/" + file + ".png\"/>\n<itunes:author>" + title + " people</itunes:author>\n");
		for (String episode : episodes) {
			String[] e = episode.split("\\|");
			// 'Planting bulbs|audio/mpeg' gives planting-bulbs.mp3 and 'Pruning roses|video/mp4'
			// gives pruning-roses.mp4, the names of the files written in ep/.
			String slug = e[0].toLowerCase().replace(' ', '-') + (e[1].startsWith("video") ? ".mp4" : ".mp3");
			xml.append("<item><title>").append(e[0]).append("</title><pubDate>Mon, 07 Dec 2026 10:00:00 +0000</pubDate>")
					.append("<itunes:image href=\"{base}/").append(slug).append(".png\"/><itunes:author>guest</itunes:author>")
					.append("<enclosure url=\"{base}/ep/").append(slug).append("\" length=\"7\" type=\"").append(e[1]).append("\"/></item>\n");
		}
		write(file, xml.append("</channel></rss>\n").toString());
	}

	private ExpandableListView list() {
		selectTab(4);
		return MainTabsPager.fragPodcast.getView().findViewById(R.id.listView);
	}

	/** Each podcast shown, with its episodes: "name: episode, episode". */
	private static List<String> shown(ExpandableListView lv) {
		List<String> shown = new ArrayList<>();
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			StringBuilder s = new StringBuilder(a.getGroup(g) + ":");
			// Gives, for example, 'Garden Talk: Planting bulbs,Pruning roses'; a podcast with no
			// episodes shows as 'name:'.
			for (int c = 0; c < a.getChildrenCount(g); c++) s.append(c > 0 ? "," : " ").append(((ExpandableListItem) a.getChild(g, c)).getName());
			shown.add(s.toString());
		}
		return shown;
	}

	private void add(String text) {
		MainTabsPager.fragPodcast.getView().findViewById(R.id.btAddPodcast).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void addByURL(ExpandableListView lv, String url, int podcasts) {
		add(url);
		// Waits for the group count and for no shown text to contain 'http', which neither the
		// feed titles nor the episode names do.
		waitFor("the feed of " + url, () -> lv.getExpandableListAdapter().getGroupCount() == podcasts && !shown(lv).toString().contains("http"));
	}

	@Test
	public void podcastsAreAddedByAddressOrByNameAndTheirEpisodesSent() throws Exception {
		startBox();
		startApp();
		ExpandableListView lv = list();
		addByURL(lv, BASE + "zoo.xml", 1);
		addByURL(lv, BASE + "garden.xml", 2);

		// Text that is not a URL starts a search. PodcastList is opened for a result and is built
		// here from that intent, and its pick is handed back through receiveResult.
		add("space");
		ShadowActivity.IntentForResult search = shadowOf(app.get()).getNextStartedActivityForResult();
		PodcastList found = Robolectric.buildActivity(PodcastList.class, search.intent).setup().get();
		waitFor("the directory's answer", () -> found.getListAdapter() != null);
		// Only Space Weekly contains 'space' among the directory's names.
		assertEquals(1, found.getListAdapter().getCount());
		found.getListView().performItemClick(null, 0, 0);
		shadowOf(app.get()).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(found).getResultIntent());
		waitFor("the feed found by name", () -> lv.getExpandableListAdapter().getGroupCount() == 3);
		assertEquals(List.of("Garden Talk: Planting bulbs,Pruning roses", "Space Weekly: Comet season", "zoo talk: Lions"), shown(lv));
		ExpandableListItem episode = (ExpandableListItem) lv.getExpandableListAdapter().getChild(0, 0);
		// Episodes take the channel's author and its itunes image, not the item's guest author,
		// the item's own image or the channel's logo.
		assertEquals("Garden Talk people", episode.artistName);
		assertEquals(BASE + "garden.xml.png", episode.albumArt);

		tap(lv, 0, 0);
		// The box fetched the episode from the directory, with status 200 and the seven bytes
		// written above.
		boxPrinted("fetched " + BASE + "ep/planting-bulbs.mp3 -> 200, 7 bytes");
		// An audio episode reaches the box as one input of type feeds, and a video episode as one
		// of type videolist.
		assertEquals(1, box.log.stream().filter(l -> l.startsWith("input type=feeds ")).count());
		tap(lv, 0, 1);
		boxPrinted("fetched " + BASE + "ep/pruning-roses.mp4 -> 200, 7 bytes");
		assertEquals(1, box.log.stream().filter(l -> l.startsWith("input type=videolist ")).count());
	}

	@Test
	public void aBadAddressOrANameWithNoMatchIsSaidSo() {
		startApp();
		ExpandableListView lv = list();
		add(BASE + "missing.xml");
		waitFor("the message", () -> "Problem reading RSS feed: XML Parsing Error".equals(ShadowToast.getTextOfLatestToast()));
		add("nothing like it");
		PodcastList found = Robolectric.buildActivity(PodcastList.class, shadowOf(app.get()).getNextStartedActivity()).setup().get();
		waitFor("the directory's answer", () -> "No podcasts found that include 'nothing like it'".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, found.getListAdapter().getCount());

		// The directory out of reach, on the first search of a new process.
		PreferenceManager.getDefaultSharedPreferences(app.get()).edit().putString("PodcastSearchURL", "http://127.0.0.1:1/search").commit();
		PodcastList.listNameArray = PodcastList.listURLArray = null;
		add("garden");
		PodcastList failed = Robolectric.buildActivity(PodcastList.class, shadowOf(app.get()).getNextStartedActivity()).setup().get();
		waitFor("the problem said", () -> "There was a problem fetching the podcast list from iTunes".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, failed.getListAdapter().getCount());
	}

	@Test
	public void aFeedReadAfterTheAppClosedIsKeptForItsOwnPodcast() throws Exception {
		startApp();
		ExpandableListView lv = list();
		addByURL(lv, BASE + "zoo.xml", 1);
		long zoo = lv.getExpandableListAdapter().getGroupId(0);
		// Port 0 takes any free port. The app's request waits in the backlog until the test
		// accepts it, which happens only after the app has been destroyed.
		try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			add("http://127.0.0.1:" + host.getLocalPort() + "/garden.xml");
			// The new group is taken to be at position 0 while its feed is still unread.
			long garden = lv.getExpandableListAdapter().getGroupId(0);
			app.pause().stop().destroy();
			app = null;
			try (Socket feed = host.accept()) {
				feed.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + Files.readString(new File(folder, "garden.xml").toPath())).getBytes(StandardCharsets.UTF_8));
			}
			DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
			// The feed's title and its two episodes must end up under the id the group had before
			// the app closed, while the zoo podcast stays as it was.
			waitFor("the feed saved", () -> db.getPodcast(garden) && db.Podcast_Name.equals("Garden Talk"));
			assertEquals(2, (int) db.EpisodeCount(garden));
			assertEquals(true, db.getPodcast(zoo) && db.Podcast_Name.equals("zoo talk"));
			assertEquals(1, (int) db.EpisodeCount(zoo));
			db.close();
		}
	}

	@Test
	public void refreshReadsTheFeedsAgainAndRemoveDropsAPodcast() throws Exception {
		startApp();
		ExpandableListView lv = list();
		addByURL(lv, BASE + "zoo.xml", 1);
		addByURL(lv, BASE + "garden.xml", 2);
		// The feeds change on disk after they were read, so the new episodes show only after a
		// read that comes after this point.
		feed("garden.xml", "Garden Talk", "Mulch|audio/mpeg", "Planting bulbs|audio/mpeg", "Pruning roses|video/mp4");
		feed("zoo.xml", "zoo talk", "Zebras|audio/mpeg", "Lions|audio/mpeg");

		// Refresh from the overflow popup reads only the first podcast's feed again, so zoo still
		// shows Lions alone.
		popup(lv, 0, "Refresh");
		waitFor("the new episode", () -> shown(lv).contains("Garden Talk: Mulch,Planting bulbs,Pruning roses"));
		assertEquals("zoo talk: Lions", shown(lv).get(1));

		feed("garden.xml", "Garden Talk", "Seeds|audio/mpeg");
		// The refresh button reads every feed again, so garden now has a single episode and zoo
		// gets Zebras before Lions.
		MainTabsPager.fragPodcast.getView().findViewById(R.id.btRefreshPodcasts).performClick();
		waitFor("both feeds read again", () -> shown(lv).equals(List.of("Garden Talk: Seeds", "zoo talk: Zebras,Lions")));

		// Removal is checked both from the overflow popup and from the long-press menu.
		popup(lv, 1, "Remove");
		assertEquals(List.of("Garden Talk: Seeds"), shown(lv));
		longPress(lv, 0, "Remove Podcast");
		assertEquals(0, lv.getExpandableListAdapter().getGroupCount());
	}

	private static void tap(ExpandableListView lv, int g, int c) {
		lv.expandGroup(g);
		// A child view is built from the adapter so the click has a row to pass, and the position
		// is the child's flat index in the expanded list.
		View row = lv.getExpandableListAdapter().getChildView(g, c, false, null, lv);
		lv.performItemClick(row, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
	}

	/** The group's row as the list shows it. */
	private static View groupRow(ExpandableListView lv, int g) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// getChildAt counts from the first visible row, hence the subtraction.
		return lv.getChildAt(lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)) - lv.getFirstVisiblePosition());
	}

	/** Picks an item of the group's overflow popup. */
	private void popup(ExpandableListView lv, int g, String item) {
		groupRow(lv, g).findViewById(R.id.btOverflow).performClick();
		// The popup's content is QuickAction's row of buttons, one per item, and the button with
		// this title is clicked.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) popup.getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			if (((Button) items.getChildAt(i)).getText().equals(item)) items.getChildAt(i).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void longPress(ExpandableListView lv, int g, String item) {
		lv.showContextMenuForChild(groupRow(lv, g));
		pickFromMenu(item);
	}
}
