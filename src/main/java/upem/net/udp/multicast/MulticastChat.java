/*
 * Runs a chat over UDP multicast: it joins the group and interface given on the command line, then
 * a background thread prints each datagram it receives while the main thread sends each line typed
 * on standard input to the group. A datagram holds a 4-byte big-endian count of the sender name's
 * UTF-8 bytes, then those bytes, then the UTF-8 message up to the datagram's end. The reader
 * thread uses only receiveBuffer and the main thread uses only sendBuffer.
 */
package upem.net.udp.multicast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.nio.charset.Charset;
import java.util.Scanner;

public class MulticastChat {

	private final static int BUFFER_SIZE = 1024 ;
	/**
	 * A datagram longer than 1024 bytes is cut to fit, because receive discards whatever does not
	 * fit in the buffer.
	 */
	private static final ByteBuffer receiveBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE) ;
	private static final ByteBuffer sendBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE) ;
	private static final Charset charsetUTF8 = Charset.forName("UTF-8") ;


	public static void main(String[] args) throws IOException, InterruptedException {		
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
		// Address reuse must be set before bind so that several chat instances on one host can
		// bind the same group port.
		dc.setOption(StandardSocketOptions.SO_REUSEADDR, true);
		dc.bind(new InetSocketAddress(addressMulticast.getPort()));
		dc.setOption(StandardSocketOptions.IP_MULTICAST_IF, interf);
		
		MembershipKey key = dc.join(addressMulticast.getAddress(), interf);
		
		// Thread Reader
		Thread reader = new Thread(() -> {
			try {
				while(!Thread.interrupted()) {
					receiveBuffer.clear();
					// Blocks until a datagram arrives. Interrupting this thread while it waits
					// closes the channel and throws ClosedByInterruptException, which ends the
					// loop through the catch below.
					dc.receive(receiveBuffer);
					printMessage();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		reader.start();
		
		// Main Thread Writer
		Scanner scan = new Scanner(System.in);
		Charset.defaultCharset();
		String line;
		while(scan.hasNextLine()) {
			line = scan.nextLine();
			try {
				prepareMessage(pseudo, line);
			} catch (BufferOverflowException e) {
				// Le message ne tient pas dans un datagramme : il n'est pas envoye.
				System.out.println("Message too long, not sent");
				continue;
			}
			sendBuffer.flip();
			dc.send(sendBuffer, addressMulticast);
			
		}
		
		
		// closing
		reader.interrupt();
		reader.join();
		dc.close();
		key.drop();
	}

	private static void usage() {
		System.out.println("MultiCast pseudo address port interface");
		System.out.println("\t On university computer: pseudo  eth0");
		System.out.println("\t On your laptop: pseudo lo0");	
	}

	/**
	 * Example: name "bob" and message "hi" give 00 00 00 03 'b' 'o' 'b' 'h' 'i', which is 9 bytes.
	 * The prefix counts encoded bytes, not characters. If the name and message together take more
	 * than 1020 bytes, the buffer overflows.
	 */
	private static void prepareMessage(String name, String message) {
		ByteBuffer nameBuffer = charsetUTF8.encode(name);
		ByteBuffer msgBuffer = charsetUTF8.encode(message);
		sendBuffer.clear();
		sendBuffer
		.putInt(nameBuffer.remaining())
		.put(nameBuffer)
		.put(msgBuffer);
	}

	private static void printMessage() {
		receiveBuffer.flip();
		System.out.println("Message with " + receiveBuffer.remaining());
		if(receiveBuffer.remaining() < Integer.BYTES) {
			System.out.println("	Invalid message");
			return;
		}
		
		int nameSize = receiveBuffer.getInt();
		if(nameSize < 0 || receiveBuffer.remaining() < nameSize) {
			System.out.println("	Invalid message");
			return;
		}
		
		int oldLimit = receiveBuffer.limit();
		// Narrowing the limit makes decode stop at the end of the name and leave the position
		// there, so once the old limit is restored, the remaining bytes are the message.
		receiveBuffer.limit(receiveBuffer.position() + nameSize );
		String name = charsetUTF8.decode(receiveBuffer).toString();
		
		// Restore old limit
		receiveBuffer.limit(oldLimit);
		String msg = charsetUTF8.decode(receiveBuffer).toString();
		
		// Display
		System.out.println(name + ": " + msg);

	}
}
