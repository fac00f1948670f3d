package upem.net.tcp.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import upem.net.Utils;

/**
 * Sends a GET request and reads the response: the header, then the body. Bytes read beyond what
 * a step needs stay in buff, kept in write mode, for the next step.
 */
public class HTTPReader {

	private static final Charset charsetASCII = Charset.forName("ASCII");
	private final SocketChannel sc;
	private final ByteBuffer buff;

	private HTTPReader(SocketChannel sc, ByteBuffer buff) {
		this.sc = sc;
		this.buff = buff;
	}

	/**
	 * Connects to host on port 80 and sends GET resource with a Host header.
	 */
	public static HTTPReader fromRequest(String host, String resource, int bufferSize) throws IOException {
		SocketChannel sc = SocketChannel.open(new InetSocketAddress(host, 80));
		// The empty line after the Host field (CRLF CRLF) ends the request header. Without it the
		// server waits for more fields.
		sc.write(charsetASCII.encode("GET " + resource + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n"));
		return new HTTPReader(sc, ByteBuffer.allocate(bufferSize));
	}

	/**
	 * Reads a line ended by CRLF and returns it without the CRLF.
	 */
	private String readLineCRLF() throws IOException {
		StringBuilder sb = new StringBuilder();
		boolean lastCR = false;
		while (true) {
			buff.flip();
			while (buff.hasRemaining()) {
				// Each byte becomes the char of the same value, so header bytes are never decoded
				// as multibyte characters.
				char c = (char) (buff.get() & 0xFF);
				if (lastCR && c == '\n') {
					// compact keeps the bytes after the LF for the next step and leaves buff in
					// write mode, as the class requires.
					buff.compact();
					// Drops the CR that was appended just before this LF.
					sb.setLength(sb.length() - 1);
					return sb.toString();
				}
				sb.append(c);
				lastCR = c == '\r';
			}
			// Every byte was consumed into sb, so the whole buffer can be refilled.
			buff.clear();
			if (sc.read(buff) == -1) {
				throw new IOException("Connection closed before the end of a line");
			}
		}
	}

	/**
	 * Reads the status line and the fields up to the blank line; field names are kept in lower
	 * case, and a repeated field gets its values joined by commas.
	 */
	public HTTPHeader readHeader() throws IOException {
		String response = readLineCRLF();
		Map<String, String> fields = new HashMap<>();
		String line;
		while (!(line = readLineCRLF()).isEmpty()) {
			int colon = line.indexOf(':');
			if (colon == -1) {
				throw new IOException("Invalid header line : " + line);
			}
			// A repeated field, such as two Set-Cookie lines, becomes one value joined by ", ".
			fields.merge(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim(),
					(a, b) -> a + ", " + b);
		}
		return new HTTPHeader(response, fields);
	}

	/**
	 * Returns the next size bytes in a buffer left in write mode.
	 */
	public ByteBuffer readBytes(int size) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(size);
		buff.flip();
		// Bytes already buffered past the header come first. Only the rest is read straight from
		// the channel into bb.
		while (buff.hasRemaining() && bb.hasRemaining()) {
			bb.put(buff.get());
		}
		buff.compact();
		while (bb.hasRemaining()) {
			if (sc.read(bb) == -1) {
				throw new IOException("Connection closed before the end of the body");
			}
		}
		return bb;
	}

	/**
	 * Returns the decoded body of a chunked transfer in a buffer left in write mode.
	 */
	public ByteBuffer readChunks() throws IOException {
		Utils.ByteBufferBuilder builder = new Utils.ByteBufferBuilder();
		int size;
		// A chunk size is in hexadecimal and may be followed by extensions after a ';'
		while ((size = Integer.parseInt(readLineCRLF().split(";")[0].trim(), 16)) != 0) {
			builder.append(readBytes(size).flip());
			// Consumes the CRLF that ends each chunk's data.
			readLineCRLF();
		}
		// Trailer fields, up to the blank line
		while (!readLineCRLF().isEmpty()) {
		}
		return builder.toByteBuffer();
	}
}
