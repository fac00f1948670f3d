/*
 * Holds a response header and body together. getResource sends the request through HTTPReader,
 * reads the header, then reads the body as chunks or by its declared length, whatever the status
 * code.
 */
package upem.net.tcp.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Data structure that groups the useful information provided by the response
 * of a HTTP server.
 * 
 */
public class HTTPResponse {
	/**
	 * The 301 and 302 redirect codes, wrapped below in a read-only set for membership checks.
	 */
	final private static Integer[] LIST_SUPPORTED_FORWARD_CODES = { HttpURLConnection.HTTP_MOVED_PERM,
			HttpURLConnection.HTTP_MOVED_TEMP };
	public final static Set<Integer> SUPPORTED_FORWARD_CODES = Collections
			.unmodifiableSet(new HashSet<>(Arrays.asList(LIST_SUPPORTED_FORWARD_CODES)));
	private final HTTPHeader header;
	private final ByteBuffer content;

	public HTTPResponse(HTTPHeader header, ByteBuffer content) {
		this.header = header;
		this.content = content;
	}

	public HTTPHeader getHeader() {
		return header;
	}

	public ByteBuffer getContent() {
		return content;
	}

	public static HTTPResponse getResource(String host, String resource) throws IOException {
		System.out.println("Request to " + host + " for " + resource);

		HTTPReader processor = HTTPReader.fromRequest(host, resource, 1024);
		HTTPHeader header = processor.readHeader();
		System.out.println(header.getResponse()); // affiche la reponse

		ByteBuffer content = null;

		if (header.isChunkedTransfer()) {
			content = processor.readChunks();
		} else {
			int size = header.getContentLength();
			// Without a declared length or chunked transfer, the body stays null, so callers of
			// getContent must accept null.
			if (size != -1)
				content = processor.readBytes(size);
			else
				content = null;
		}
		return new HTTPResponse(header, content);
	}
}
