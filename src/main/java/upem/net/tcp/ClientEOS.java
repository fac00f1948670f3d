package upem.net.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

public class ClientEOS {
	
	public static final Charset charsetUTF8 = Charset.forName("UTF-8");
	public static final Charset charsetASCII = Charset.forName("ASCII");
	
	private static final int BUFFER_SIZE = 1024;
	
	
	/**
	 * Reads at most bufferSize bytes of the reply. Anything the server sends beyond that is never
	 * read.
	 */
	public static String getFixed(String st, SocketAddress address, int bufferSize) throws IOException {
		try (SocketChannel ss = SocketChannel.open()) {
			ss.connect(address);							//on se connecte une fois, bloquant	
			ByteBuffer bb = charsetUTF8.encode(st);			//la requête
			ss.write(bb);									//envoi de la requête
			// Ending our output lets the server see the end of the request while this side can
			// still read the reply.
			ss.shutdownOutput();								//on signale la fin du flux, non bloquant
			ByteBuffer rec = ByteBuffer.allocate(bufferSize);	//le buffer pour la réponse
			// Stops when the buffer is full or when the server closes the connection.
			while (rec.hasRemaining() && ss.read(rec) != -1){
				//s'il reste de la place dans le buffer et que l'on peut lire davantage
			}
			rec.flip();
			return charsetUTF8.decode(rec).toString();
		}
	}
	
	/**
	 * Reads until the server closes, collecting full buffers in a list so the reply size is not
	 * limited in advance.
	 */
	public static String getUnbounded(String st, SocketAddress address) throws IOException {
		try (SocketChannel ss = SocketChannel.open()) {
			ss.connect(address);							//on se connecte une fois, bloquant	
			ByteBuffer bb = charsetASCII.encode(st);			//la requête
			ss.write(bb);									//envoi de la requête
			ss.shutdownOutput();								//on signale la fin du flux, non bloquant
			ByteBuffer rec = ByteBuffer.allocate(BUFFER_SIZE);	//le buffer pour la réponse
			List<ByteBuffer> list = new LinkedList<>();
		
			//lecture tour à tour des éléments pour ne pas en perdre et effectue au final un conctenate des éléments
			int total = 0;
			while(ss.read(rec) != -1){
				// A full buffer is stored and replaced by a fresh one. For example, 2500 bytes
				// give two full buffers and a third holding 452 bytes.
				if(rec.hasRemaining() == false){	// on ajoute le buffer à la liste
					list.add(rec);
					total += rec.capacity();
					rec = ByteBuffer.allocate(BUFFER_SIZE);
				}
			}
			//on ajoute le dernier
			list.add(rec);
			total += rec.limit();
		
			//une fois tous les buffers récupérés, on en construit un plus grand pour décoder
			ByteBuffer recTotal = ByteBuffer.allocate(total);
			for(ByteBuffer buff : list){
				// Buffers are still in write-mode here. Flipping each one makes 0 to position the
				// part copied.
				buff.flip();
				recTotal.put(buff);
			}
			recTotal.flip();
			return charsetUTF8.decode(recTotal).toString();
		}
	}
	
	
	public static void main(String[] args) throws IOException{
		System.out.println(getFixed("GET / HTTP/1.1\r\nHost: www.google.fr\r\n\r\n", new InetSocketAddress("www.google.fr", 80), 100000));
	}
}
