package upem.net.tcp.http;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * HTTPReader connects to port 80: a local server takes it on loopback.
 */
public class HTTPClientTest {
	private static HttpServer server;
	/**
	 * 1500 two-byte characters between the tags, so the UTF-8 body is 6 + 3000 + 7 = 3013 bytes.
	 */
	private static final String LONG_PAGE = "<html>" + "é".repeat(1500) + "</html>";

	@BeforeAll
	public static void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/latin", exchange -> {
			byte[] body = "<html>café</html>".getBytes(ISO_8859_1);
			// The mixed case of the field name checks that the Content-Type is found whatever the
			// case of the name.
			exchange.getResponseHeaders().add("content-TYPE", "text/html; charset=ISO-8859-1");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/chunked", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, 0); // chunked
			byte[] body = LONG_PAGE.getBytes(UTF_8);
			// cuts a two-byte character across chunks
			exchange.getResponseBody().write(body, 0, 7);
			// The flush sends bytes 0 to 6 as a chunk of their own. The first é takes bytes 6 and
			// 7, so this chunk ends after its first byte.
			exchange.getResponseBody().flush();
			exchange.getResponseBody().write(body, 7, body.length - 7);
			exchange.close();
		});
		server.createContext("/missing", exchange -> {
			byte[] body = "<html>not here</html>".getBytes(UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterAll
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void contentLengthPageDecodedWithItsCharset() throws IOException {
		assertEquals("<html>café</html>", HTTPClient.getResource("localhost", "/latin"));
	}

	@Test
	public void chunkedPageLongerThanTheBuffer() throws IOException {
		assertEquals(LONG_PAGE, HTTPClient.getResource("localhost", "/chunked"));
	}

	@Test
	public void non200GivesNullButHTTPResponseKeepsTheBody() throws IOException {
		// HTTPClient gives null for any status other than 200, while HTTPResponse still returns
		// the header and the body. The body comes back in write mode, hence the flip.
		assertNull(HTTPClient.getResource("localhost", "/missing"));
		HTTPResponse response = HTTPResponse.getResource("localhost", "/missing");
		assertEquals(404, response.getHeader().getCode());
		assertEquals("<html>not here</html>", UTF_8.decode(response.getContent().flip()).toString());
	}
}
