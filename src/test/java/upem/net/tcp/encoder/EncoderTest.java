/*
 * Tests the encoder servers. CountServer is driven through a raw socket and ReencodeServer through
 * the ReencodeClient program. The two bizarre servers are run by bizarre, which starts each server
 * in its own JVM and reruns the client until it succeeds. The output of each server is then
 * compared with what is expected.
 */
package upem.net.tcp.encoder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import upem.net.Programs;

public class EncoderTest {

	@Test
	public void countServerCountsTheCharactersOfEachLine() throws Exception {
		new CountServer(7601, 2).launch();
		SocketChannel sc = SocketChannel.open(new InetSocketAddress("localhost", 7601));
		// byte by byte, so that multibyte characters are cut across reads
		for (byte b : "héllo\n€uro 2\nnot counted".getBytes(UTF_8)) {
			sc.write(ByteBuffer.wrap(new byte[] { b }));
			Thread.sleep(2);
		}
		sc.shutdownOutput();
		ByteBuffer counts = Programs.readAll(sc);
		// Only the two complete lines are counted, one int each: "héllo" has 5 characters and
		// "€uro 2" has 6. The unfinished last line adds nothing, so 8 bytes come back.
		assertEquals(8, counts.remaining());
		assertEquals(5, counts.getInt());
		assertEquals(6, counts.getInt());
	}

	@Test
	public void reencodeServerSendsTheFileBackInTheAskedCharset(@TempDir Path dir) throws Exception {
		new ReencodeServer(7602, 2).launch();
		Path file = dir.resolve("text.txt");
		Files.writeString(file, "café € ok\nœuvre ñ\n", UTF_8);
		String out = Programs.run("", "upem.net.tcp.encoder.ReencodeClient", file.toString(), "ISO-8859-1", "localhost",
				"7602");
		// ISO-8859-1 has neither € nor œ, so both are left out of the text and reported as 2
		// characters.
		assertEquals("café  ok\nuvre ñ\n2 characters could not be converted.", out);
		out = Programs.run("", "upem.net.tcp.encoder.ReencodeClient", file.toString(), "NO-SUCH-CHARSET", "localhost",
				"7602");
		assertEquals("Invalid charset on server!\n", out);
	}

	/**
	 * Both servers bind port 7777 and keep it until they exit: each runs in its own JVM.
	 */
	private static String bizarre(String server) throws Exception {
		Process p = Programs.start("upem.net.tcp.encoder." + server);
		// The client is rerun every 100 ms until it exits with status 0, which covers the time the
		// server process needs to start. readAllBytes then returns only at the end of the server's
		// output.
		while (Programs.start("upem.net.tcp.encoder.ClientBizarre").waitFor() != 0) {
			Thread.sleep(100);
		}
		return new String(p.getInputStream().readAllBytes(), UTF_8);
	}

	@Test
	public void bizarreServersAndTheCutEuroSign() throws Exception {
		String out = bizarre("ServerBizarre");
		// The text on both sides of the euro sign must appear, but not the sign itself; the fixed
		// server must print it whole.
		assertTrue(out.startsWith("abc*") && out.contains("def"), out);
		assertFalse(out.contains("€"), out);
		assertEquals("abc€def*", bizarre("ServerBizarreFixed"));
	}
}
