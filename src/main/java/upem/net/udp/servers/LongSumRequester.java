package upem.net.udp.servers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.List;

/**
 * Client side of the UDP long-sum protocol: a request datagram is opcode 1 followed by session,
 * pos, total and value as four longs; the server answers ACK (2, session, pos) and SUM (3,
 * session, sum).
 */
public abstract class LongSumRequester {
	private static final byte OPCODE_OP = 1;

	private final InetSocketAddress serverAddress;
	private final DatagramChannel dc;
	private long sessionID = 0;

	public LongSumRequester(InetSocketAddress serverAddress) {
		this.serverAddress = serverAddress;
		try {
			dc = DatagramChannel.open();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Sends the values to the server and returns their sum.
	 */
	public abstract long request(List<Long> list) throws IOException, InterruptedException;

	/**
	 * synchronized, so concurrent requests never get the same session ID.
	 */
	protected synchronized long getAndIcrementSessionID() {
		return sessionID++;
	}

	/**
	 * Reserves n consecutive session IDs and returns the first one.
	 */
	protected synchronized long getAndIcrementSessionID(int n) {
		long first = sessionID;
		// With sessionID 10 and n 3, this returns 10 and reserves 10, 11 and 12. The next call
		// starts at 13.
		sessionID += n;
		return first;
	}

	/**
	 * Returns the 33-byte request with its position at the end: callers flip it before sending.
	 */
	protected static ByteBuffer createPacketOP(long session, long pos, long total, long value) {
		// 1 opcode byte plus four 8-byte longs: 1 + 32 = 33 bytes.
		ByteBuffer bb = ByteBuffer.allocate(Byte.BYTES + 4 * Long.BYTES);
		bb.put(OPCODE_OP).putLong(session).putLong(pos).putLong(total).putLong(value);
		return bb;
	}

	protected void send(ByteBuffer bb) throws IOException {
		dc.send(bb, serverAddress);
	}

	protected void receive(ByteBuffer bb) throws IOException {
		dc.receive(bb);
	}
}
