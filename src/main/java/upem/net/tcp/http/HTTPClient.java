/*
 * Fetches a resource through HTTPReader and returns its body as text only when the status is 200
 * and the content type mentions html, otherwise null. The body is read as chunks under chunked
 * transfer, else by the declared length.
 */
package upem.net.tcp.http;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HTTPClient {
	
	public static void usage() {
		System.out.println("HTTPClient address resource");
	}
	
	public static String getResource(String host, String resource) throws IOException {
		System.out.println("Request to "+ host + " for " + resource);
		
		HTTPReader processor = HTTPReader.fromRequest(host, resource, 1024);
		HTTPHeader header = processor.readHeader();
		System.out.println(header.getResponse()); // affiche la reponse
		
		ByteBuffer content = null;
		
		if(header.getCode() != 200) {
			return null;
		}
		
		if(header.isChunkedTransfer()) {
			content = processor.readChunks();
		}else {
			int size = header.getContentLength();
			// A length of -1 is treated as no usable length, so nothing is read and null is
			// returned.
			if(size == -1)
				return null;
			content = processor.readBytes(size);
		}
		System.out.println(header.getContentType());
		if(header.getContentType().contains("html")) {
			content.flip();
			return header.getCharset().decode(content).toString();
		}else {
			return null;
		}
	}
	
	public static void main(String[] args) throws IOException {
		if(args.length != 2) {
			usage();
			return;
		}
		String host = args[0];
		String resource = args[1];
		
		System.out.println(getResource(host, resource));
	}
}
