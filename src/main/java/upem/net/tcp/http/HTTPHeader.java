package upem.net.tcp.http;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * The status line and the fields of an HTTP response. Field names are stored in lower case, so
 * they are matched whatever their case.
 */
public class HTTPHeader {

	private final String response;
	private final Map<String, String> fields;

	HTTPHeader(String response, Map<String, String> fields) {
		this.response = response;
		this.fields = fields;
	}

	public String getResponse() {
		return response;
	}

	/**
	 * The status code, e.g. 200 for "HTTP/1.1 200 OK".
	 */
	public int getCode() {
		// Takes the second space-separated token of the status line, so "HTTP/1.1 404 Not Found"
		// gives 404.
		return Integer.parseInt(response.split(" ")[1]);
	}

	public boolean isChunkedTransfer() {
		// Matches a Transfer-Encoding value that contains chunked in any case, even inside a
		// comma-joined list.
		return fields.getOrDefault("transfer-encoding", "").toLowerCase().contains("chunked");
	}

	/**
	 * Returns -1 when the response has no Content-Length.
	 */
	public int getContentLength() {
		String length = fields.get("content-length");
		return length == null ? -1 : Integer.parseInt(length.trim());
	}

	/**
	 * Returns the Content-Type, or an empty string when there is none.
	 */
	public String getContentType() {
		return fields.getOrDefault("content-type", "");
	}

	/**
	 * The charset parameter of the Content-Type, UTF-8 when there is none.
	 */
	public Charset getCharset() {
		for (String parameter : getContentType().split(";")) {
			String[] nameValue = parameter.trim().split("=", 2);
			if (nameValue.length == 2 && nameValue[0].trim().equalsIgnoreCase("charset")) {
				// Quotes are stripped, so charset="ISO-8859-1" gives ISO-8859-1. An unknown name
				// makes Charset.forName throw.
				return Charset.forName(nameValue[1].trim().replace("\"", ""));
			}
		}
		return Charset.forName("UTF-8");
	}
}
