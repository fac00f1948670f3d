/*
 * Starts the stub sum server on port 7301 as a separate process, checks one request and a batch
 * against it, and destroys the process in the finally block even when an assertion fails.
 */
package upem.net.udp.servers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

import upem.net.Programs;

public class BurstLongSumRequesterTest {

	@Test
	@SuppressWarnings("unchecked")
	public void requestAndRequestMultiAgainstTheStub() throws Exception {
		Process stub = Programs.start("stubs/ServerLongSumUDP.java", "7301");
		try {
			var requester = new BurstLongSumRequester(new InetSocketAddress("localhost", 7301));
			assertEquals(10L, requester.request(List.of(1L, 2L, 3L, 4L)));
			// Expected sums follow list order: 1+2=3, -10-20-30=-60, and 7 alone.
			assertArrayEquals(new Long[] { 3L, -60L, 7L },
					requester.requestMulti(new List[] { List.of(1L, 2L), List.of(-10L, -20L, -30L), List.of(7L) }));
		} finally {
			stub.destroy();
		}
	}
}
