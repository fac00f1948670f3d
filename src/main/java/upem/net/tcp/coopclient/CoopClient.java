/*
 * Starts a peer that announces a local address on a multicast group and listens on that same
 * group. The constructor builds a beacon that sends every 500 ms and a listener bound to the group
 * port, and serve runs each of them on its own thread.
 */
package upem.net.tcp.coopclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Map;

public class CoopClient {
	
	private final Selector selector = Selector.open();
	private final Map<InetAddress,Integer> addressMap = new HashMap<>();
	private final Object mapLock = new Object();
	
	private final MultiCastBeacon beacon;
	private final MultiCastListener listener;
	
	public CoopClient(InetAddress localAddress, InetAddress mcAddress, int mcPort) throws IOException {
		beacon = new MultiCastBeacon(new InetSocketAddress(mcAddress, mcPort), localAddress, 500);
		// The listener joins the group on the interface that owns the loopback address, which is
		// the same interface the beacon sends on.
		listener = new MultiCastListener(localAddress, mcAddress, mcPort,
				NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
	}
	
	public void serve() {
		new Thread(beacon).start();
		new Thread(listener).start();
	}
	
	public static void usage() {
		System.out.println("Usage : CoopClient localAddress multicastAddress port");
	}
	
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			usage();
			return;
		}
		// Arguments are the local address, group address and port, in that order; a port that is
		// not a number throws NumberFormatException.
		new CoopClient(InetAddress.getByName(args[0]), InetAddress.getByName(args[1]), Integer.parseInt(args[2])).serve();
	}
}
