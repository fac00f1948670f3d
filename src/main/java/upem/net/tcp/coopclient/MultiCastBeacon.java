/*
 * Repeatedly sends one beacon datagram that announces the local address to a multicast group,
 * sleeping between sends. It stops when the thread is interrupted or an I/O error occurs, and the
 * channel is closed on every exit path.
 */
package upem.net.tcp.coopclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class MultiCastBeacon implements Runnable {

	private final String loc = "Beacon";
	private final DatagramChannel dc;
	private final InetAddress localAddress;
	private final SocketAddress mcAddress;
	/**
	 * The pause between sends, in milliseconds, passed to Thread.sleep.
	 */
	private final long waitInterval;

	public MultiCastBeacon(SocketAddress mcAddress, InetAddress localAddress, long waitInterval) throws IOException {
		this.localAddress = localAddress;
		this.mcAddress = mcAddress;
		this.waitInterval = waitInterval;
		dc = DatagramChannel.open(StandardProtocolFamily.INET);
		// The outgoing multicast interface is the loopback one, whatever its name on the host (lo0 on
		// macOS, lo on Linux).
		dc.setOption(StandardSocketOptions.IP_MULTICAST_IF, NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
	}

	@Override
	public void run() {
		Utils.debug(loc,
				"Starting announcing address " + localAddress + " to " + mcAddress + " every " + waitInterval + "ms");
		try {
			// The packet is built once and resent on each pass.
			ByteBuffer packet = new MessageMC(MessageMC.MessageType.BEACON, localAddress, null).toPacket();
			while (!Thread.interrupted()) {
				Utils.debug(loc, "Announcing address " + localAddress + " to " + mcAddress);
				// toPacket leaves the position at the end, so without this clear even the first
				// send would carry zero bytes. The limit equals the capacity, which is the exact
				// packet length, so clear exposes the whole beacon.
				packet.clear();
				System.out.println(packet.limit());
				dc.send(packet, mcAddress);
				// An interrupt during the sleep throws InterruptedException, which ends the loop.
				Thread.sleep(waitInterval);
			}

		} catch (IOException e) {
			Utils.debug(loc, "Beacon IO/Error" + e.toString());
			return;
		} catch (InterruptedException e) {
			Utils.debug(loc, "Beacon was interrupted");
			return;
		} finally {
			Utils.silentlyClose(dc);
		}
	}

	public static void main(String[] args) throws IOException {
		// Standalone run against a fixed group and port, announcing this host's address.
		Thread t = new Thread(new MultiCastBeacon(new InetSocketAddress("239.252.0.100", 7777), InetAddress.getLocalHost(), 500));
		t.start();
	}
}
