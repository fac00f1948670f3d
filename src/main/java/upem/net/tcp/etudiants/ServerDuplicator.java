/*
 * Runs a single-threaded non-blocking TCP server that, for each client, scans the incoming bytes
 * and sends back each byte whose next byte in the stream is exactly one greater. The selector loop
 * dispatches accept, write and read events. doRead and doWrite move bytes between the channel and
 * the ClientData buffers, then process turns input into output and updateOps recomputes the
 * interest set. A client is closed once its input has ended and its queued byte is written, or
 * when a read or write throws.
 */
package upem.net.tcp.etudiants;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;

public class ServerDuplicator {
	private final ServerSocketChannel ssc;
	private final Selector selector;
	private final Set<SelectionKey> selectedKeys;
	private static final int BUFFER_SIZE = 512;

	/**
	 * Per-connection state attached to the key; the two byte fields carry the scan across calls to
	 * process, with zero meaning no byte is held.
	 */
	private static class ClientData {
		private final ByteBuffer inbb = ByteBuffer.allocate(BUFFER_SIZE);
		/**
		 * With one byte of room, process stops as soon as one byte is queued, so at most one byte
		 * waits to be written.
		 */
		private final ByteBuffer outbb = ByteBuffer.allocate(1);
		private boolean inputClosed;
		private byte previousByte;
		/**
		 * A byte already taken from inbb but not yet handled because outbb was full; keeping it
		 * here stops it from being lost when put overflows.
		 */
		private byte currentByte;
	}

	public ServerDuplicator(int port) throws IOException {
		var ssc = ServerSocketChannel.open();
		ssc.bind(new InetSocketAddress(port));
		ssc.configureBlocking(false);
		this.ssc = ssc;
		selector = Selector.open();
		selectedKeys = selector.selectedKeys();
	}

	public void launch() throws IOException {
		ssc.register(selector, SelectionKey.OP_ACCEPT);
		while (!Thread.interrupted()) {
			selector.select();
			processSelectedKeys();
			// The selector never removes keys from its selected set itself, so without this clear
			// the same events would be handled again on the next pass.
			selectedKeys.clear();
		}
	}

	private void processSelectedKeys() throws IOException {
		for (var key : selectedKeys) {
			if (key.isValid() && key.isAcceptable()) {
				doAccept(key);
			}
			try {
				if (key.isValid() && key.isWritable()) {
					doWrite(key);
				}
				if (key.isValid() && key.isReadable()) {
					doRead(key);
				}
			} catch (Exception e) {
				key.attach(null);
				var sc = (SocketChannel) key.channel();
				System.out.println("Connection closed from " + sc.getRemoteAddress());
				silentlyClose(sc);
			}
		}
	}

	private void doAccept(SelectionKey key) throws IOException {
		var sc = ssc.accept();
		if(sc == null)
			return;
		System.out.println("Connection accepted from " + sc.getRemoteAddress());
		sc.configureBlocking(false);
		sc.register(selector, SelectionKey.OP_READ, new ClientData());
	}

	private void doRead(SelectionKey key) throws IOException {
		var sc = (SocketChannel) key.channel();
		var client = (ClientData) key.attachment();
		var inbb = client.inbb;
		// A return of -1 means end of stream; the bytes already buffered are still processed and
		// written before closing.
		if (sc.read(inbb) == -1) {
			client.inputClosed = true;
		}
		process(key);
		updateOps(key);
	}

	private void doWrite(SelectionKey key) throws IOException {
		var sc = (SocketChannel) key.channel();
		var client = (ClientData) key.attachment();
		var outbb = client.outbb;
		outbb.flip();
		sc.write(outbb);
		outbb.compact();
		process(key);
		updateOps(key);
	}

	private void process(SelectionKey key) throws IOException {
		var client = (ClientData) key.attachment();
		var inbb = client.inbb;
		var outbb = client.outbb;
		try {
			inbb.flip();
			while (true) {
				// Fetches a new byte only when none is pending; an empty inbb ends the loop
				// through BufferUnderflowException.
				if (client.currentByte == 0)
					client.currentByte = inbb.get();
				byte previousByte = client.previousByte;
				byte currentByte = client.currentByte;
				// The addition is done in int, so 127 never pairs with the byte after it; with
				// input 5, 6, 9 only 5 is queued, and a zero previousByte (also the start value)
				// never pairs.
				if (previousByte != 0 && previousByte + 1 == currentByte) {
					outbb.put(previousByte);
				}
				client.previousByte = currentByte;
				client.currentByte = 0;
			}
		} catch (BufferUnderflowException | BufferOverflowException e) {
			return;
		} finally {
			// Returns inbb to write mode, keeping unread bytes, whichever way the loop ends.
			inbb.compact();
		}
	}

	private void updateOps(SelectionKey key) {
		var client = (ClientData) key.attachment();
		var inbb = client.inbb;
		var outbb = client.outbb;
		int ops = 0;
		// Reading stops when the buffer is full or the peer has shut its output. With no interest
		// left at all, everything owed has been written and the connection is closed.
		if (inbb.hasRemaining() && !client.inputClosed) {
			ops |= SelectionKey.OP_READ;
		}
		if (outbb.position() != 0) {
			ops |= SelectionKey.OP_WRITE;
		}
		if (ops == 0) {
			silentlyClose(key.channel());
			return;
		}
		key.interestOps(ops);

	}

	private void silentlyClose(Closeable c) {
		try {
			c.close();
		} catch (Exception e) { }
	}

	private static void usage() {
		System.out.println("[Usage] ServerDuplicator port");
	}

	public static void main(String[] args) throws NumberFormatException, IOException {
		if(args.length != 1) {
			usage();
			return;
		}
		int port = Integer.parseInt(args[0]);
		new ServerDuplicator(port).launch();
	}
}
