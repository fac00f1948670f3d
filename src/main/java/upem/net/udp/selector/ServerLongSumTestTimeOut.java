/*
 * Receives datagrams of a long-sum protocol on one port and, for each client address, times the
 * gaps between that client's packets for position 1. serve reads each datagram into the single
 * receive buffer, takes the leading op code and passes requests (op code 1) to processRequest.
 * processRequest checks for four longs (session, pos, total, value) and for 0 <= pos < total. It
 * then looks up or creates the client's ClientData in a map keyed by source address. Op code 4 and
 * unknown codes are only logged. The map and the receive buffer are used only from the thread
 * running serve.
 */
package upem.net.udp.selector;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Map;

public class ServerLongSumTestTimeOut {
	private final static byte OPCODE_ACK = 2;
	private final static byte OPCODE_SUM = 3;
	public final static int BUFFER_SIZE = 1024;

	static class ClientData {
		/**
		 * Boxed so that null marks a client whose first position-1 packet has not yet arrived; no
		 * gap is counted for that first packet.
		 */
		private Long lastReceive ;
		private Thread sender ;
		private long sum = 0;
		private int nb = 0;
		public ClientData() {
			lastReceive = null;
			sender = null;

		}

		public void startSend() {
			if(sender != null) {
				sender = new Thread(() -> {
					ByteBuffer buff = ByteBuffer.allocateDirect(Long.BYTES + Long.BYTES);
					buff
					.put(OPCODE_ACK)
					.putLong(0L)
					.putLong(0L);
					while(!Thread.interrupted()) {
						buff.flip();
					}
				});
			}
		}

		/**
		 * Example: arrivals at 1000, 1150 and 1400 ms give gaps of 150 and 250. sum goes to 150
		 * then 400, nb goes to 1 then 2, and the averages printed are 150 then 200.
		 */
		public void receiveOne() {
			long currentTime = System.currentTimeMillis();
			if(lastReceive != null) {
				System.out.println("Time between last send : " + (currentTime - lastReceive));
				sum += currentTime - lastReceive;
				nb++;
				System.out.println("Average between last send : " + (int)sum /nb);
			}
			lastReceive = currentTime;
		}

	}

	private final DatagramChannel dc;
	private final ByteBuffer receiveBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
	private final ByteBuffer sendBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
	private final Map<InetSocketAddress, ClientData> map = new HashMap<>(); 

	public ServerLongSumTestTimeOut(int port) throws IOException {
		dc = DatagramChannel.open();
		dc.bind(new InetSocketAddress(port));
		System.out.println("ServerLongSumTestTimeOut started on port " + port);
		System.out.println("Attention : this not a real server !");
	}


	/**
	 * Expects the position to be just past the op code, so a valid request datagram is 33 bytes:
	 * the op code plus four 8-byte longs.
	 */
	private void processRequest(InetSocketAddress client) throws IOException {
		// op code already consumed: session, pos, total, value remain
		if(receiveBuffer.remaining() != 4 * Long.BYTES) {
			System.err.println("		Invalid packet size");
			System.err.println("		Dropping packet");
			return;
		}


		long session = receiveBuffer.getLong();
		long pos = receiveBuffer.getLong();
		long total = receiveBuffer.getLong();
		long value = receiveBuffer.getLong();

		// With total 3, only positions 0, 1 and 2 pass; a total of 0 or less rejects every packet.
		if(!(total > 0 && pos >= 0 && pos < total)) {
			System.err.println("		Invalid packet");
			System.err.println("			 session : " + session);
			System.err.println("			 pos : " + pos);
			System.err.println("			 total : " + total);
			System.err.println("			 value : " + value);
			System.err.println("		Dropping packet");
			return;
		}

		ClientData clientData = map.get(client);
		if(clientData == null) {
			clientData = new ClientData();
			map.put(client, clientData);
		}
		if(pos == 0)
			clientData.startSend();
		// Each further copy of the position-1 packet from the same address adds one interval to
		// the running average.
		if(pos == 1)
			clientData.receiveOne();
		


	}

	private void sendSUM(InetSocketAddress client, long session, long sum) throws IOException {
		System.out.println("Sending SUM");
		sendBuffer.clear();
		sendBuffer
		.put(OPCODE_SUM)
		.putLong(session)
		.putLong(sum);
		sendBuffer.flip();
		dc.send(sendBuffer, client);

	}

	private void sendACK(InetSocketAddress client, long session, long pos) throws IOException {
		System.out.println("Sending ACK");
		sendBuffer.clear();
		sendBuffer
		.put(OPCODE_ACK)
		.putLong(session)
		.putLong(pos);
		sendBuffer.flip();

		dc.send(sendBuffer, client);

	}
	private void sendACKCLEAN(InetSocketAddress client, long session) throws IOException {
		sendBuffer.clear();
		sendBuffer
			.put((byte) 5)
			.putLong(session);
		sendBuffer.flip();

		dc.send(sendBuffer, client);

	}

	public void serve() throws IOException {
		while(!Thread.interrupted()) {
			receiveBuffer.clear();
			InetSocketAddress client = (InetSocketAddress) dc.receive(receiveBuffer);
			receiveBuffer.flip();
			// An empty datagram has no op code, and get would throw BufferUnderflowException.
			if(receiveBuffer.remaining() == 0) {
				System.err.println("		Invalid packet size");
				System.err.println("		Dropping packet");
				continue;
			}
			byte opCode = receiveBuffer.get();
			switch(opCode) {
			case 1 : // request
				processRequest(client);
				break;
			case 4 : // clean
				System.err.println("		CLEAN op code : " + opCode);
				System.err.println("		Ignoring packet : I am a fake server");
				break;
			default :
				System.err.println("		Invalid op code : " + opCode);
				System.err.println("		Dropping packet");
			}

		}
	}


	public static void usage() {
		System.out.println("Usage : ServerLongSumTestTimeOut port");

	}

	public static void main(String[] args) throws IOException {
		if(args.length != 1) {
			usage();
			return;
		}

		int port = Integer.valueOf(args[0]);

		// The non-short-circuit & evaluates both bounds; ports below 1024 or above 65535 are
		// refused.
		if(!(1024 <= port & port <= 65535)) {
			System.out.println("The port number must be between 1024 and 65535");
			return;
		}

		ServerLongSumTestTimeOut server;
		// Only BindException is handled here; any other IOException from opening the channel
		// leaves main.
		try {
			server = new ServerLongSumTestTimeOut(port);
		} catch(BindException e) {
			System.out.println("Server could not bind on " + port + "\nAnother server is probably running on this port.");
			return;
		}


		server.serve();
	}
}
