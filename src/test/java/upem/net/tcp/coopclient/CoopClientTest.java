/*
 * Tests MessageMC's packet form and the CoopClient program over multicast. Messages are turned
 * into packets and parsed back in the state a received datagram leaves them in, which is write
 * mode, and malformed packets must parse to null. The end-to-end test joins a multicast group on
 * loopback and starts CoopClient as a separate process. It waits for the client's beacon, then
 * sends two reports and checks from the output which report the client prints in full.
 */
package upem.net.tcp.coopclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.List;

import org.junit.jupiter.api.Test;

import upem.net.Programs;
import upem.net.tcp.coopclient.MessageMC.MessageType;

public class CoopClientTest {

	/** As a receive leaves it: in write mode. */
	private static ByteBuffer received(ByteBuffer packet) {
		ByteBuffer bb = ByteBuffer.allocate(MessageMC.MAX_MESSAGE_SIZE);
		// toPacket's buffer is flipped and copied into a fresh buffer, so fromPacket gets it with
		// its position after the last byte, as a receive leaves it.
		return bb.put(packet.flip());
	}

	private static MessageMC roundTrip(MessageMC message) {
		return MessageMC.fromPacket(received(message.toPacket()));
	}

	@Test
	public void messagesSurviveTheirPacketForm() throws Exception {
		InetAddress ipv4 = InetAddress.getByName("10.1.2.3");
		// An IPv6 address checks that the packet form carries a 16-byte address as well as a
		// 4-byte one.
		InetAddress ipv6 = InetAddress.getByName("fe80::1");
		MessageMC beacon = roundTrip(new MessageMC(MessageType.BEACON, ipv4, null));
		assertEquals(MessageType.BEACON, beacon.getType());
		assertEquals(ipv4, beacon.getAddress());
		// The accented text checks that report text survives the round trip through bytes.
		assertEquals("[REPORT for address " + ipv4 + " : \nété\n]",
				roundTrip(new MessageMC(MessageType.REPORT, ipv4, "été")).toString());
		MessageMC report = roundTrip(new MessageMC(MessageType.REPORT, ipv6, "up"));
		assertEquals(ipv6, report.getAddress());
		assertEquals("[REPORT for address " + ipv6 + " : \nup\n]", report.toString());
	}

	@Test
	public void malformedPacketsGiveNull() {
		// Four packets: one empty, and three six-byte packets whose first two bytes are 7/4, 0/5
		// and 1/6. Each must give null.
		for (byte[] packet : List.of(new byte[0], new byte[] { 7, 4, 1, 2, 3, 4 }, new byte[] { 0, 5, 1, 2, 3, 4 },
				new byte[] { 1, 6, 1, 2, 3, 4 })) {
			assertNull(MessageMC.fromPacket(ByteBuffer.allocate(64).put(packet)));
		}
	}

	@Test
	public void coopClientAnnouncesItselfAndPrintsItsReports() throws Exception {
		NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
		InetAddress group = InetAddress.getByName("239.252.0.100");
		DatagramChannel dc = DatagramChannel.open(StandardProtocolFamily.INET);
		// SO_REUSEADDR lets another socket on this host also bind port 7777, and the loopback
		// interface is used both to join the group and to send.
		dc.setOption(StandardSocketOptions.SO_REUSEADDR, true);
		dc.bind(new InetSocketAddress(7777));
		dc.setOption(StandardSocketOptions.IP_MULTICAST_IF, lo);
		dc.join(group, lo);
		Process coop = Programs.start("upem.net.tcp.coopclient.CoopClient", "127.0.0.1", "239.252.0.100", "7777");
		StringBuffer output = Programs.output(coop);
		try {
			MessageMC beacon;
			do {
				ByteBuffer bb = ByteBuffer.allocate(MessageMC.MAX_MESSAGE_SIZE);
				dc.receive(bb);
				beacon = MessageMC.fromPacket(bb);
			} while (beacon == null || beacon.getType() != MessageType.BEACON);
			assertEquals(InetAddress.getByName("127.0.0.1"), beacon.getAddress());
			Programs.await(output, "Packet received : [BEACON for address /127.0.0.1]");
			for (String address : List.of("127.0.0.2", "127.0.0.1")) {
				dc.send(new MessageMC(MessageType.REPORT, InetAddress.getByName(address), "for " + address).toPacket()
						.flip(), new InetSocketAddress(group, 7777));
			}
			Programs.await(output, "\n[REPORT for address /127.0.0.1 : \nfor 127.0.0.1\n]");
			assertTrue(output.toString().contains("Packet received : [REPORT for address /127.0.0.2"));
			assertFalse(output.toString().contains("\n[REPORT for address /127.0.0.2"));
		} finally {
			coop.destroy();
			dc.close();
		}
	}
}
