/*
 * Receives datagrams on a multicast group and decodes each one with MessageMC. For a beacon it
 * queues the announced address; for a report it prints the message only when the address in the
 * message equals the local address. The constructor binds the group port and joins the group on
 * the given interface. run loops until an interrupt or an I/O error, then drops the membership and
 * closes the channel.
 */
package upem.net.tcp.coopclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MultiCastListener implements Runnable {

	static final String loc = "MulticastListener";

	private final int mcPort;
	private final InetAddress localAddress;
	private final InetAddress mcAddress;
	private final NetworkInterface interf;
	private final DatagramChannel dc;
	private final MembershipKey key;
	/**
	 * The queue is unbounded, and the same address is added again for every beacon received, so
	 * repeated announcements pile up as duplicates.
	 */
	private final BlockingQueue<InetAddress> queue = new LinkedBlockingQueue<InetAddress>();

	public MultiCastListener(InetAddress localAddress, InetAddress mcAddress, int mcPort, NetworkInterface interf)
			throws IOException {
		this.mcAddress = mcAddress;
		this.mcPort = mcPort;
		this.interf = interf;
		this.localAddress = localAddress;

		dc = DatagramChannel.open(StandardProtocolFamily.INET);
		// Must be set before bind so several listeners on one host can bind the same group port.
		dc.setOption(StandardSocketOptions.SO_REUSEADDR, true);
		dc.bind(new InetSocketAddress(mcPort));
		dc.setOption(StandardSocketOptions.IP_MULTICAST_IF, interf);
		// The membership key is kept so the finally block in run can leave the group.
		key = dc.join(mcAddress, interf);
	}

	@Override
	public void run() {
		try {
			// A datagram longer than 4096 bytes is cut to fit, and the rest of it is discarded by
			// receive.
			ByteBuffer bb = ByteBuffer.allocate(MessageMC.MAX_MESSAGE_SIZE);
			Utils.debug(loc, "Starting listener thread for multi-cast address " + mcAddress + ":" + mcPort);
			while (!Thread.interrupted()) {
				bb.clear();
				// Blocks until a datagram arrives and leaves the position at the byte count, which
				// fromPacket then flips.
				dc.receive(bb);
				Utils.debug(loc, "Received packet of size " + bb.position());
				MessageMC message = MessageMC.fromPacket(bb);
				if (message == null) {
					Utils.debug(loc, "Invalid packet : discarded");
					continue;
				}
				Utils.debug(loc, "Packet received : " + message.toString());
				switch (message.getType()) {
				case BEACON:
					queue.add(message.getAddress());
					break;
				case REPORT:
					// Reports addressed to other peers are decoded and logged, but they are not
					// printed.
					if (message.getAddress().equals(localAddress)) {
						System.out.println(message);
					}
					break;
				default:
				}
			}
		} catch (IOException e) {
			Utils.debug(loc, "IOException " + e.toString());
			return;
		} finally {
			key.drop();
			Utils.silentlyClose(dc);
		}
	}

	public static void main(String[] args) throws IOException {
		Thread t = new Thread(new MultiCastListener(InetAddress.getLocalHost(), InetAddress.getByName("239.252.0.100"),
				7777, NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress())));
		t.start();
	}

}
