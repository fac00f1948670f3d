/*
 * Accepts TCP clients on a single selector thread and passes each client's read and write
 * readiness to the LongSumAttachment attached to its key. launch registers the listening channel
 * for accepts, then loops until the thread is interrupted: it selects, processes every selected
 * key, and clears the selected set. A client whose attachment throws an IOException has its
 * channel closed, and the other clients are still served.
 */
package upem.net.tcp.nonblocking;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;

/**
 * Non-blocking long-sum server with a single selector thread: each client gets a
 * LongSumAttachment that runs the protocol.
 */
public class ServerLongSum {
	private static final int BUFFER_SIZE = 1024;
	private final ServerSocketChannel serverSocketChannel;
	private final Selector selector;
	/**
	 * The selector's own selected-key set; the selector adds keys to it but never removes them, so
	 * launch has to clear it itself.
	 */
	private final Set<SelectionKey> selectedKeys;

	public ServerLongSum(int port) throws IOException {
		serverSocketChannel = ServerSocketChannel.open();
		serverSocketChannel.bind(new InetSocketAddress(port));
		selector = Selector.open();
		selectedKeys = selector.selectedKeys();
	}

	public void launch() throws IOException {
		serverSocketChannel.configureBlocking(false);
		serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
		while (!Thread.interrupted()) {
			selector.select();
			processSelectedKeys();
			// Without this clear, keys already handled would be processed again on the next pass
			// even if they were not ready.
			selectedKeys.clear();
		}
	}

	private void processSelectedKeys() throws IOException {
		for (var key : selectedKeys) {
			if (key.isValid() && key.isAcceptable()) {
				doAccept(key);
			}
			// An IOException from one client closes only that client's channel, so the loop goes
			// on with the next key; write is tried before read on the same key.
			try {
				if (key.isValid() && key.isWritable()) {
					((LongSumAttachment) key.attachment()).doWrite();
				}
				if (key.isValid() && key.isReadable()) {
					((LongSumAttachment) key.attachment()).doRead();
				}
			} catch (IOException e) {
				silentlyClose(key.channel());
			}
		}
	}

	/**
	 * On a non-blocking server channel, accept returns null when no connection is pending. Each
	 * new client starts registered for reads only, and its attachment gets its key and two buffers
	 * of BUFFER_SIZE bytes.
	 */
	private void doAccept(SelectionKey key) throws IOException {
		var sc = serverSocketChannel.accept();
		if (sc == null)
			return;
		sc.configureBlocking(false);
		var clientKey = sc.register(selector, SelectionKey.OP_READ);
		clientKey.attach(new LongSumAttachment(clientKey, BUFFER_SIZE, BUFFER_SIZE));
	}

	private void silentlyClose(Closeable sc) {
		if (sc != null) {
			try {
				sc.close();
			} catch (IOException e) {
			}
		}
	}

	private static void usage() {
		System.out.println("Usage : ServerLongSum port");
	}

	public static void main(String[] args) throws NumberFormatException, IOException {
		if (args.length != 1) {
			usage();
			return;
		}
		new ServerLongSum(Integer.parseInt(args[0])).launch();
	}
}
