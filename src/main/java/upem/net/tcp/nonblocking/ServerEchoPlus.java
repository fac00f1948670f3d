/*
 * Runs a non-blocking TCP echo server with idle timeouts and a console. Each client gets an 8-byte
 * EchoPlusAttachment, and bytes read are written back from that same buffer. A client is closed
 * once its input has ended and the buffer is empty, when it goes longer than timeoutDelay without
 * a read, or on an I/O error. A daemon thread reads standard input: SHUTDOWN stops the select
 * loop, and INFO prints the atomic counters that the select thread updates.
 */
package upem.net.tcp.nonblocking;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ServerEchoPlus {
	private final ServerSocketChannel serverSocketChannel;
	private final Selector selector;
	private final Set<SelectionKey> selectedKeys;
	private final Set<SelectionKey> registeredKeys;
	private final long timeoutDelay;
	/**
	 * Written by the console thread and read by the select loop, hence volatile.
	 */
	private volatile boolean shutdown;
	private final AtomicLong activeConnections;
	private final AtomicLong servedNicely;
	private final AtomicLong servedTimedout;
	private final AtomicLong servedError;

	public ServerEchoPlus(int port, long timeoutDelay) throws IOException {
		serverSocketChannel = ServerSocketChannel.open();
		serverSocketChannel.bind(new InetSocketAddress(port));
		selector = Selector.open();
		selectedKeys = selector.selectedKeys();
		registeredKeys = selector.keys();
		this.timeoutDelay = timeoutDelay;
		shutdown = false;
		activeConnections = new AtomicLong();
		servedNicely = new AtomicLong();
		servedError = new AtomicLong();
		servedTimedout = new AtomicLong();
	}

	public void launch() throws IOException {
		// A channel must be non-blocking before it can be registered with a selector.
		serverSocketChannel.configureBlocking(false);
		serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
		// WARNING : SELECTOR MANIPULATED BY SEVERAL THREADS AND THIS IS THE MAIN
		// THREADS THAT SELECTS
		Thread console = new Thread(() -> {
			Scanner scanner = new Scanner(System.in);
			while (scanner.hasNextLine()) {
				final String line = scanner.nextLine();
				if (line.startsWith("SHUTDOWN")) {
					shutdown = true;
					// Makes a select in progress return at once, so the loop sees shutdown without
					// waiting for the timeout.
					selector.wakeup();
					break;
				} else if (line.startsWith("INFO")) {
					System.out.println("Connected : " + activeConnections.get());
					System.out.println("Served without errors : " + servedNicely.get());
					System.out.println("Served with erros : " + servedError.get());
					System.out.println("Served and timedout : " + servedTimedout.get());
				}
			}
		});
		console.setDaemon(true);
		console.start();

		// The & operator evaluates both sides, so Thread.interrupted() runs, and clears the flag,
		// on every pass.
		while (!Thread.interrupted() & !shutdown) {
			System.out.println("Selecting ...");
			// A bounded wait lets clearTimedout run even without traffic: with the one-minute
			// delay from main, select returns after at most 6000 ms.
			selector.select(timeoutDelay / 10L);
			System.out.println("Done selecting");
			// process selected keys
			processSelectedKeys();

			// Reset the Set
			selectedKeys.clear();

			// purge timedout client
			clearTimedout();
		}
		shutdown();
	}

	/**
	 * Closes every registered channel, the listening one included, then the selector.
	 */
	private void shutdown() throws IOException {
		for (var key : registeredKeys) {
			silentlyClose(key.channel());
		}
		selector.close();

	}

	private void clearTimedout() {
		var currentTime = System.currentTimeMillis();
		for (var key : registeredKeys) {
			var attachment = (EchoPlusAttachment) key.attachment();
			// The listening key and already closed connections carry no attachment.
			if (attachment == null)
				continue;
			// Only doRead refreshes the timestamp, so a client last heard at t=0 is closed at the
			// first check after t=60000, even if writes are still pending.
			if (currentTime - attachment.getTimestamp() > timeoutDelay) {
				servedTimedout.incrementAndGet();
				closeConnection(key);
			}
		}
	}

	private void processSelectedKeys() throws IOException {
		for (var key : selectedKeys) {
			// Accept stays outside the try, so a failing accept propagates out of launch instead
			// of being counted as a client error.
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
			} catch (IOException e) {
				// In case of an IO exception, we clean.
				servedError.incrementAndGet();
				closeConnection(key);
			}
		}
	}

	private void updateKeyInterestOps(SelectionKey key) {
		var attachment = (EchoPlusAttachment) key.attachment();
		var bb = attachment.getBuffer();
		var interestOps = 0;
		// The single buffer serves both directions: remaining room allows reading, and bytes held
		// at the start call for writing.
		if (bb.hasRemaining() && !attachment.isInputClosed()) {
			interestOps |= SelectionKey.OP_READ;
		}
		if (bb.position() != 0) {
			interestOps |= SelectionKey.OP_WRITE;
		}
		key.interestOps(interestOps);
		// If the key has no more interest, the communication was done in a
		// proper way
		if (interestOps == 0) {
			servedNicely.incrementAndGet();
			closeConnection(key);
		}
	}

	private void doRead(SelectionKey key) throws IOException {
		var sc = (SocketChannel) key.channel();
		var attachment = (EchoPlusAttachment) key.attachment();
		var bb = attachment.getBuffer();
		var read = sc.read(bb);
		if (read == -1) {
			attachment.setInputClosed(true);
		}
		// Even an end-of-stream read counts as activity.
		attachment.updateTimestamp();
		updateKeyInterestOps(key);
	}

	private void doWrite(SelectionKey key) throws IOException {
		var sc = (SocketChannel) key.channel();
		var attachment = (EchoPlusAttachment) key.attachment();
		var bb = attachment.getBuffer();
		bb.flip();
		sc.write(bb);
		// compact moves unsent bytes to the front so the buffer goes back to filling.
		bb.compact();
		updateKeyInterestOps(key);
	}

	private void closeConnection(SelectionKey key) {
		activeConnections.decrementAndGet();
		var sc = (SocketChannel) key.channel();
		silentlyClose(sc);
		key.attach(null);
	}

	private void silentlyClose(Closeable sc) {
		if (sc != null) {
			try {
				sc.close();
			} catch (Exception e) {
			}
		}
	}

	private void doAccept(SelectionKey key) throws IOException {
		var sc = serverSocketChannel.accept();
		if (sc == null)
			return;
		sc.configureBlocking(false);
		// Reading pauses whenever all 8 bytes are held and resumes as writes free room.
		sc.register(selector, SelectionKey.OP_READ, new EchoPlusAttachment(8));
		activeConnections.incrementAndGet();
	}

	public static void main(String[] args) throws NumberFormatException, IOException {
		new ServerEchoPlus(Integer.parseInt(args[0]), TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES)).launch();
	}
}
