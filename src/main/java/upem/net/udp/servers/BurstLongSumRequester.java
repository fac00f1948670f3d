/*
 * Sends lists of longs to a sum server in repeated UDP bursts and waits for the sum, using two
 * threads per call. A sender thread sends every operand whose position is not yet acknowledged,
 * sleeps TIMEOUT ms and starts again. Meanwhile the calling thread reads replies. An ACK marks its
 * position in a shared BitSet, with both threads locking the same object. A SUM for the session
 * sets the flag that ends both loops. requestMulti runs this for several lists, giving list j
 * session id session + j. Each packet is built once, cached and flipped before every resend.
 */
package upem.net.udp.servers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BurstLongSumRequester extends LongSumRequester{

	private static final int BUFFER_SIZE = 1024;
	private static final int TIMEOUT = 150;

	public BurstLongSumRequester(InetSocketAddress serverAddress) {
		super(serverAddress);
	}
	
	
	@Override
	public long request(List<Long> list) throws IOException, InterruptedException {
		BitSet acknowledged = new BitSet(list.size());
		int total = list.size();
		long session = getAndIcrementSessionID();
		ByteBuffer[] packetList  = new ByteBuffer[total];
		AtomicBoolean sumReceived = new AtomicBoolean(false);
		Thread reader = Thread.currentThread();

		// Sender Thread
		Thread sender = new Thread(() -> {
			try {
				while(!Thread.interrupted() && !sumReceived.get()) {
					BitSet snapshot;
					synchronized (acknowledged) {
						// Cloning under the lock lets the burst run without holding it; an ACK
						// that arrives during a burst takes effect on the next round.
						snapshot = (BitSet) acknowledged.clone();
					}
					int i = 0;
					boolean noPacketSend = true;
					for(long value : list) {
						if(!snapshot.get(i)) {
							noPacketSend = false;
							ByteBuffer buff = packetList[i];
							if(buff == null) {
								buff = createPacketOP(session, i, total, value);
								packetList[i] = buff;
							}
							// flip moves the position back to 0 and sets the limit to the current
							// position, so a cached packet can be resent as long as the previous
							// send moved its position to the limit.
							buff.flip();
							send(buff);
						}
						i++;
					}

					// All packets acknowledged: resend the first one until the sum arrives
					if(noPacketSend) {
						ByteBuffer buff = packetList[0];
						buff.flip();
						send(buff);
					}
					// Pauses between bursts. sumReceived is checked only after waking, so the
					// sender can outlive the sum by up to TIMEOUT ms.
					Thread.sleep(TIMEOUT);
				}
			} catch(IOException e) {
				System.out.println("Sender thread is finished because of an I/O Exception.");
				// Wakes the reader, which would otherwise wait for replies that no longer come.
				reader.interrupt();
			} catch (InterruptedException e) {
				System.out.println("Sender thread is finished.");
			}		
		});
		sender.start();


		// Reader
		long sum = 0L;
		ByteBuffer receiveBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		while(!sumReceived.get()) {
			receiveBuffer.clear();
			try {
				receive(receiveBuffer);
			} catch (IOException e) {
				sender.interrupt();
				throw e;
			}
			receiveBuffer.flip();

			// Both reply kinds are 17 bytes: the op code, the session and one long, which is
			// either the sum or the position.
			if(receiveBuffer.remaining() != Long.BYTES * 2 + Byte.BYTES) {
				System.err.println("Bad packet size... " + receiveBuffer.remaining());
				continue;
			}

			byte opCode = receiveBuffer.get();
			long sess = receiveBuffer.getLong();

			// ignore packet with sess not equal to session
			if(sess != session)
				continue;

			switch(opCode) {
			case 3 : // SUM
				sum = receiveBuffer.getLong();
				sumReceived.set(true);
				break;

			// After marking the position, this case falls through into default, which only breaks.
			case 2 : // ACK
				long pos = receiveBuffer.getLong();
				// The bounds check keeps negative or too-large positions from reaching BitSet.set,
				// and makes the int cast exact.
				if(pos >= 0 && pos < total)
					synchronized(acknowledged) {
						acknowledged.set((int) pos, true);
					}
				else {
					System.err.println("Bad operand position... " + pos);
					continue;
				}

			default:			
				break;
			}


		}

		// Waits for the sender to see the flag, at most one sleep of TIMEOUT ms later, so no
		// packet of this session is sent after the method returns.
		sender.join();

		return sum;
	}


	/**
	 * Example: three lists with a base session of 10 use ids 10, 11 and 12, and a reply with
	 * session 11 is routed to index k = 1. res[j] ends up holding the sum of tab[j].
	 */
	public Long[] requestMulti(List<Long>[] tab) throws IOException, InterruptedException {
		
		BitSet[] acknowledged = new BitSet[tab.length];
		int[] total = new int[tab.length];
		long session = getAndIcrementSessionID(tab.length);
		ByteBuffer[][] packetList  = new ByteBuffer[tab.length][]; 

		for(int i = 0; i < tab.length; i++) {
			total[i] = tab[i].size();
			acknowledged[i] = new BitSet(total[i]);
			packetList[i]  = new ByteBuffer[total[i]]; 

		}

		AtomicBoolean sumReceived = new AtomicBoolean(false);
		Thread reader = Thread.currentThread();

		// Sender Thread
		Thread sender = new Thread(() -> {
			try { 
				BitSet[] snapshot = new BitSet[tab.length];	 
				while(!Thread.interrupted() && !sumReceived.get()) {

					// A single lock on the array guards all the BitSets, matching the reader's
					// synchronized(acknowledged) below.
					synchronized (acknowledged) {
						for(int j = 0; j < acknowledged.length; j++) {
							snapshot[j] = (BitSet)acknowledged[j].clone();
						}
					}
					for(int j = 0; j < tab.length ; j++) {
						boolean noPacketSend  = true;
						for(int i = 0; i < tab[j].size(); i++) {								
							if(!snapshot[j].get(i)) {
								noPacketSend  = false;
								ByteBuffer buff = packetList[j][i];
								if(buff == null) {
									buff = createPacketOP(session + j, i, total[j], tab[j].get(i));
									packetList[j][i] = buff;
								}
								buff.flip();
								this.send(buff);
							}
						}
						// All packets acknowledged: resend the first one until the sum arrives
						if(noPacketSend) {
							ByteBuffer buff = packetList[j][0];
							buff.flip();
							send(buff);
						}
						
					}

					Thread.sleep(TIMEOUT);
				}
			} catch(IOException e) {
				System.out.println("Sender thread is finished because of an I/O Exception.");
				// Wakes the reader, which would otherwise wait for replies that no longer come.
				reader.interrupt();
			} catch (InterruptedException e) {
				System.out.println("Sender thread is finished.");
			}		
		});
		sender.start();

		// Reader
		long sum = 0L;
		Long[] res = new Long[tab.length];
		int nbSum = 0;
		ByteBuffer receiveBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		while(!sumReceived.get()) {
			receiveBuffer.clear();
			try {
				receive(receiveBuffer);
			} catch (IOException e) {
				sender.interrupt();
				throw e;
			}
			receiveBuffer.flip();

			if(receiveBuffer.remaining() != Long.BYTES * 2 + Byte.BYTES) {
				System.err.println("Bad packet size... " + receiveBuffer.remaining());
				continue;
			}

			byte opCode = receiveBuffer.get();
			long sess = receiveBuffer.getLong();

			// invalide session request
			if(sess < session || sess >= session + tab.length)
				continue;
			
			// Reached only for sessions from session to session + tab.length - 1, so k is the
			// index of the list the reply belongs to.
			int k = (int)(sess - session);

			switch(opCode) {
			case 3 : // SUM
				// A repeated SUM for a list that already has its result is ignored, so nbSum
				// counts distinct lists and reaches tab.length only when every list has its sum.
				if(res[k] == null) {
					sum = receiveBuffer.getLong();
					res[k] = sum;
					nbSum++;
					if(nbSum == tab.length) {
						sumReceived.set(true);
					}
				}
				
				break;

			case 2 : // ACK
				long pos = receiveBuffer.getLong();
				if(pos >= 0 && pos < total[k])
					synchronized(acknowledged) {
						acknowledged[k].set((int) pos, true);
					}
				else {
					System.err.println("Bad operand position... " + pos);
					continue;
				}

			default:			
				break;
			}


		}

		sender.join();

		return res;
	}

	
}
