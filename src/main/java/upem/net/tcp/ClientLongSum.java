package upem.net.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

/**
 * Longs read from stdin accumulate, and a 0 sends them as one request and prints the sum returned.
 */
public class ClientLongSum {

	/**
	 * Throws IllegalStateException if the server closes before bb is full. main catches it
	 * together with IOException.
	 */
	private static void readFully(ByteBuffer bb, SocketChannel ss) throws IOException {
		while (bb.hasRemaining()) {
			if (ss.read(bb) == -1) {
				throw new IllegalStateException();
			}
		}
	}


	/**
	 * Reads a Long from the socket channel.
	 * Long are encoded in big-endian
	 * 
	 * @param sc
	 * @return the value of the Long read
	 * @throws IOException
	 */
	private static long readLong(SocketChannel sc) throws IOException{ 
		ByteBuffer buff = ByteBuffer.allocate(Long.BYTES);
		readFully(buff, sc); 
		buff.flip();
		return buff.getLong();
	}

	/**
	 * Writes an Integer as four bytes.
	 * 
	 * @param i the Integer to write
	 * @param sc the sending socket
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private static void writeInt(int i, SocketChannel sc) throws IOException, InterruptedException{
		ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
		buff.putInt(i);
		buff.flip();
		sc.write(buff);
	}

	/**
	 * Writes a (signed) Long, 8-bytes long, encoded in big-endian.
	 *
	 * @param l the Long to write
	 * @param sc the sending socket
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private static void writeLong(long l, SocketChannel sc) throws IOException, InterruptedException{
		ByteBuffer buff = ByteBuffer.allocate(Long.BYTES);
		buff.putLong(l);
		buff.flip();
		sc.write(buff);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		SocketChannel sc = SocketChannel.open();

		sc.connect(new InetSocketAddress(args[0], Integer.valueOf(args[1])));

		Scanner scan = new Scanner(System.in);

		List<Long> list = new LinkedList<>();

		// Ends at the first token that is not a long, or at end of input.
		while(scan.hasNextLong()){
			Long l = scan.nextLong();
			// 0 is only a terminator, never sent as an operand. The request is a 4-byte count,
			// then 8 bytes per long: three values give 4 + 24 = 28 bytes.
			if(l == 0){
				//envoi de la requete
				try{
					writeInt(list.size(), sc);
					for(Long ll : list)
						writeLong(ll, sc);
				}catch(IOException e){
					System.out.println("Connection lost with server while writing");
					return;
				}
				//clear de la liste de long
				list = new LinkedList<>();
				//get answer
				try{
					// The reply is a single big-endian 8-byte long.
					long sum = readLong(sc);

					System.out.println("Server replied : " + sum);
				}catch(IOException | IllegalStateException e){
					System.out.println("Connection lost with server while reading the answer");
					return;
				}
			}else{
				list.add(l);
			}
		}
	}


}
