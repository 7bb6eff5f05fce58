/*
 * Drives the online menu end to end against an in-process TrackServer. Class setup starts the
 * server on a free port, points the JVM's HTTP proxy at it and brings the program to its main
 * menu. Each scenario then reopens menu page 5 through onlineMenu and steps through screens with
 * key presses. upload posts other players' tracks straight over HTTP, so lists, searches and name
 * checks have content this program did not send. All tests share the one server and its in-memory
 * tracks and users, so data uploaded in one test stays for the others.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineTest {
	/**
	 * The server's port, which is also the proxy port, so every HTTP request the program makes,
	 * for any host, lands on that server.
	 */
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 makes the system pick a free port; its number is kept and the socket released so
		// that TrackServer.main can bind the same number.
		final ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		// main returns once the HttpServer is started, and the server keeps answering on its own
		// thread for the rest of the JVM.
		TrackServer.main(new String[] {String.valueOf(port)});
		// The program reaches the track server through the JVM's proxy setting
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		Phone.startAtMainMenu();
	}

	@Before
	public void onlineMenu() throws Exception {
		// Forces page 5 with the first item selected and asks for state 2. The assertion fails the
		// calling test if that page is not showing within about five seconds.
		LineRiderScreen.menuPage = 5;
		LineRiderScreen.selectedItem = 0;
		BaseCanvas.nextState = 2;
		assertTrue(Phone.waitForPage(5));
	}

	/** Another player's upload, straight to the stand-in. */
	private static void upload(String name, String nick) throws Exception {
		// The query string is not URL-encoded, which holds up only because the names used are
		// plain letters and digits.
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port
				+ "/linerider/upload.aspx?name=" + name + "&nick=" + nick).openConnection();
		connection.setDoOutput(true);
		final OutputStream out = connection.getOutputStream();
		// Every upload carries the bytes of resource 8; only the name and nick differ.
		out.write(BaseCanvas.loadResource(8));
		out.close();
		// Status 200 only means the request was handled: the server also answers refusals such as
		// ER|2| with 200, and the body is not read here.
		assertEquals(200, connection.getResponseCode());
	}

	private static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			Phone.press(keys.charAt(i));
			Thread.sleep(600);
		}
	}

	@Test
	public void uploadAsksNicknameFirstAndRefusesTakenNames() throws Exception {
		// Registers nickname Rival and track Taken under another id, for the refusals below to
		// collide with.
		upload("Taken", "Rival");
		BaseCanvas.setValue("", 0x93);
		BaseCanvas.setValue("", 0x06);
		BaseCanvas.setValue("Mine", 0x35);
		Phone.choose(0);
		assertTrue(Phone.waitFor(10));
		type("2");
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(0x2A));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(3));
		assertEquals(BaseCanvas.getText(0x4F), String.join(" ", LineRiderScreen.bodyLines));
		// Ids from the server are "U" plus a counter starting at 1000001, for example U1000001,
		// which is 8 characters.
		assertTrue(BaseCanvas.getValue(0x06).length() >= 8);
		// Name taken: back to the upload form
		onlineMenu();
		BaseCanvas.setValue("Taken", 0x35);
		Phone.choose(0);
		assertTrue(Phone.waitFor(0x2A));
		Phone.press(Phone.LEFT_SOFT);
		// Success and refusal both end in state 3. okAction 0x2A, the state reached right after
		// choose(0), shows that confirming leads back to that form.
		assertTrue(Phone.waitUntil(() -> BaseCanvas.state == 3 && LineRiderScreen.okAction == 0x2A));
		// Nickname taken: to the nickname form
		onlineMenu();
		// Rival is tied to another id on the server, so the upload is refused before the track
		// name Other is checked.
		BaseCanvas.setValue("Rival", 0x93);
		BaseCanvas.setValue("Other", 0x35);
		Phone.choose(0);
		assertTrue(Phone.waitFor(0x2A));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitUntil(() -> BaseCanvas.state == 3 && LineRiderScreen.okAction == 0x0A));
		BaseCanvas.setValue("A", 0x93);
	}

	@Test
	public void listsPageSearchDownloadRideAndRate() throws Exception {
		// 21 tracks, one more than a page of 20, so the newest list needs a second page. Every
		// upload sends no id, so each nickname gets a fresh id.
		for (int i = 0; i < 21; i++) {
			upload("Track" + i, "Maker" + i);
		}
		BaseCanvas.setValue("", 0x06);
		// Newest: 20 a page and a next page entry
		Phone.choose(2);
		assertTrue(Phone.waitFor(0x32));
		// The 20 tracks plus the next-page entry make 21 labels. Track20 comes first because this
		// list sorts by upload order, latest first.
		assertEquals(21, LineRiderScreen.itemLabels.length);
		assertEquals("Track20", LineRiderScreen.itemLabels[0]);
		assertEquals(BaseCanvas.getText(0x56), LineRiderScreen.itemLabels[20]);
		while (LineRiderScreen.listIndex != 20) {
			Phone.press('2');
		}
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitUntil(() -> BaseCanvas.state == 0x32 && LineRiderScreen.currentPage == 2));
		assertEquals(BaseCanvas.getText(0x55), LineRiderScreen.itemLabels[0]);
		// Search by author
		onlineMenu();
		BaseCanvas.setValue("", 0xC2);
		// Author search matches substrings regardless of case, so "maker2" finds only Maker2 and
		// Maker20. Results come newest first: Track20, then Track2.
		BaseCanvas.setValue("maker2", 0xF1);
		Phone.choose(3);
		assertTrue(Phone.waitFor(0x2B));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(0x32));
		assertArrayEquals(new String[] {"Track20", "Track2"}, LineRiderScreen.itemLabels);
		// Download one: it rides view-only, and leaving asks for a rating
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(1));
		assertTrue(Physics.viewOnly && Physics.riding);
		assertEquals("Track20", BaseCanvas.getValue(0x64));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(3));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(0x30));
		Phone.press('8');
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitUntil(() -> BaseCanvas.state == 3 && LineRiderScreen.okAction == 0x01));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(1));
		// Top rated: the rated track first, with its votes
		BaseCanvas.nextState = 2;
		onlineMenu();
		Phone.choose(1);
		assertTrue(Phone.waitFor(0x32));
		// Tracks with votes sort ahead of tracks without, so the only rated track comes first
		// whatever its score.
		assertEquals("Track20", LineRiderScreen.itemLabels[0]);
		// The id that rating gave takes the nickname of its first upload: both uploads are online
		BaseCanvas.setValue("Carl", 0x93);
		// The rating created an id with no nickname. Hill registers Carl to it, and Cave reuses
		// the same id and nickname, so neither upload is refused.
		for (final String name : new String[] {"Hill", "Cave"}) {
			onlineMenu();
			BaseCanvas.setValue(name, 0x35);
			Phone.choose(0);
			assertTrue(Phone.waitFor(0x2A));
			Phone.press(Phone.LEFT_SOFT);
			assertTrue(Phone.waitFor(3));
			assertEquals(BaseCanvas.getText(0x4F), String.join(" ", LineRiderScreen.bodyLines));
		}
		// An empty search says no tracks were found
		onlineMenu();
		BaseCanvas.setValue("Nothing", 0xC2);
		BaseCanvas.setValue("", 0xF1);
		Phone.choose(3);
		assertTrue(Phone.waitFor(0x2B));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(0x32));
		assertNull(LineRiderScreen.itemLabels);
		assertEquals(BaseCanvas.getText(0x53), LineRiderScreen.bodyLines[0]);
	}

	@Test
	public void networkErrorWithoutTheServer() throws Exception {
		// A released port has no listener, so every request through the proxy fails to connect.
		final ServerSocket socket = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		socket.close();
		Phone.choose(2);
		assertTrue(Phone.waitUntil(() -> BaseCanvas.state == 3 && LineRiderScreen.title.equals(BaseCanvas.getText(0x62))));
		assertEquals(BaseCanvas.getText(0x63), String.join(" ", LineRiderScreen.bodyLines));
		System.setProperty("http.proxyPort", String.valueOf(port));
	}
}
