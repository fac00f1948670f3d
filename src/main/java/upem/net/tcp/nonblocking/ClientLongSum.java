package upem.net.tcp.nonblocking;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A TCP client that send a binary request to ServerLongSum. Then displays the
 * binary answer as a long sum.
 * 
 *
 */
public class ClientLongSum {
	private final SocketChannel socket = SocketChannel.open();
	private int nb;
	private int it;

	public ClientLongSum(String remoteHost, int remotePort, int nb, int it)
			throws UnknownHostException, IOException {
		socket.connect(new InetSocketAddress(remoteHost, remotePort));
		this.nb = nb;
		this.it = it;

	}

	public void launch() throws IOException, InterruptedException {
		int i = 0;
		while (i < it) {
			send();
			i++;
		}
	}

	/**
	 * One request: a 4-byte int count nb, then nb longs 0..nb-1, then an 8-byte long reply.
	 * Example: nb=4 expects 0+1+2+3 = 6.
	 */
	public void send() throws IOException, InterruptedException {
		// Writes the size n of the request
		var bb = ByteBuffer.allocate(Long.BYTES);
		long sum = 0;
		bb.putInt(nb);
		bb.flip();
		socket.write(bb);
		bb.clear();

		// Writes a list of long whose addition will be computed by the
		// server
		for (int i = 0; i < nb; i++) {
			sum += i;
			bb.putLong(i);
			bb.flip();
			socket.write(bb);
			bb.clear();
		}

		// Waiting for the server's answer
		readFully(bb, socket);
		// Bytes still missing here means the stream ended before a full reply arrived.
		if (bb.hasRemaining()) {
			System.out.println("Server closed the connection before sending 8 bytes");
			return;
		}
		bb.flip();
		var res = bb.getLong();
		System.out.println("Result = " + res);
		System.out.println("Expected = " + sum);
	}

	private void silentlyClose(SocketChannel channel) {
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				// ignore exception
			}
		}
	}

	private void readFully(ByteBuffer bb, SocketChannel channel) throws IOException {
		// The non-short-circuit & means read is called even when the buffer is already full.
		while (bb.hasRemaining() & channel.read(bb) != -1) {
			// Nothing to do
		}
	}

	public static void main(String[] args) throws NumberFormatException, UnknownHostException, IOException, InterruptedException {
		var client = new ClientLongSum(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
		client.launch();
	}
}
