/*
 * Starts the blocking TCP servers in this JVM and drives them with the client programs, run as
 * separate processes, or with raw SocketChannels, then compares what the clients print.
 * answerAfterTheEnd builds a one-shot server that waits for the request's end of stream before it
 * answers, for the ClientEOS checks.
 */
package upem.net.tcp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;

import upem.net.Programs;

public class BlockingServersTest {

	@Test
	public void longSumServerAnswersTheClient() throws Exception {
		new ServerLongSum(7501, false).launch();
		// Each input line ends with 0, and the expected replies are the line sums: 1 + 2 + 3 = 6,
		// then -4.
		String out = Programs.run("1 2 3 0\n-4 0\n", "upem.net.tcp.ClientLongSum", "localhost", "7501");
		assertEquals("Server replied : 6\nServer replied : -4\n", out);
	}

	@Test
	public void buggyLongSumServerMakesTheClientReportTheLostConnection() throws Exception {
		new ServerLongSum(7502, true).launch();
		// Every reply that arrives before the connection is lost must still be the correct sum, 5.
		String out = Programs.run("5 0\n".repeat(30), "upem.net.tcp.ClientLongSum", "localhost", "7502");
		assertTrue(out.contains("Connection lost with server"), out);
		assertTrue(out.lines().filter(l -> l.startsWith("Server replied")).allMatch(l -> l.equals("Server replied : 5")),
				out);
	}

	@Test
	public void concatenationServerJoinsTheLines() throws Exception {
		new ServerConcatenation(7503).launch();
		String longLine = "é".repeat(3000); // more bytes than the server's first buffer
		String out = Programs.run("a\nb\n\n" + longLine + "\nc\n\n", "upem.net.tcp.ClientConcatenation", "localhost",
				"7503");
		assertEquals("Server replied : a,b\nServer replied : " + longLine + ",c\n", out);

		// A negative length ends the connection: what follows is not read as a new request, and
		// closing with it unread resets the connection.
		SocketChannel sc = SocketChannel.open(new InetSocketAddress("localhost", 7503));
		sc.write(ByteBuffer.allocate(17).putInt(1).putInt(-5).putInt(1).putInt(1).put((byte) 'z').flip());
		// After shutdownOutput, readAll can end only when the server closes; a reset surfaces as
		// the IOException asserted below.
		sc.shutdownOutput();
		assertThrows(IOException.class, () -> Programs.readAll(sc));
	}

	/**
	 * A server that reads the request to its end, then answers with the reply and the request.
	 */
	private static InetSocketAddress answerAfterTheEnd(String reply) throws Exception {
		// Port 0 lets the system pick a free port, which getLocalAddress reads back for the
		// caller.
		ServerSocketChannel ssc = ServerSocketChannel.open().bind(new InetSocketAddress("localhost", 0));
		Programs.background(() -> {
			var sc = ssc.accept();
			// readAll returns only once the client shuts down its output, so the reply can't be
			// sent before the whole request has arrived.
			ByteBuffer request = Programs.readAll(sc);
			sc.write(UTF_8.encode(reply));
			sc.write(request);
			sc.close();
			ssc.close();
			return null;
		});
		return (InetSocketAddress) ssc.getLocalAddress();
	}

	@Test
	public void clientEOSReadsTheReplyToTheEndOfStream() throws Exception {
		// With a 100-byte limit the whole reply "pong:ping" fits; with a limit of 4, only "pong"
		// is kept. The third check uses a reply of 3004 bytes.
		assertEquals("pong:ping", ClientEOS.getFixed("ping", answerAfterTheEnd("pong:"), 100));
		assertEquals("pong", ClientEOS.getFixed("ping", answerAfterTheEnd("pong:"), 4));
		String longReply = "x".repeat(3000);
		assertEquals(longReply + "ping", ClientEOS.getUnbounded("ping", answerAfterTheEnd(longReply)));
	}
}
