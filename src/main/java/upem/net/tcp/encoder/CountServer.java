/*
 * Runs a fixed number of threads, and each thread serves one TCP client at a time. It decodes the
 * incoming bytes as UTF-8 and, at every newline, sends back a 4-byte big-endian count of the
 * characters since the previous newline. All threads share the server socket and take turns
 * calling accept on it. Each thread owns its own decoder and buffers and resets them for every
 * client.
 */
package upem.net.tcp.encoder;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class CountServer {

	static final Charset utf8 = Charset.forName("UTF-8");
	private final int maxThreads;
	private final ServerSocketChannel ss;

	public CountServer(int listeningPort, int maxThreads) throws IOException {
		this.maxThreads = maxThreads;
		ss = ServerSocketChannel.open();
		ss.bind(new InetSocketAddress(listeningPort));
	}

	private static void usage() {
		System.out.println("Usage : listeningPort nbThreads");
	}

	public static void main(String[] args) throws NumberFormatException, IOException {
		if (args.length != 2) {
			usage();
			return;
		}
		CountServer server = new CountServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		server.launch();
	}

	public void launch() {
		System.out.println("Starting TCPLsServer");
		for (int i = 0; i < maxThreads; i++) {
			new Thread(new Runnable() {
				SocketChannel s;
				CharsetDecoder dec = utf8.newDecoder();
				ByteBuffer bb = ByteBuffer.allocate(1024);
				CharBuffer bc = CharBuffer.allocate(1024);
				ByteBuffer sendBuffer = ByteBuffer.allocate(Integer.BYTES);
				int count = 0;

				private void process() throws IOException {
					bb.clear();
					bc.clear();
					count = 0;
					dec.reset();
					int lu;
					// Decoding with endOfInput false leaves any incomplete trailing UTF-8 sequence
					// in bb, and compact moves it to the front so the next read can complete it.
					while ((lu = s.read(bb)) != -1) {
						System.out.println(lu);
						bb.flip();
						dec.decode(bb, bc, false);
						bb.compact();
						processCharBuffer();
					}
					// After end of stream, a final decode with true and a flush finish any bytes
					// still left.
					bb.flip();
					dec.decode(bb, bc, true);
					dec.flush(bc);
					processCharBuffer();

				}

				private void processCharBuffer() throws IOException {
					bc.flip();
					while (bc.hasRemaining()) {
						// For input "ab\ncde\n" the thread sends 2 and then 3; characters after
						// the last newline are counted but never sent.
						if (bc.get() == '\n') {
							writeInt();
							count = 0;
						} else {
							count++;
						}
					}
					// processCharBuffer reads every character, so this compact only empties bc for
					// the next decode.
					bc.compact();
				}

				private void writeInt() throws IOException {
					sendBuffer.clear();
					sendBuffer.putInt(count);
					sendBuffer.flip();
					s.write(sendBuffer);
				}

				private void silentlyClose(Closeable s) {
					try {
						if (s != null) {
							s.close();
						}
					} catch (IOException e) {
					}
				}

				@Override
				public void run() {
					// Malformed UTF-8 bytes are dropped silently, so they never add to a count.
					dec.onMalformedInput(CodingErrorAction.IGNORE);
					while (!Thread.currentThread().isInterrupted()) {
						try {
							// The lock ensures that only one pool thread at a time blocks in
							// accept on the shared socket.
							synchronized (ss) {
								s = ss.accept();
							}
						} catch (IOException e) {
							// A failed accept closes the shared server socket and ends this
							// thread.
							silentlyClose(ss);
							return;
						}
						try {
							// Any failure while serving a client is swallowed; the finally block
							// closes that client, and the thread returns to accept.
							process();
						} catch (Exception e) {
						} // ignore
						finally {
							silentlyClose(s);
						}
					}
				}
			}).start();
		}
	}
}
