/*
 * Prints one UTF-8 connection on port 7777, keeping the decoder state across reads so that a
 * multibyte character split between reads is still decoded whole; malformed bytes print as "*".
 */
package upem.net.tcp.encoder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class ServerBizarreFixed {
	public static void main(String[] args) throws IOException {
		ServerSocketChannel ss = ServerSocketChannel.open();
		ss.bind(new InetSocketAddress(7777));
		SocketChannel s = ss.accept();
		Charset utf8 = Charset.forName("UTF-8");
		CharsetDecoder dec = utf8.newDecoder();
		dec.onMalformedInput(CodingErrorAction.REPLACE);
		dec.replaceWith("*");
		ByteBuffer bb = ByteBuffer.allocate(1024);
		// UTF-8 yields at most one char per byte, so 1024 chars always hold a full decoded byte
		// buffer.
		CharBuffer bc = CharBuffer.allocate((int) Math.ceil(bb.capacity() * dec.maxCharsPerByte()));
		int lu;
		while ((lu = s.read(bb)) != -1) {
			bb.flip();
			
			// endOfInput false leaves incomplete trailing bytes in bb, and compact carries them
			// into the next read.
			dec.decode(bb, bc, false);
			bc.flip();
			System.out.print(bc);
			bc.clear();
			bb.compact();
		}
		bb.flip();
		// At end of stream any bytes still incomplete become "*", and flush completes the decoder.
		dec.decode(bb, bc, true);
		dec.flush(bc);
		bc.flip();
		System.out.print(bc);
		bc.clear();

		s.close();
	}
}
