package upem.net.tcp;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Random;

/**
 * Blocking server that returns the sum of the longs in each request. NB_THREADS threads each serve
 * one client at a time.
 */
public class ServerLongSum {

	private static final long DELAY = 0;
	/**
	 * With -bug, each write step closes the connection with this probability. The write right
	 * after it then throws ClosedChannelException, an IOException, which ends the session.
	 */
	private static final float BUG_RATE = 0.5f;

	private final ServerSocketChannel sc;
	private final int NB_THREADS = 20;
	private final Random rand = new Random();
	private final boolean drop;

	public ServerLongSum(int port, boolean drop) throws IOException {
		sc = ServerSocketChannel.open();
		sc.bind(new InetSocketAddress(port));
		System.out.println(getClass().getName() + " started on port " + port);
		this.drop = drop;
	}

	public void launch() throws IOException {
		for (int i = 0; i < NB_THREADS; i++) {
			Thread t = new Thread(() -> {
				SocketChannel ss = null;
				while (!Thread.interrupted()) {
					try {
						// Only one thread at a time waits in accept on the shared server channel.
						synchronized (sc) {
							ss = sc.accept();
						}
					} catch (IOException e) {
						return; // the socket is now closed
					}
					try {
						serve(ss);
					} catch (IOException e) {
						System.out.println("I/O Error while communicating with client ");
					} catch (InterruptedException e) {
						return;
					} finally {
						// The client channel is closed however serve ends.
						silentlyClose(ss);
					}
				}
			});
			t.start();
		}
	}

