package upem.net.tcp.coopclient;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Map;

public class CoopClient {
	
	/**
	 * Opening the selector may throw IOException, which is why the constructor declares it.
	 */
	private final Selector selector = Selector.open();
	private final Map<InetAddress,Integer> addressMap = new HashMap<>();
	/**
	 * Separate monitor object intended for guarding access to addressMap.
	 */
	private final Object mapLock = new Object();
	
	public CoopClient(InetAddress localAddress, InetAddress mcAddress, int mcPort) throws IOException {}
	
	public void serve() {}
	
	public static void main(String[] args) {}
}
