/*
 * Reads lines from standard input and, on each empty line, sends the collected lines to the server
 * as one request and prints the single string it answers. Each integer goes out as four big-endian
 * bytes and each string as its UTF-8 byte length followed by those bytes; a request is the line
 * count followed by that many strings.
 */
package upem.net.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class ClientConcatenation {
	
	private static Charset charsetOutput = Charset.forName("UTF-8");
	private static Charset charsetInput = Charset.forName("UTF-8");   

	/**
	 * Loops until the buffer is full, since one read may return fewer bytes; -1 means the stream
	 * ended first.
	 */
	private static int readFully(ByteBuffer bb, SocketChannel ss) throws IOException {
		while (bb.hasRemaining()) {
			if (ss.read(bb) == -1) {
				return -1;
			}
		}
		return 0;
	}


	private static int readInt(SocketChannel sc) throws IOException{ 
		ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
		if(readFully(buff, sc)==-1){
			return -1;
		}
		buff.flip();
		return buff.getInt();
	}
	
	private static void writeInt(int i, SocketChannel sc) throws IOException, InterruptedException{
		ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
		buff.putInt(i);
		buff.flip();
		sc.write(buff);
	}
	
	/**
	 * Example: "ab" goes out as 00 00 00 02 61 62.
	 */
	private static void writeString(String output, SocketChannel sc) throws IOException, InterruptedException{
		ByteBuffer content = charsetOutput.encode(output);
		writeInt(content.remaining(), sc);
		sc.write(content);
	}

	
	/**
	 * Returns null when the stream ends before the length or the body is complete.
	 */
	private static String readString(SocketChannel sc) throws IOException{
		int size = readInt(sc);
		if(size==-1){
			return null;
		}
		ByteBuffer bb = ByteBuffer.allocate(size);
		if(readFully(bb, sc)==-1){
			return null;
		}
		bb.flip();
		
		return  charsetInput.decode(bb).toString();
	}
	
	public static void main(String[] args) throws IOException, InterruptedException {
		SocketChannel sc = SocketChannel.open();
		
		sc.connect(new InetSocketAddress(args[0], Integer.valueOf(args[1])));
		
		Scanner scan = new Scanner(System.in);
		
		List<String> list = new LinkedList<>();
		
		while(scan.hasNextLine()){
			String st = scan.nextLine();
			if(st.equals("")){
				//envoi de la requete
				try{
					writeInt(list.size(), sc);
					for(String s : list)
						writeString(s, sc);
				}catch(IOException e){
					System.out.println("Server closed the connection while writing the request.");
					return;
				}
				// Starts a fresh list so the next request holds only the lines typed after this
				// one.
				list = new LinkedList<>();
				//get answer
				String answer = readString(sc);
				if (answer == null){
					System.out.println("Server closed the connection before answering");
					return;
				}
				System.out.println("Server replied : " + answer);
			}else{
				list.add(st);
			}
		}
	}
}