	private void silentlyClose(SocketChannel ss) {
		if (ss != null) {
			try {
				ss.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads from the SocketChannel until the buffer is completely filled.
	 * 
	 * @param bb the buffer
	 * @param ss the channel to read
	 * @throws IOException on an I/O error
	 * @throws IllegalStateException if the client closed the connection
	 */
	private void readFully(ByteBuffer bb, SocketChannel ss) throws IOException {
		while (bb.hasRemaining()) {
			if (ss.read(bb) == -1) {
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * Writes the ByteBuffer given, gradually.
	 * The ByteBuffer must be in write-mode; it is flipped here.
	 * Sleeps DELAY milliseconds after each writing.
	 *
	 * @param bb the ByteBuffer to write.
	 * @param ss the writing SocketChannel.
	 * @throws IOException if the connection has been lost or is closed.
	 * @throws InterruptedException if the thread is interrupted (while sleeping for example)
	 */
	private void writeFullyRandom(ByteBuffer bb, SocketChannel ss) throws IOException, InterruptedException {
		// The caller passes a buffer in write-mode, and the flip makes 0 to position the data
		// sent.
		bb.flip();
		while (bb.hasRemaining()) {
			if (drop && rand.nextFloat() < BUG_RATE) {
				System.out.println("Simulating a bug in the server and closing connection");
				ss.close();
			}
			int oldLimit = bb.limit();
			// The new limit is position plus a random value from 1 to remaining. With position 0
			// and remaining 8, the limit falls between 1 and 8.
			bb.limit(rand.nextInt(bb.remaining()) + 1 + bb.position()); // il reste toujours au moins 1 octet à envoyer
			ss.write(bb);
			// Restoring the limit lets the loop continue with the unsent bytes.
			bb.limit(oldLimit);
			Thread.sleep(DELAY);
		}
	}

	/**
	 * Reads an Integer from a SocketChannel, or returns -1 if the connection
	 * has been closed.
	 *
	 * @param sc The SocketChannel to read.
	 * @return The Integer read, or -1 on EOF.
	 * @throws IOException
	 */
	private int readIntOrEOF(SocketChannel sc) throws IOException{
		ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
		// A -1 on the first read means the client closed between requests. If the stream ends
		// partway through the integer, readFully throws instead.
		if(sc.read(buff)==-1){
			return -1;
		}
		readFully(buff, sc);
		buff.flip();
		return buff.getInt();
	}

	/**
	 * Reads an Integer from the socket channel.
	 * 
	 * @param sc the reading socket channel
	 * @return the value of the Integer read
	 * @throws IOException on an I/O error
	 */
	private int readInt(SocketChannel sc) throws IOException{ 
		ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
		readFully(buff, sc); 
		buff.flip();
		return buff.getInt();
	}


	/**
	 * Writes an Integer as four byte long, gradually and randomly as we can
	 * see in the writeFullyRandom method.
	 * 
	 * @param i the Integer to write
	 * @param sc the sending socket
	 * @throws IOException if the client closed the connection
	 * @throws InterruptedException if the thread is interrupted (while sleeping for example)
	 */
	private void writeInt(int i, SocketChannel sc) throws IOException, InterruptedException{
		ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
		buff.putInt(i);
		writeFullyRandom(buff, sc);
	}

	/**
	 * Processes and treat a query sent by the client.
	 * All the protocol is here.
	 * 
	 * @param sc the sending socket
	 * @return true if the query was processed, false if the client closed the connection
	 * @throws IOException on an I/O error
	 * @throws InterruptedException if the thread is interrupted (while sleeping for example)
	 */
	private boolean processQuery(SocketChannel sc) throws IOException, InterruptedException {

		int nbLong = readIntOrEOF(sc);
		if(nbLong==-1){
			return false;
		}
		System.out.println("Processing new request for " + sc.getRemoteAddress());
		System.out.println("\tNb of long : " + nbLong);
		long sum = 0;
		// A negative count runs zero iterations, so a sum of 0 is sent.
		for(int i=0; i<nbLong; i++){
			long l = readLong(sc);
			System.out.println("\t\tOperand " + i + " : " + l);
			// Addition wraps on overflow: Long.MAX_VALUE + 1 gives Long.MIN_VALUE.
			sum+=l;
		}
		System.out.println("\tSending sum : " + sum);
		writeLong(sum, sc);

		return true;
	}

	/**
	 * Writes a (signed) Long, 8-bytes long, encoded in big-endian.
	 *
	 * @param sum the Long to write
	 * @param sc the sending socket
	 * @throws IOException if the client closed his connection
	 * @throws InterruptedException if the thread is interrupted (while sleeping for example)
	 */
	private void writeLong(long sum, SocketChannel sc) throws IOException, InterruptedException {
		ByteBuffer buff = ByteBuffer.allocate(Long.BYTES);
		buff.putLong(sum);
		writeFullyRandom(buff, sc);
	}

	/**
	 * Reads a Long from the socket channel.
	 * Long are encoded in big-endian
	 * 
	 * @param sc
	 * @return the value of the Long read
	 * @throws IOException
	 */
	private long readLong(SocketChannel sc) throws IOException{ 
		ByteBuffer buff = ByteBuffer.allocate(Long.BYTES);
		readFully(buff, sc); 
		buff.flip();
		return buff.getLong();
	}

	/**
	 * Treat the connection sc applying the sum_longs protocol. All
	 * IOExceptions are logged and the connection then closed.
	 *
	 * @param sc a socket-channel linked to a client
	 */
	private void serve(SocketChannel sc) throws IOException, InterruptedException {
		SocketAddress client = sc.getRemoteAddress();
		System.out.println("Accepted connection from : " + client);
		while (!Thread.interrupted()) {
			try {
				if (!processQuery(sc)) {
					System.out.println("Connection closed by client : " + client);
					break;
				}
			} catch (IllegalStateException e) {
				System.out.println("Ill-formed request from client. Closing connection");
				// Nothing, let's loop!
			}
		}
	}

	public static void usage() {
		System.out.println("Usage : ServerLongSum [-bug] port");
	}

	public static void main(String[] args) throws IOException {
		boolean drop = false;

		// Accepts either "port" or "-bug port".
		if ((args.length != 1 && args.length != 2)) {
			usage();
			return;
		}

		String portName;
		if (args.length == 2) {
			if (!args[0].equals("-bug")) {
				usage();
				return;
			}
			drop = true;
			portName = args[1];
		} else {
			portName = args[0];
		}

		int port;
		// Check port number
		try {
			port = Integer.valueOf(portName);
			// Ports below 1024 or above 65535 are refused.
			if (port < 1024 | port > 65535) {
				System.out.println("The port number must be between 1024 and 65535");
				return;
			}
		} catch (NumberFormatException e) {
			System.out.println("Invalid port number : " + portName);
			return;
		}

		// Launch server
		ServerLongSum server;
		try {
			server = new ServerLongSum(port, drop);
		} catch (BindException e) {
			System.out.println("Server could not bind on " + port
					+ "\nAnother server is probably running on this port.");
			return;
		}
		server.launch();
	}

}
