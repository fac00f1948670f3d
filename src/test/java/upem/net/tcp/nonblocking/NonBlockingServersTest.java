/*
 * Runs the non-blocking servers in daemon threads of this JVM and talks to them through the client
 * program or raw SocketChannels. Most checks read until the server ends the stream, so a
 * connection the server keeps open would block readAll rather than fail an assertion.
 * ServerEchoPlus is also driven through a console piped into System.in, and its printed statistics
 * are captured.
 */
package upem.net.tcp.nonblocking;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;

import upem.net.Programs;

public class NonBlockingServersTest {

	private static SocketChannel connect(int port) throws Exception {
		return SocketChannel.open(new InetSocketAddress("localhost", port));
	}

	@Test
	public void longSumServesClientLongSum() throws Exception {
		var server = new ServerLongSum(7401);
		Programs.background(() -> {
			server.launch();
			return null;
		});
		String out = Programs.run("", "upem.net.tcp.nonblocking.ClientLongSum", "localhost", "7401", "4", "3");
		// The number of printed result pairs follows the last argument: 3 in the first run, 2 in
		// the second.
		assertEquals("Result = 6\nExpected = 6\n".repeat(3), out);
		out = Programs.run("", "upem.net.tcp.nonblocking.ClientLongSum", "localhost", "7401", "0", "2");
		assertEquals("Result = 0\nExpected = 0\n".repeat(2), out);

		// A request written byte by byte is answered; a request cut by the end of input closes
		// the connection.
		SocketChannel sc = connect(7401);
		// The 20-byte request is a count of 2 followed by two longs, 5 and -8. Its sum, -3, is the
		// only reply expected.
		ByteBuffer request = ByteBuffer.allocate(20).putInt(2).putLong(5).putLong(-8).flip();
		while (request.hasRemaining()) {
			// One byte per write, with a pause, so the server receives the request split across
			// many reads.
			sc.write(request.slice(request.position(), 1));
			request.position(request.position() + 1);
			Thread.sleep(2);
		}
		// This request announces two values but carries only one, and the end of stream follows
		// it. Only the first request's 8-byte sum may come back.
		sc.write(ByteBuffer.allocate(12).putInt(2).putLong(1).flip());
		sc.shutdownOutput();
		ByteBuffer reply = Programs.readAll(sc);
		assertEquals(8, reply.remaining());
		assertEquals(-3, reply.getLong());
	}

	@Test
	public void duplicatorsSendEachByteFollowedByItsSuccessorThenEndTheStream() throws Exception {
		// Two duplicator servers from different packages must give the same answer to the same
		// input.
		var garraria = new fr.garraria.nio.ServerDuplicator(7402);
		var etudiants = new upem.net.tcp.etudiants.ServerDuplicator(7403);
		Programs.background(() -> {
			garraria.launch();
			return null;
		});
		Programs.background(() -> {
			etudiants.launch();
			return null;
		});
		for (int port : new int[] { 7402, 7403 }) {
			SocketChannel sc = connect(port);
			sc.write(US_ASCII.encode("abcdxyzabcdefghij"));
			sc.shutdownOutput();
			assertEquals("abcxyabcdefghi", US_ASCII.decode(Programs.readAll(sc)).toString());
		}
	}

	@Test
	public void echoPlusEchoesTimesOutCountsAndShutsDown() throws Exception {
		PipedOutputStream console = new PipedOutputStream();
		// System.in is replaced by a pipe, so the test can write the server's console commands,
		// INFO and SHUTDOWN.
		System.setIn(new PipedInputStream(console));
		var out = Programs.captureOutput();
		var server = new ServerEchoPlus(7404, 500);
		Thread launch = Programs.background(() -> {
			server.launch();
			return null;
		});
		SocketChannel silent = connect(7404);
		SocketChannel sc = connect(7404);
		sc.write(US_ASCII.encode("longer than eight bytes"));
		sc.shutdownOutput();
		assertEquals("longer than eight bytes", US_ASCII.decode(Programs.readAll(sc)).toString());
		// The silent connection never writes; it must end with no bytes once the 500 given to the
		// server elapses, and it counts as timed out.
		assertEquals(0, Programs.readAll(silent).remaining());
		console.write("INFO\n".getBytes(US_ASCII));
		console.flush();
		// After both clients have ended, INFO must report none connected, one served normally (sc)
		// and one timed out (silent).
		Programs.await(out, "Connected : 0\nServed without errors : 1\nServed with erros : 0\nServed and timedout : 1");
		console.write("SHUTDOWN\n".getBytes(US_ASCII));
		console.flush();
		// SHUTDOWN must make launch return; the join waits at most 5 seconds for that.
		launch.join(5000);
		assertFalse(launch.isAlive());
	}
}
