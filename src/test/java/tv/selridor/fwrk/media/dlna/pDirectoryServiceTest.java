/*
 * Runs the DLNA content directory end to end in one process. Class setup points the framework's
 * config, temp and local folders at a scratch directory unless they are already set, and reserves
 * a free port for the viewer's HTTP server. It writes a movie, two songs and a folder with one
 * JPEG, and adds them to the library of a pMediaLibraryHTTPViewer. It then starts a pServer and
 * creates its device; the control URL is built from that device's UDN and the port of the UPnP
 * stream server. Each test posts a SOAP Browse through post, unwraps the DIDL-Lite from its Result
 * element with browse, and finds objects by title.
 */
package tv.selridor.fwrk.media.dlna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.model.meta.LocalDevice;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryHTTPViewer;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPServerConnection;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pProperties;

/**
 * The DLNA content directory as a client on this host sees it: a viewer serves a library holding
 * a movie, an album of two songs and a picture folder; a pServer is started as the viewer's DLNA
 * server starts it (start, createDevice); Browse requests go to it over HTTP as SOAP control
 * requests, and the DIDL-Lite in the answers is read back.
 */
public class pDirectoryServiceTest {

	/**
	 * Namespaces of the DIDL-Lite document, of the Dublin Core title and of the UPnP class and
	 * album elements, used with getElementsByTagNameNS.
	 */
	private static final String NS_DIDL = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";
	private static final String NS_DC = "http://purl.org/dc/elements/1.1/";
	private static final String NS_UPNP = "urn:schemas-upnp-org:metadata-1-0/upnp/";

	/**
	 * Set once in class setup and shared by every test, so the library and server stay up for the
	 * whole class.
	 */
	private static pServer s_server;
	private static pMediaLibrary s_library;
	/**
	 * The ContentDirectory action URL that every Browse is posted to.
	 */
	private static URL s_control;
	private static File s_picture;

	@BeforeClass
	public static void start() throws Throwable {
		File i_home = Files.createTempDirectory("dlna-test").toFile();
		for (String i_name : new String[] { "config", "temp", "local" }) {
			// A folder already set from outside is kept; only unset folders are pointed into the
			// scratch directory.
			if (System.getProperty("framework.(*).folder." + i_name) == null) {
				System.setProperty("framework.(*).folder." + i_name, new File(i_home, i_name).getAbsolutePath());
			}
		}
		// The viewer's HTTP server, which the play links point at, on a free port.
		pProperties i_settings = new pProperties();
		// Port 0 makes the system pick a free port, and the socket is closed again so that the
		// viewer can bind that port.
		try (ServerSocket i_socket = new ServerSocket(0)) {
			i_settings.setProperty("server.(*).http.port", String.valueOf(i_socket.getLocalPort()));
		}
		// The port setting is added as a static property before the viewer and library are created
		// below.
		pConfigHandler.addStaticProperties(i_settings);

		File i_media = new File(i_home, "media");
		File i_pictures = new File(i_media, "Holiday");
		i_pictures.mkdirs();
		// Each media file is 1024 zero bytes, and the movie is added without metadata, unlike the
		// songs and the folder.
		File i_movie = write(new File(i_media, "Heat (1995).mp4"));
		File i_song1 = write(new File(i_media, "01 Song One.mp3"));
		File i_song2 = write(new File(i_media, "02 Song Two.mp3"));
		s_picture = new File(i_pictures, "beach.jpg");
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", s_picture);

		s_library = new pMediaLibraryHTTPViewer(new File(i_home, "library")).getMediaLibrary();
		// Calling get on what add returns holds setup until that add is done, so the library is
		// filled before any Browse is sent.
		s_library.add(i_song1, song("Song One", "1"), null).get();
		s_library.add(i_song2, song("Song Two", "2"), null).get();
		s_library.add(i_movie).get();
		// The folder is typed Picture Folder by hand; the picture test looks for it under
		// pictures.medias.
		s_library.add(i_pictures, metadata("metadata.type", "Picture Folder"), null).get();

		s_server = new pServer();
		s_server.start();
		// createDevice registers a local device; the line below takes the first local device in
		// the registry as this one.
		s_server.createDevice("DLNA Test");
		LocalDevice i_device = s_server.m_data_upnp.getRegistry().getLocalDevices().iterator().next();
		// The port is that of the first active stream server, and the path is the ContentDirectory
		// action under the device UDN.
		s_control = new URL("http", "localhost", s_server.m_data_upnp.getRouter().getActiveStreamServers(null).get(0).getPort(),
				"/dev/" + i_device.getIdentity().getUdn().getIdentifierString() + "/svc/upnp-org/ContentDirectory/action");
	}

