/*
 * Sends the UTF-8 bytes of a string in two writes 100 ms apart, with the split falling inside a
 * multibyte character.
 */
package upem.net.tcp.encoder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

public class ClientBizarre {
	public static void main(String[] args) throws IOException, InterruptedException {
		SocketChannel s = SocketChannel.open(new InetSocketAddress("localhost", 7777));
		Charset utf8 = Charset.forName("UTF-8");
		ByteBuffer bb = utf8.encode("abc€def€");
		// "abc" takes bytes 0 to 2 and the euro sign takes bytes 3 to 5, so a limit of 5 cuts that
		// character after two of its bytes.
		bb.limit(5);
		s.write(bb);
		Thread.sleep(100);
		bb.limit(11);
		s.write(bb);
		s.close();
	}
}
