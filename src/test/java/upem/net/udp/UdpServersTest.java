/*
 * Tests the UDP servers. The two upper-case servers and the long-sum timeout server run in daemon
 * threads here, while two MulticastChat instances run as processes on the loopback interface.
 * Requests are built by hand in each protocol's byte layout, and bad packets are sent before or
 * between good ones to check that the server drops or reports them and keeps serving. The timeout
 * server and the chats are checked through what they print, either captured in this JVM or read
 * from the process output.
 */
package upem.net.udp;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import upem.net.Programs;
import upem.net.udp.selector.ServerLongSumTestTimeOut;
import upem.net.udp.upperCase.ServerBetterUpperCaseUDP;
import upem.net.udp.upperCase.ServerIdBetterUpperCaseUDP;

public class UdpServersTest {

	/** Name length, charset name, then the text in that charset. */
	private static ByteBuffer upperCaseRequest(String charset, String text) {
		ByteBuffer name = US_ASCII.encode(charset);
		// For an unsupported name the text is still encoded, in UTF-8, so the packet is well
		// formed and only its charset is wrong.
		ByteBuffer content = Charset.isSupported(charset) ? Charset.forName(charset).encode(text) : UTF_8.encode(text);
		// Layout: a 4-byte name length, the ASCII name, then the text; for "UTF-16" that is 4 + 6
		// bytes followed by the encoded text.
		return ByteBuffer.allocate(4 + name.remaining() + content.remaining()).putInt(name.remaining()).put(name)
				.put(content).flip();
	}

	private static String decodeUpperCaseReply(ByteBuffer reply) {
		// Arguments are evaluated left to right, so reply.position() + 4 uses the position before
		// getInt advances it. The slice therefore starts just after the length.
		ByteBuffer name = reply.slice(reply.position() + 4, reply.getInt());
		// Skips the name, leaving the upper-cased text, which is decoded with the charset the
		// reply itself names.
		reply.position(reply.position() + name.remaining());
		return Charset.forName(US_ASCII.decode(name).toString()).decode(reply).toString();
	}

	private static ByteBuffer receive(DatagramChannel dc) throws Exception {
		ByteBuffer bb = ByteBuffer.allocate(2048);
		dc.receive(bb);
		return bb.flip();
	}

	@Test
	public void upperCaseServersAnswerInTheCharsetTheyName() throws Exception {
		var server = new ServerBetterUpperCaseUDP(7701);
		var idServer = new ServerIdBetterUpperCaseUDP(7702);
		Programs.background(() -> {
			server.serve();
			return null;
		});
		Programs.background(() -> {
			idServer.serve();
			return null;
		});
		DatagramChannel dc = DatagramChannel.open();
		var serverAddress = new InetSocketAddress("localhost", 7701);
		var idServerAddress = new InetSocketAddress("localhost", 7702);
		// The packets that get no reply come first: the first reply must be the valid one's.
		dc.send(ByteBuffer.allocate(2), serverAddress);
		dc.send(upperCaseRequest("NO-SUCH-CHARSET", "dropped"), serverAddress);
		dc.send(upperCaseRequest("UTF-16", "héllo wörld"), serverAddress);
		// Only the UTF-16 request can be answered, so the first reply must belong to it.
		assertEquals("HÉLLO WÖRLD", decodeUpperCaseReply(receive(dc)));

		// For the id server each request starts with an 8-byte id. The 6-byte packet can't hold an
		// id, id 42 names an unknown charset, and only id 43 should be answered, with its id
		// echoed first.
		dc.send(ByteBuffer.allocate(6), idServerAddress);
		ByteBuffer unknown = upperCaseRequest("NO-SUCH-CHARSET", "dropped");
		dc.send(ByteBuffer.allocate(8 + unknown.remaining()).putLong(42).put(unknown).flip(), idServerAddress);
		ByteBuffer valid = upperCaseRequest("ISO-8859-1", "garçon");
		dc.send(ByteBuffer.allocate(8 + valid.remaining()).putLong(43).put(valid).flip(), idServerAddress);
		ByteBuffer reply = receive(dc);
		assertEquals(43, reply.getLong());
		assertEquals("GARÇON", decodeUpperCaseReply(reply));
	}

