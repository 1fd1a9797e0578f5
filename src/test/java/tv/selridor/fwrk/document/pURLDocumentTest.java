package tv.selridor.fwrk.document;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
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
		HttpServer i_server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		i_server.createContext("/", ex -> {
			byte[] i_body = "hello".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, i_body.length);
			ex.getResponseBody().write(i_body);
			ex.close();
		});
		i_server.start();
		try {
			File i_file = new pURLDocument(new URL("http://localhost:" + i_server.getAddress().getPort() + "/notes.txt")).download();
			assertEquals("hello", new String(Files.readAllBytes(i_file.toPath()), StandardCharsets.UTF_8));
		} finally {
			i_server.stop(0);
		}
	}
}
