/*
 * Accepts one TCP connection on port 7777 and prints what it receives as UTF-8, printing "*" for
 * malformed bytes. Each read is decoded on its own as complete input, so a character whose bytes
 * arrive in two reads is printed as replacement text instead of the character.
 */
package upem.net.tcp.encoder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class ServerBizarre {
	public static void main(String[] args) throws IOException {
		ServerSocketChannel ss = ServerSocketChannel.open();
		ss.bind(new InetSocketAddress(7777));
		SocketChannel s = ss.accept();
		Charset utf8 = Charset.forName("UTF-8");
		CharsetDecoder dec = utf8.newDecoder();
		dec.onMalformedInput(CodingErrorAction.REPLACE);
		dec.replaceWith("*");
		ByteBuffer bb = ByteBuffer.allocate(1024);
		int lu;
		while ((lu = s.read(bb)) != -1) {
			bb.flip();
			// decode(ByteBuffer) resets the decoder, treats the chunk as the whole input and
			// consumes all of it, so clear is enough afterwards.
			System.out.print(dec.decode(bb).toString());
			bb.clear();
		}
		s.close();
	}
}
