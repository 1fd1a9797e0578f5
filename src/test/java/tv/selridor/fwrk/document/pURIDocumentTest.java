package tv.selridor.fwrk.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A document read from a URI: its content is downloaded into a temp file once and then reused.
 */
public class pURIDocumentTest {

	/** A local site that answers "hello" to every request, with the status the supplier gives. */
	static HttpServer serveHello(IntSupplier p_status) throws IOException {
		HttpServer i_server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		i_server.createContext("/", ex -> {
			byte[] i_body = "hello".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(p_status.getAsInt(), i_body.length);
			ex.getResponseBody().write(i_body);
			ex.close();
		});
		i_server.start();
		return i_server;
	}

	@Test
	public void downloadKeepsTheBodyInATempFileNamedAfterTheDocument() throws Exception {
		HttpServer i_server = serveHello(() -> 200);
		try {
			File i_file = new pURIDocument(new URI("http://localhost:" + i_server.getAddress().getPort() + "/notes.txt")).download();
			assertTrue(i_file.getName(), i_file.getName().endsWith("notes.txt"));
			assertEquals("hello", new String(Files.readAllBytes(i_file.toPath()), StandardCharsets.UTF_8));
		} finally {
			i_server.stop(0);
		}
	}

	@Test
	public void failedDownloadIsTriedAgain() throws Exception {
		// The first request fails with a server error, the next ones answer the text.
		final AtomicInteger i_requests = new AtomicInteger();
		HttpServer i_server = serveHello(() -> i_requests.getAndIncrement() == 0 ? 500 : 200);
		try {
			pURIDocument i_doc = new pURIDocument(new URI("http://localhost:" + i_server.getAddress().getPort() + "/notes.txt"));
			try {
				i_doc.download();
				fail("the server error is not reported");
			} catch (IOException e) {
				// expected
			}
			assertEquals("hello", new String(Files.readAllBytes(i_doc.download().toPath()), StandardCharsets.UTF_8));
		} finally {
			i_server.stop(0);
		}
	}
}