	@AfterClass
	public static void stop() {
		// The server is null when setup failed before it was made, and then there is nothing to
		// stop.
		if (s_server != null) {
			s_server.stop();
		}
	}

	private static File write(File p_file) throws Exception {
		Files.write(p_file.toPath(), new byte[1024]);
		return p_file;
	}

	/**
	 * Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException when
	 * the last key has no value.
	 */
	private static pMapUtil.pReadOnlyMap<CharSequence, Object> metadata(String... p_pairs) {
		Map<CharSequence, Object> i_map = new HashMap<CharSequence, Object>();
		for (int i = 0; i < p_pairs.length; i += 2) {
			i_map.put(p_pairs[i], p_pairs[i + 1]);
		}
		return new pMapUtil.pReadOnlyMap_Map<CharSequence, Object>(i_map);
	}

	private static pMapUtil.pReadOnlyMap<CharSequence, Object> song(String p_title, String p_track) {
		// Both songs share album and artist, and the album test expects them grouped as one album
		// titled Band - Album X.
		return metadata("metadata.type", "Music", "metadata.album", "Album X", "metadata.artist", "Band", "metadata.title", p_title,
				"metadata.track", p_track);
	}

	/** Sends a Browse (direct children) of the object; the answer's HTTP status and SOAP body. */
	private static Object[] post(String p_object_id) throws Exception {
		// Each request gets a new connection; the 60-second connect and read timeouts keep a
		// stalled server from holding the run forever.
		HttpURLConnection i_con = (HttpURLConnection) s_control.openConnection();
		i_con.setConnectTimeout(60000);
		i_con.setReadTimeout(60000);
		i_con.setDoOutput(true);
		i_con.setRequestMethod("POST");
		i_con.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
		// SOAPACTION names the service and action, and the envelope repeats the action with its
		// arguments; StartingIndex 0 with RequestedCount 0 asks for all children.
		i_con.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"");
		String i_body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<s:Body><u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><ObjectID>" + p_object_id + "</ObjectID>"
				+ "<BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>0</StartingIndex>"
				+ "<RequestedCount>0</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>";
		try (OutputStream i_out = i_con.getOutputStream()) {
			i_out.write(i_body.getBytes(StandardCharsets.UTF_8));
		}
		// A SOAP fault comes back with a non-200 status, and then HttpURLConnection gives the body
		// only through getErrorStream, as getInputStream would throw.
		int i_status = i_con.getResponseCode();
		try (InputStream i_in = i_status == 200 ? i_con.getInputStream() : i_con.getErrorStream()) {
			// The answer is an array of the Integer status and the parsed Document, which the
			// callers cast back.
			return new Object[] { i_status, parse(i_in) };
		}
	}

	private static Document parse(InputStream p_in) throws Exception {
		DocumentBuilderFactory i_factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS, getNamespaceURI and
		// getLocalName to return anything useful.
		i_factory.setNamespaceAware(true);
		return i_factory.newDocumentBuilder().parse(p_in);
	}

	private static String text(Document p_doc, String p_name) {
		// The wildcard namespace finds Result, NumberReturned or errorCode whatever prefix the
		// answer uses; a missing element makes item(0) null and throws NullPointerException.
		return p_doc.getElementsByTagNameNS("*", p_name).item(0).getTextContent();
	}

	/** The containers and items of the DIDL-Lite a Browse of the object answers. */
	private static List<Element> browse(String p_object_id) throws Exception {
		Object[] i_answer = post(p_object_id);
		assertEquals(200, i_answer[0]);
		Document i_soap = (Document) i_answer[1];
		// Result holds the DIDL-Lite as escaped text inside the SOAP body, so its text is parsed
		// again as a document of its own.
		Document i_didl = parse(new ByteArrayInputStream(text(i_soap, "Result").getBytes(StandardCharsets.UTF_8)));
		assertEquals(NS_DIDL, i_didl.getDocumentElement().getNamespaceURI());
		assertEquals("DIDL-Lite", i_didl.getDocumentElement().getLocalName());
		List<Element> i_objects = new ArrayList<Element>();
		// Only element children are kept, which skips any whitespace text between the containers
		// and items.
		for (Node i_node = i_didl.getDocumentElement().getFirstChild(); i_node != null; i_node = i_node.getNextSibling()) {
			if (i_node instanceof Element) {
				i_objects.add((Element) i_node);
			}
		}
		// NumberReturned must match the objects counted here, for example 2 for the album's two
		// songs.
		assertEquals(String.valueOf(i_objects.size()), text(i_soap, "NumberReturned"));
		return i_objects;
	}

	private static String child(Element p_object, String p_ns, String p_name) {
		Node i_node = p_object.getElementsByTagNameNS(p_ns, p_name).item(0);
		// Gives null when the object has no such element, and byTitle then treats that object as
		// no match.
		return i_node != null ? i_node.getTextContent() : null;
	}

	private static Element byTitle(List<Element> p_objects, String p_title) {
		for (Element i_object : p_objects) {
			if (p_title.equals(child(i_object, NS_DC, "title"))) {
				return i_object;
			}
		}
		// Gives null instead of throwing, so each caller asserts the match with its own message.
		return null;
	}

	/** The play link of an item: a URL on the viewer's server, in the DLNA session's space of this library. */
	private static String playLink(Element p_item) {
		String i_link = child(p_item, NS_DIDL, "res");
		assertNotNull("no res in " + child(p_item, NS_DC, "title"), i_link);
		// The link must start with the viewer's host and port, the DLNA session ID, the library ID
		// and play/, and must carry the session in cookie-SID.
		String i_prefix = "http://" + pDirectoryService.m_host + ":" + pMediaLibraryHTTPViewer.getPort() + "/"
				+ pDirectoryService.m_data_session.getID() + "/" + s_library.getID() + "/play/";
		assertTrue(i_link, i_link.startsWith(i_prefix));
		assertTrue(i_link, i_link.contains("?cookie-SID=" + pDirectoryService.m_csid));
		return i_link;
	}

	@Test
	public void rootListsTheLibrary() throws Exception {
		// Object ID 0 is the root; the library must appear there as a container whose id is the
		// library ID.
		Element i_library = byTitle(browse("0"), s_library.getName());
		assertNotNull(i_library);
		assertEquals("container", i_library.getLocalName());
		assertEquals(s_library.getID(), i_library.getAttribute("id"));
	}

	@Test
	public void moviesListTheMovieWithItsPlayLink() throws Exception {
		// A list inside the library is addressed as the library ID, a slash and the list name.
		Element i_movie = byTitle(browse(s_library.getID() + "/movies"), "Heat (1995)");
		assertNotNull(i_movie);
		assertEquals("object.item.videoItem.movie", child(i_movie, NS_UPNP, "class"));
		playLink(i_movie);
	}

	@Test
	public void movieIsNotOfferedWithTheMp3Profile() throws Exception {
		Element i_res = (Element) byTitle(browse(s_library.getID() + "/movies"), "Heat (1995)").getElementsByTagNameNS(NS_DIDL, "res").item(0);
		// protocolInfo is protocol, network, MIME type and extra info; the movie must be offered
		// as video/mp4, with no MP3 profile in the extra field.
		assertTrue(i_res.getAttribute("protocolInfo"), i_res.getAttribute("protocolInfo").startsWith("http-get:*:video/mp4:"));
		assertFalse(i_res.getAttribute("protocolInfo"), i_res.getAttribute("protocolInfo").contains("MP3"));
	}

	@Test
	public void albumListsItsSongsWithTheirPlayLinks() throws Exception {
		Element i_album = byTitle(browse(s_library.getID() + "/music.albums"), "Band - Album X");
		assertNotNull(i_album);
		assertEquals("object.container.album.musicAlbum", child(i_album, NS_UPNP, "class"));

		// The album's own id is browsed next and must give exactly its two songs.
		List<Element> i_songs = browse(i_album.getAttribute("id"));
		assertEquals(2, i_songs.size());
		for (String i_title : new String[] { "Song One", "Song Two" }) {
			Element i_song = byTitle(i_songs, i_title);
			assertNotNull(i_title, i_song);
			assertEquals("object.item.audioItem.musicTrack", child(i_song, NS_UPNP, "class"));
			assertEquals("Album X", child(i_song, NS_UPNP, "album"));
			// Song links use play.mp3 before the query, while the photo link ends in the picture's
			// file name.
			assertTrue(playLink(i_song).contains("/play.mp3?"));
		}
	}

	@Test
	public void pictureFolderListsItsPhotoWithItsLink() throws Exception {
		Element i_folder = byTitle(browse(s_library.getID() + "/pictures.medias"), "Holiday");
		assertNotNull(i_folder);
		assertEquals("object.container.album.photoAlbum", child(i_folder, NS_UPNP, "class"));

		// The photo's title is the file name without its extension.
		Element i_photo = byTitle(browse(i_folder.getAttribute("id")), "beach");
		assertNotNull(i_photo);
		assertEquals("object.item.imageItem.photo", child(i_photo, NS_UPNP, "class"));
		assertTrue(playLink(i_photo).contains("/beach.jpg?"));
	}

	/**
	 * A photo's play link asked as a renderer asks it, with no cookie (the session in cookie-SID):
	 * the library's DLNA play handler, as the viewer makes it, serves the picture.
	 */
	@Test
	public void playLinkWithoutACookieServesThePhoto() throws Throwable {
		Element i_folder = byTitle(browse(s_library.getID() + "/pictures.medias"), "Holiday");
		URL i_link = new URL(playLink(byTitle(browse(i_folder.getAttribute("id")), "beach")));
		// The handler is made as the viewer makes it for DLNA: it uses the viewer of the library's
		// play handler and a prefix of the session ID and the library ID.
		pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play i_play = new pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play(
				pMediaLibraryHTTPViewer.getPlayHandler(s_library).getViewer(),
				"/" + pDirectoryService.m_data_session.getID() + "/" + s_library.getID() + "/", s_library);
		// The request carries only the link's path and query and no cookie header, so the session
		// can come only from cookie-SID.
		pHTTPMessage_Response i_response = i_play.handleImpl(
				new pDefaultHTTPMessage_Request(new pHTTPServerConnection(null, new InetSocketAddress("localhost", 1)), "GET", i_link.getFile()));
		assertNotNull(i_response);
		assertEquals(200, i_response.getCode());
		ByteArrayOutputStream i_body = new ByteArrayOutputStream();
		i_response.getBody().write(i_body);
		// The body must match the JPEG written in setup byte for byte.
		assertArrayEquals(Files.readAllBytes(s_picture.toPath()), i_body.toByteArray());
	}

	@Test
	public void unknownLibraryIsAnsweredWithCannotProcess() throws Exception {
		// The object ID names no library in the server.
		Object[] i_answer = post("no-such-library/movies");
		assertEquals(500, i_answer[0]);
		// The fault's errorCode is the UPnP code 720, cannot process the request.
		assertEquals("720", text((Document) i_answer[1], "errorCode"));
	}
}
