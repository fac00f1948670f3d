/*
 * Sends a charset name and then the bytes of a file to the reencode server, and prints the reply
 * decoded in that charset. The exchange is a 4-byte length, the ASCII name, and one status byte
 * back (0 means accepted), followed by the raw file bytes. A second thread reads and prints
 * replies while the main thread streams the file in small random chunks. The main thread then
 * shuts down its output so the server sees end of stream.
 */
package upem.net.tcp.encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class ReencodeClient {

	public static void main(String[] args) throws UnknownHostException, IOException {
		String destinationCharset;
		String file;
		String host;
		int port;
		try {
			// The argument order is file, charset, host, port; a missing argument or a port that
			// is not a number prints the usage.
			destinationCharset = args[1];
			file = args[0];
			host = args[2];
			port = Integer.parseInt(args[3]);
		} catch (Exception e) {
			System.out.println("Usage : file destinationCharset host port");
			return;
		}

		SocketChannel s = SocketChannel.open(new InetSocketAddress(host, port));
		FileChannel fc = new FileInputStream(new File(file)).getChannel();
		// This 10-byte buffer is reused for the length prefix, the status byte and the file
		// chunks.
		ByteBuffer bb = ByteBuffer.allocate(10);
		try {
			byte[] bytes = destinationCharset.getBytes("ASCII");
			// Length prefix is a 4-byte big-endian int, matching readFully(Integer.BYTES) on the server.
			bb.putInt(bytes.length);
			bb.flip();
			s.write(bb);
			ByteBuffer bb2 = ByteBuffer.wrap(bytes);
			s.write(bb2);
			bb.clear();
			// -1 means the server closed the connection without sending a status byte.
			if (s.read(bb) == -1) {
				System.out.println("Invalid charset on server!");
				return;
			}
			bb.flip();
			// The server answers 1 for an unknown or illegal charset name.
			if (bb.get() != 0) {
				System.out.println("Invalid charset on server!");
				return;
			}
			bb.clear();

			Runnable listener = new Runnable() {

				@Override
				public void run() {
					// The replies are encoded in the requested charset, so they are decoded with
					// it.
					CharsetDecoder dec = Charset.forName(destinationCharset).newDecoder();
					ByteBuffer bb = ByteBuffer.allocate(1024);
					CharBuffer cb = CharBuffer.allocate(1024);
					try {
						while (s.read(bb) != -1) {
							bb.flip();
							// As on the server, bytes of an incomplete character stay in bb
							// through compact until the next read.
							dec.decode(bb, cb, false);
							bb.compact();
							cb.flip();
							System.out.print(cb.toString());
							cb.clear();
						}
						bb.flip();
						dec.decode(bb, cb, true);
						dec.flush(cb);
						cb.flip();
						System.out.print(cb.toString());
						
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}

			};
			Thread listenerThread = new Thread(listener);
			listenerThread.start();
			
			while (fc.read(bb) != -1) {
				bb.flip();
				s.write(bb);
				Thread.sleep(10);
				bb.clear();
				// Each later chunk holds 1 to 9 bytes: a random value of 0.5 gives 1 + 4 = 5. The
				// first read fills all 10 bytes because bb was cleared just before the loop.
				bb.limit(1 + (int) (Math.random() * 9));
			}
			
			fc.close();
			// Half-closing sends end of stream but keeps the socket readable, so the listener
			// still receives the server's trailing output, including the error count.
			s.shutdownOutput();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