	private static ByteBuffer longSumRequest(long session, long pos, long total, long value) {
		// 33 bytes: opcode 1, then session, pos, total and value, the same layout
		// LongSumRequester.createPacketOP writes, here flipped ready to send.
		return ByteBuffer.allocate(33).put((byte) 1).putLong(session).putLong(pos).putLong(total).putLong(value).flip();
	}

	@Test
	public void testTimeOutServerPrintsTheTimeBetweenRequestsAndDropsBadOnes() throws Exception {
		var out = Programs.captureOutput();
		var server = new ServerLongSumTestTimeOut(7703);
		Programs.background(() -> {
			server.serve();
			return null;
		});
		DatagramChannel dc = DatagramChannel.open();
		var serverAddress = new InetSocketAddress("localhost", 7703);
		dc.send(longSumRequest(1, 1, 2, 5), serverAddress);
		// The printed time between the two sends must reflect this 200 ms pause; the 190 bound
		// leaves room for timer slack.
		Thread.sleep(200);
		dc.send(longSumRequest(1, 1, 2, 5), serverAddress);
		Programs.await(out, "Average between last send");
		Matcher time = Pattern.compile("Time between last send : (\\d+)").matcher(out.toString(UTF_8));
		assertTrue(time.find() && Long.parseLong(time.group(1)) >= 190, out.toString(UTF_8));

		// A 10-byte datagram that starts with opcode 1 is shorter than the 33-byte request.
		dc.send(ByteBuffer.allocate(10).put((byte) 1).flip(), serverAddress);
		Programs.await(out, "Invalid packet size");
		// put(0, ...) overwrites the opcode in place without moving the position, so all 33 bytes
		// are still sent, now with opcode 9.
		dc.send(longSumRequest(1, 0, 2, 5).put(0, (byte) 9), serverAddress);
		Programs.await(out, "Invalid op code : 9");
		// Here pos equals total, and the server must still print the pos it received.
		dc.send(longSumRequest(1, 2, 2, 5), serverAddress);
		Programs.await(out, "pos : 2");
	}

	@Test
	public void multicastChatInstancesPrintEachOthersMessages() throws Exception {
		Process alice = Programs.start("upem.net.udp.multicast.MulticastChat", "alice", "239.252.0.100", "7779", "lo");
		Process bob = Programs.start("upem.net.udp.multicast.MulticastChat", "bob", "239.252.0.100", "7779", "lo");
		StringBuffer aliceOut = Programs.output(alice);
		StringBuffer bobOut = Programs.output(bob);
		try {
			// Sending through the loopback interface reaches both chat instances, which were
			// started on lo.
			DatagramChannel dc = DatagramChannel.open(StandardProtocolFamily.INET);
			dc.setOption(StandardSocketOptions.IP_MULTICAST_IF,
					NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
			var group = new InetSocketAddress("239.252.0.100", 7779);
			// Sent until both have joined the group
			while (!(aliceOut.toString().contains("Invalid message") && bobOut.toString().contains("Invalid message"))) {
				// A 3-byte datagram is not a valid message, so each instance prints "Invalid
				// message" once it has joined; that output shows both are listening.
				dc.send(ByteBuffer.allocate(3), group);
				Thread.sleep(100);
			}
			alice.getOutputStream().write("bonjour bob\n".getBytes(UTF_8));
			alice.getOutputStream().flush();
			bob.getOutputStream().write("salut alice\n".getBytes(UTF_8));
			bob.getOutputStream().flush();
			Programs.await(bobOut, "alice: bonjour bob");
			Programs.await(aliceOut, "bob: salut alice");
			// Each instance also prints its own messages, since they come back to it through the
			// group.
			Programs.await(aliceOut, "alice: bonjour bob");

			// A name length past the end of the datagram
			dc.send(ByteBuffer.allocate(6).putInt(0, 50), group);
			// putInt at index 0 writes 50 without moving the position, so all 6 bytes are sent.
			// The chat prints the size, 6, before rejecting the datagram.
			Programs.await(aliceOut, "Message with 6\n\tInvalid message");
		} finally {
			alice.destroy();
			bob.destroy();
		}
	}
}
