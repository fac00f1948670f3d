/*
 * A pool of worker threads, each serving one client at a time. A worker reads a length-prefixed
 * ASCII charset name and answers one status byte: 1 for an illegal or unsupported name, which ends
 * the exchange, or 0 for accepted. It then decodes the rest of the stream as UTF-8, re-encodes it
 * into the requested charset and streams the result back. Characters the target charset cannot
 * represent are skipped and counted, and after end of input an ASCII sentence reports that count.
 * Threads share the server socket through a synchronized accept, and each keeps its own decoder,
 * encoder and buffers, reset per client.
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
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

public class ReencodeServer {

	static final Charset utf8 = Charset.forName("UTF-8");
	static final Charset ascii = Charset.forName("ASCII");
	private final int maxThreads;
	private final ServerSocketChannel ss;

	public ReencodeServer(int listeningPort, int maxThreads) throws IOException {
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
		ReencodeServer server = new ReencodeServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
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
				Charset csEncoding;
				CharsetEncoder enc;
				ByteBuffer outBuffer;
				int error;

				// Fills bb from position 0 with exactly limit bytes. End of stream before that
				// throws IOException, and a limit above the 1024-byte capacity, or below zero,
				// makes bb.limit throw IllegalArgumentException; either ends this client.
				private void readFully(int limit) throws IOException {
					bb.clear();
					bb.limit(limit);
					while (bb.hasRemaining()) {
						if (s.read(bb) == -1) {
							throw new IOException();
						}
					}
				}

				private void process() throws IOException {
					System.out.println("Accepting new client");
					bb.clear();
					bc.clear();
					dec.reset();
					error = 0;
					

					readFully(Integer.BYTES);
					bb.flip();
					// ByteBuffer reads big-endian by default, which matches the client's putInt.
					int size = bb.getInt();
					System.out.println("Size of the Charset name : " + size);
					bb.clear();
					readFully(size);
					bb.flip();
					String charsetname = ascii.decode(bb).toString();
					
					System.out.println("Charset name : " + charsetname);
					bb.clear();
					
					try {
						csEncoding = Charset.forName(charsetname);
					} catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
						// Charset invalide, on previent le client
						writeByte((byte) 1);
						return;
					}
					enc = csEncoding.newEncoder();
					// Sized so that a full bc always fits once encoded: with maxBytesPerChar of
					// 3.0, that is 1024 * 3 = 3072 bytes.
					outBuffer = ByteBuffer.allocate((int) (bc.capacity() * enc.maxBytesPerChar()));
					// REPORT makes encode stop at each unmappable character, so the loop in
					// processCharBuffer can skip and count it.
					enc.onUnmappableCharacter(CodingErrorAction.REPORT);
					// Indique au client que le Charset est valide.
					writeByte((byte) 0);
					
					int lu;
					// Bytes of an incomplete UTF-8 sequence stay in bb through compact until the
					// next read completes them.
					while ((lu = s.read(bb)) != -1) {
						System.out.println(lu);
						bb.flip();
						dec.decode(bb, bc, false);
						bb.compact();
						processCharBuffer(false);
					}
					// The final decode with endOfInput true and the flush drain what is left; then
					// processCharBuffer(true) flushes the encoder.
					bb.flip();
					dec.decode(bb, bc, true);
					dec.flush(bc);
					processCharBuffer(true);
					
					// The count arrives on the same stream, right after the converted text, for
					// example "3 characters could not be converted.".
					ByteBuffer bout2 = ascii.encode(error + " characters could not be converted.");
					bout2.clear();
					s.write(bout2);
					System.out.println("Error " + error);
				}

				private void writeByte(byte b) throws IOException {
					ByteBuffer bout = ByteBuffer.allocate(1);
					bout.put(b);
					bout.flip();
					s.write(bout);
				}

				private void processCharBuffer(boolean fin) throws IOException {
					bc.flip();
					// Envoie le message recu convertie par vagues.
					while (!Thread.interrupted()) {
						// Encoding "a€b" into ASCII writes 'a' and then reports unmappable with
						// length 1 at '€'. The loop skips that character and sets error to 1, and
						// the next pass writes 'b' and underflows. Any result other than
						// unmappable ends the loop.
						CoderResult res = enc.encode(bc, outBuffer, fin);
						if (!res.isUnmappable()) {
							break;
						}
						bc.position(bc.position() + res.length());
						error++;
					}
					// A stateful charset ends the output with its reset sequence.
					if (fin) {
						// Flushing only at the end keeps the encoder state across chunks.
						enc.flush(outBuffer);
					}
					outBuffer.flip();
					s.write(outBuffer);

					// Conserve les derniers éléments au cas où les séquences
					// ne soient pas complètes.
					bc.compact();
					// This keeps at the front any bytes the write left unsent, so they go out
					// before the next batch.
					outBuffer.compact();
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
					// Malformed UTF-8 bytes are dropped silently and do not count toward error.
					dec.onMalformedInput(CodingErrorAction.IGNORE);
					while (!Thread.currentThread().isInterrupted()) {
						try {
							// The lock ensures that only one worker at a time blocks in accept on
							// the shared socket.
							synchronized (ss) {
								s = ss.accept();
							}
						} catch (IOException e) {
							// A failed accept closes the shared server socket and ends this
							// worker.
							silentlyClose(ss);
							return;
						}
						try {
							process();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							silentlyClose(s);
						}
					}
				}
			}).start();
		}
	}
}
