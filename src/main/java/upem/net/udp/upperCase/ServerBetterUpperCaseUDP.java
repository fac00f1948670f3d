package upem.net.udp.upperCase;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerBetterUpperCaseUDP {
	public static final int BUFFER_SIZE = 1024;
	private final DatagramChannel dc;
	private final ByteBuffer buff = ByteBuffer.allocateDirect(BUFFER_SIZE);
	private final List<Charset> availableCharsets;
	
	public ServerBetterUpperCaseUDP(int port) throws IOException {
		dc = DatagramChannel.open();
		dc.bind(new InetSocketAddress(port));
		System.out.println("ServerBetterUpperCaseUDP started on port " + port);
		
		// Charsets chargement
		availableCharsets = new ArrayList<Charset>();
		availableCharsets.addAll(Charset.availableCharsets().values());
	}
	
	private Charset randomCharset(String s) {
		// Shuffling the shared list picks a different first fitting charset on each call and
		// reorders the list in place.
		Collections.shuffle(availableCharsets); // Randomise list order
		for (Charset cs : availableCharsets) {
			try {
				if (cs.canEncode()) { // If Charset is able to encode
					if (cs.newEncoder().canEncode(s)) { // If Charset can encode content
						return cs; // Return it
					} 
				}
			} // Ignore Charsets that throw an UnsupportedOperationException
			catch (UnsupportedOperationException e) {}
		}
		// A null result reaches createPacket, where cs.name() would throw and end serve().
		return null; // Fail : no suitable Charset found
	}
	
	private static ByteBuffer createPacket(String s, Charset cs) {
		ByteBuffer csname = Charset.forName("ASCII").encode(cs.name());
		ByteBuffer content = cs.encode(s);
		// Reply layout: 4-byte name length, ASCII charset name, content in that charset; e.g. name
		// "UTF-8" with 3 content bytes gives 4 + 5 + 3 = 12 bytes.
		ByteBuffer packet = ByteBuffer.allocate(Integer.BYTES + csname.remaining() + content.remaining());
		packet.putInt(csname.remaining()).put(csname).put(content);
		// Flipped so the buffer is ready for send from position 0.
		return packet.flip();
	}
	
	/**
	 * Lance le serveur
	 * @throws IOException Si une erreur IO se produit
	 */
	public void serve() throws IOException {
		while (!Thread.interrupted()) {
			buff.clear();
			// Reception
			SocketAddress exp = dc.receive(buff);
			// receive blocks until a datagram arrives; bytes beyond BUFFER_SIZE are discarded, so
			// at most 1024 bytes are parsed.
			System.out.println("\treceived " + buff.position() + " bytes from " + exp.toString());
			
			// Decoupage du paquet
			buff.flip();
			// Verifie qu'il n'y a pas d'erreur dans la taille du paquet
			if (buff.remaining() < Integer.BYTES) {
				System.out.println("\t\tInvalid packet size");
				System.out.println("\t\tDropping packet");
				continue; // Drop du packet
			}
			// Taille du String contenant le nom du Charset
			int size = buff.getInt();
			System.out.println("\t\tSize of charset string : " + size);
			// Verifie qu'il n'y a pas d'erreur dans la taille du String
			if (size < 0 || size > buff.remaining()) {
				System.out.println("\t\tInvalid size for the Charset string");
				System.out.println("\t\tDropping packet");
				continue; // Drop du packet
			}
			// Lecture du nom du Charset depuis le ByteBuffer
			int oldLimit = buff.limit();
			// The name starts right after the 4-byte length, so its end is size + Integer.BYTES
			// from the buffer start; e.g. size 5 gives limit 9.
			buff.limit(size + Integer.BYTES);
			// Decoding consumes the name bytes, so the position ends at the content start for the
			// decode after the limit is restored.
			String charsetName = Charset.forName("ASCII").decode(buff).toString();
			System.out.println("\t\tCharset : " + charsetName);
			Charset cs; // Creation du charset a partir de son nom
			try {
				cs = Charset.forName(charsetName);
			} 
			catch(Exception e) {
				System.out.println("\t\tInvalid or unavailable charset");
				System.out.println("\t\tDropping packet");
				continue; // Drop du packet
			}
			// Decodage du contenu en utilisant le charset
			buff.limit(oldLimit);
			String s = cs.decode(buff).toString();
			System.out.println("\t\tContent : " + s);
			
			// Selection d'un Charset aleatoire
			Charset csout = randomCharset(s.toUpperCase());
			
			// Envoi
			ByteBuffer packet = createPacket(s.toUpperCase(), csout);
			System.out.println("\tsending " + packet.limit() + " bytes from " + exp.toString());
			System.out.println("\t\tContent : " + s.toUpperCase());
			System.out.println("\t\tCharset : " + csout);
			dc.send(packet, exp);
		}
	}
	
	/**
	 * Affiche le message d'usage
	 */
	public static void usage() {
		System.out.println("Usage : ServerBetterUpperCaseUDP port");
	}
	
	/**
	 * Main
	 * @param args Le port sur lequel doit demarrer le serveur
	 * @throws IOException Si une erreur IO se produit
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			usage();
			return;
		}
		
		int port;
		boolean lowPort, highPort;
		// Verifications du port en argument 
		try {
			port = Integer.valueOf(args[0]);
			lowPort = port < 1024;
			highPort = port <= 65535;
		}
		catch (NumberFormatException e) {
			System.out.println("Invalid port number : " + args[0]);
			return;
		}
		// Accepts only 1024 to 65535; lowPort and highPort are set only after parsing succeeds.
		if (lowPort || !highPort) {
			System.out.println("The port number must be between 1024 and 65535");
			return;
		}
	
		// Demarrage du serveur
		ServerBetterUpperCaseUDP server;
		try { 
			server = new ServerBetterUpperCaseUDP(port);
		}
		catch (BindException e) {
			System.out.println("Server could not bind on " + port +"\nAnother server is probably running on this port.");
			return;
		}
		server.serve();
	}
}
