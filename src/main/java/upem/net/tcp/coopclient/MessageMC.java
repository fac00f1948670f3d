/*
 * Encodes and decodes the multicast datagrams. The wire format is one type byte (0 for beacon, 1
 * for report), then one family byte (4 or 6), then 4 or 16 address bytes; a report then adds its
 * UTF-8 text up to the end of the packet. toPacket builds a buffer from the fields, and fromPacket
 * parses a received buffer back into a message, returning null when the packet is malformed.
 */
package upem.net.tcp.coopclient;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class MessageMC {

	private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");
	private static final int HEADER_SIZE = 1;
	static final byte BEACON_HEADER = 0;
	static final byte REPORT_HEADER = 1;
	private static final int INETADDRESS_HEADER_SIZE = 1;
	public static final byte IPV4_HEADER = 4;
	public static final byte IPV6_HEADER = 6;
	public static final int IPV4_SIZE = 4;
	public static final int IPV6_SIZE = 16;
	static final int MAX_MESSAGE_SIZE = 4096;

	public enum MessageType {
		BEACON, REPORT
	}

	private final MessageType type;
	private final InetAddress address;
	private final String message;

	@Override
	public String toString() {
		switch (type) {
		case BEACON:
			return "[BEACON for address " + address.toString() + "]";
		case REPORT:
			// Only a report carries text; beacons are built with a null message.
			return "[REPORT for address " + address.toString() + " : \n" + message + "\n]";
		default:
			throw new IllegalStateException();
		}
	}

	public MessageType getType() {
		return type;
	}

	public InetAddress getAddress() {
		return address;
	}

	public MessageMC(MessageType type, InetAddress address, String message) {
		this.type = type;
		this.address = address;
		this.message = message;
	}

	private ByteBuffer toPacketReport() {
		assert type.equals(MessageType.REPORT);
		ByteBuffer msgBytes = CHARSET_UTF8.encode(message);
		// The buffer is sized exactly. For an IPv4 report with text "hi", the size is 1 + 1 + 4 +
		// 2 = 8 bytes.
		ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE + INETADDRESS_HEADER_SIZE + sizeOfInetAddress(address) + msgBytes.remaining());
		bb.put(REPORT_HEADER);
		// The family byte depends only on the raw address length: 4 bytes give the IPv4 tag and
		// any other length gives the IPv6 tag.
		if (sizeOfInetAddress(address) == IPV4_SIZE) {
			bb.put(IPV4_HEADER);
		} else {
			bb.put(IPV6_HEADER);
		}
		bb.put(address.getAddress());
		bb.put(msgBytes);
		// The buffer is returned unflipped, with its position at the end, which equals its
		// capacity; callers must clear or flip it before sending.
		return bb;
	}

	private static int sizeOfInetAddress(InetAddress addr) {
		return addr.getAddress().length;
	}

	private ByteBuffer toPacketBeacon() {
		assert type.equals(MessageType.BEACON);
		ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE + INETADDRESS_HEADER_SIZE + sizeOfInetAddress(address));
		bb.put(BEACON_HEADER);
		if (sizeOfInetAddress(address) == IPV4_SIZE) {
			bb.put(IPV4_HEADER);
		} else {
			bb.put(IPV6_HEADER);
		}
		bb.put(address.getAddress());
		return bb;
	}

	/**
	 * Reads the family byte and then the address bytes, moving the buffer position past them. It
	 * returns null when the buffer is empty, the tag is unknown, or fewer bytes remain than the
	 * tag requires.
	 */
	private static InetAddress getInetAddress(ByteBuffer bb) {
		if (!bb.hasRemaining()) {
			return null;
		}
		byte bytes[];
		switch (bb.get()) {
		case IPV4_HEADER:
			bytes = new byte[IPV4_SIZE];
			break;
		case IPV6_HEADER:
			bytes = new byte[IPV6_SIZE];
			break;
		default:
			return null;
		}
		if (bb.remaining() < bytes.length) {
			return null;
		}
		bb.get(bytes);
		try {
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public ByteBuffer toPacket() {
		switch (type) {
		case BEACON:
			return toPacketBeacon();
		case REPORT:
			return toPacketReport();
		default:
			throw new IllegalStateException();
		}
	}

	private static MessageMC fromPacketBeacon(ByteBuffer bb) {
		InetAddress address = getInetAddress(bb);
		if (address == null) {
			return null;
		}
		return new MessageMC(MessageType.BEACON, address, null);
	}

	private static MessageMC fromPacketReport(ByteBuffer bb) {
		InetAddress address = getInetAddress(bb);
		if (address == null) {
			return null;
		}
		// Takes every byte that follows the address as the text; Charset.decode replaces malformed
		// bytes rather than failing.
		String message = CHARSET_UTF8.decode(bb).toString();
		return new MessageMC(MessageType.REPORT, address, message);

	}

	/**
	 * Expects the buffer still in write mode, as left by a receive; the flip exposes bytes 0 to
	 * position. Calling it twice on the same buffer would flip again and read the wrong range.
	 */
	public static MessageMC fromPacket(ByteBuffer bb) {
		bb.flip();
		if (!bb.hasRemaining()) {
			return null;
		}
		switch (bb.get()) {
		case BEACON_HEADER:
			return fromPacketBeacon(bb);
		case REPORT_HEADER:
			return fromPacketReport(bb);
		default:
			return null;
		}
	}
}
