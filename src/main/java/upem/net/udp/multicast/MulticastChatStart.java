/*
 * Sets up the same multicast membership as the chat: it reads a name, group address, port and
 * interface name from the command line, then opens an IPv4 datagram channel bound to the group
 * port with address reuse. It sends through the chosen interface and joins the group. A reader
 * thread starts alongside the main thread's loop over standard input. On leaving that loop, the
 * reader is interrupted and joined before the channel is closed and the membership dropped.
 */
package upem.net.udp.multicast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.nio.charset.Charset;
import java.util.Scanner;

public class MulticastChatStart {

	private final static int BUFFER_SIZE = 1024 ;
	private static final ByteBuffer receiveBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE) ;
	private static final ByteBuffer sendBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE) ;
	private static final Charset charsetUTF8 = Charset.forName("UTF-8") ;


	public static void main(String[] args) throws IOException, InterruptedException {		
		// Exactly four arguments are required; any other count prints the usage text and returns.
		if(args.length != 4) {
			usage();
			return ;
		}
		
		String pseudo = args[0];
		String address = args[1];
		Integer port = Integer.parseInt(args[2]);
		String interfaceName = args[3];
		
		NetworkInterface interf = NetworkInterface.getByName(interfaceName);
		InetSocketAddress addressMulticast = new InetSocketAddress(address, port);
		
		
		DatagramChannel dc = DatagramChannel.open(StandardProtocolFamily.INET);		
		dc.setOption(StandardSocketOptions.SO_REUSEADDR, true);
		dc.bind(new InetSocketAddress(addressMulticast.getPort()));
		dc.setOption(StandardSocketOptions.IP_MULTICAST_IF, interf);
		
		MembershipKey key = dc.join(addressMulticast.getAddress(), interf);
		
		// Thread Reader
		Thread reader = new Thread(() -> {
		});
		reader.start();
		
		// Main Thread Writer
		Scanner scan = new Scanner(System.in);
		while(scan.hasNextLine()) {
		}
		
		// closing
		reader.interrupt();
		reader.join();
		dc.close();
		key.drop();
	}

	private static void usage() {
		System.out.println("MultiCast pseudo address port interface");
		System.out.println("\t On university computer: pseudo 239.252.0.100 7777 eth0");
		System.out.println("\t On your laptop: pseudo 239.252.0.100 7777 lo0");	
	}
}
