/*
 * Stand-in for the UDP long-sum server that BurstLongSumRequester talks to, which is not part of
 * this project. Run it with: java stubs/ServerLongSumUDP.java port
 *
 * A request is opcode 1, then session, pos, total and value as four longs. Each request gets an
 * ACK (opcode 2, session, pos); once every position of a client's session has come, each request
 * of that session also gets the SUM (opcode 3, session, sum of the values).
 */

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public class ServerLongSumUDP {
	private static final byte OPCODE_OP = 1;
	private static final byte OPCODE_ACK = 2;
	private static final byte OPCODE_SUM = 3;
	private static final int REQUEST_SIZE = Byte.BYTES + 4 * Long.BYTES;

	private static class Session {
		private final BitSet received = new BitSet();
		private final long total;
		private long sum;

		Session(long total) {
			this.total = total;
		}
	}

	private final DatagramChannel dc;
	private final ByteBuffer receiveBuffer = ByteBuffer.allocate(1024);
	private final ByteBuffer sendBuffer = ByteBuffer.allocate(Byte.BYTES + 2 * Long.BYTES);
	private final Map<InetSocketAddress, Map<Long, Session>> sessions = new HashMap<>();

	public ServerLongSumUDP(int port) throws IOException {
		dc = DatagramChannel.open();
		dc.bind(new InetSocketAddress(port));
		System.out.println("ServerLongSumUDP started on port " + port);
	}

	public void serve() throws IOException {
		while (!Thread.interrupted()) {
			receiveBuffer.clear();
			InetSocketAddress client = (InetSocketAddress) dc.receive(receiveBuffer);
			receiveBuffer.flip();
			if (receiveBuffer.remaining() != REQUEST_SIZE || receiveBuffer.get() != OPCODE_OP) {
				System.out.println("Dropping invalid packet from " + client);
				continue;
			}
			long sessionID = receiveBuffer.getLong();
			long pos = receiveBuffer.getLong();
			long total = receiveBuffer.getLong();
			long value = receiveBuffer.getLong();
			Session session = sessions.computeIfAbsent(client, c -> new HashMap<>())
					.computeIfAbsent(sessionID, s -> new Session(total));
			if (pos < 0 || pos >= session.total || total != session.total) {
				System.out.println("Dropping invalid request from " + client);
				continue;
			}
			if (!session.received.get((int) pos)) {
				session.received.set((int) pos);
				session.sum += value;
			}
			send(client, OPCODE_ACK, sessionID, pos);
			if (session.received.cardinality() == session.total) {
				send(client, OPCODE_SUM, sessionID, session.sum);
			}
		}
	}

	private void send(InetSocketAddress client, byte opcode, long session, long value) throws IOException {
		sendBuffer.clear();
		sendBuffer.put(opcode).putLong(session).putLong(value);
		sendBuffer.flip();
		dc.send(sendBuffer, client);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.out.println("Usage : ServerLongSumUDP port");
			return;
		}
		new ServerLongSumUDP(Integer.parseInt(args[0])).serve();
	}
}
