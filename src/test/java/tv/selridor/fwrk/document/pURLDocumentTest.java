/*
 * Checks that a pURLDocument made from an http URL downloads the response body into a local file.
 * The server is the one pURIDocumentTest sets up: it answers "hello" with status 200 on a free
 * localhost port.
 */
package tv.selridor.fwrk.document;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A document read from a URL: its content is downloaded into a temp file.
 */
public class pURLDocumentTest {

	@Test
	public void downloadKeepsTheBodyInATempFile() throws Exception {
		HttpServer i_server = pURIDocumentTest.serveHello(() -> 200);
		try {
			File i_file = new pURLDocument(new URL("http://localhost:" + i_server.getAddress().getPort() + "/notes.txt")).download();
			assertEquals("hello", new String(Files.readAllBytes(i_file.toPath()), StandardCharsets.UTF_8));
		} finally {
			i_server.stop(0);
		}
	}
}
