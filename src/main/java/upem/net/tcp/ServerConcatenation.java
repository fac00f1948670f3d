package upem.net.tcp;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Blocking server with NB_THREADS threads. Each thread serves one client at a time, handling its
 * requests until the connection ends.
 */
public class ServerConcatenation {

    private static final int BUFFER_SIZE = 4096;
    /**
     * Milliseconds slept after each partial write.
     */
    private static final long DELAY = 50;

    private final ServerSocketChannel sc;
    private final int NB_THREADS = 20;
    private final Charset charsetUTF8 = Charset.forName("UTF-8");
    private final Random rand = new Random();
    private Charset charsetOutput = Charset.forName("UTF-8");

    public ServerConcatenation(int port) throws IOException {
        sc = ServerSocketChannel.open();
        sc.bind(new InetSocketAddress(port));
        System.out.println(getClass().getName() + " started on port " + port);
    }

    public void launch() throws IOException {
        for (int i = 0; i < NB_THREADS; i++) {
            Thread t = new Thread(() -> {
                SocketChannel ss = null;
                while (!Thread.interrupted()) {
                    try {
                        // Accepting under a lock on the server channel means only one thread waits
                        // in accept at a time.
                        synchronized (sc) {
                            ss = sc.accept();
                        }
                    } catch (IOException e) {
                        // A failing accept ends this thread only.
                        return;
                    }
                    try {
                        serve(ss);
                    } catch (IOException e) {
                        System.out.println("I/O Error while communicating with client ");
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        return;
                    } finally {
                        // The client channel is closed however serve ends.
                        silentlyClose(ss);
                    }
                }
            });
            t.start();
        }
    }

    private void silentlyClose(SocketChannel ss) {
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException e) {
            }
        }
    }

    private void readFully(ByteBuffer bb, SocketChannel ss) throws IOException {
        while (bb.hasRemaining()) {
            if (ss.read(bb) == -1) {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Writes the ByteBuffer given, gradually.
     * The ByteBuffer must be in write-mode; it is flipped here.
     * Sleeps DELAY milliseconds after each writing.
     *
     * @param bb the ByteBuffer to write.
     * @param ss the writing SocketChannel.
     * @throws IOException if the connection has been lost or is closed.
     * @throws InterruptedException if the thread is interrupted (while sleeping for example)
     */
    private void writeFullyRandom(ByteBuffer bb, SocketChannel ss) throws IOException, InterruptedException {
        // The caller passes a buffer in write-mode. The flip makes bytes 0 to position the data
        // sent.
        bb.flip();
        while (bb.hasRemaining()) {
            int oldLimit = bb.limit();
            // The new limit is position plus a random value from 1 to remaining, so each write is
            // offered a slice of at least one byte. With position 2 and remaining 5, the limit
            // falls between 3 and 7.
            bb.limit(rand.nextInt(bb.remaining()) + 1 + bb.position()); // il reste toujours au moins 1 octet à envoyer
            ss.write(bb);
            // Restoring the limit lets the loop continue with the rest of the data.
            bb.limit(oldLimit);
            Thread.sleep(DELAY);
        }
    }

    /**
     * Reads an Integer from a SocketChannel, or returns -1 if the connection
     * has been closed.
     *
     * @param sc The SocketChannel to read.
     * @return The Integer read, or -1 on EOF.
     * @throws IOException
     */
    private int readIntOrEOF(SocketChannel sc) throws IOException {
        ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
        // A -1 on the first read means the client closed between requests. If the stream ends
        // partway through the integer, readFully throws IllegalStateException instead.
        if (sc.read(buff) == -1) {
            return -1;
        }
        readFully(buff, sc);
        buff.flip();
        return buff.getInt();
    }

    private int readInt(SocketChannel sc) throws IOException {
        ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
        readFully(buff, sc);
        buff.flip();
        return buff.getInt();
    }

    private void writeInt(int i, SocketChannel sc) throws IOException, InterruptedException {
        ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
        buff.putInt(i);

        writeFullyRandom(buff, sc);

    }

    /**
     * Processes a string-catenation query.
     * The query format is the following :
     * An integer on 4 bytes representing the number of strings to catenate,
     * then, for each string,
     * An integer on 4 bytes with the number of bytes of the string
     * And then the string buffer itself
     *
     * @return true, or false if the connection has been closed on the receiver
     * side.
     * @throws IOException if the connection has been broken.
     */
    private boolean processQuery(SocketChannel sc) throws IOException, InterruptedException {

        // lection du nombre (4 octets)
        int nbString = readIntOrEOF(sc);
        // Any other negative count runs the loop zero times, and the reply is an empty string.
        if (nbString == -1) {
            return false;
        }
        System.out.println("Processing new request for " + sc.getRemoteAddress());
        System.out.println("\tNb of strings : " + nbString);
        // lecture des chaînes
        List<String> list = new LinkedList<>();
        for (int i = 0; i < nbString; i++) {
            String st = readString(sc);
            System.out.println("\t\tString " + i + " : " + st);
            list.add(st);
        }

        // For example, "a" and "b" give "a,b", and no strings give "".
        String output = String.join(",", list);

        System.out.println("\tSending output : " + output);

        writeString(output, sc);

        return true;
    }

    private void writeString(String output, SocketChannel sc) throws IOException, InterruptedException {
        ByteBuffer content = charsetOutput.encode(output);
        writeInt(content.remaining(), sc);
        // encode returns a read-mode buffer. Moving position to limit gives it the write-mode
        // shape that writeFullyRandom flips back to 0 to limit.
        content.position(content.limit());

        writeFullyRandom(content, sc);

    }

    private String readString(SocketChannel sc) throws IOException {
        int size = readInt(sc);
        // A negative length makes the request ill-formed, and serve then ends the session.
        if (size < 0) {
            throw new IllegalStateException();
        }
        // Starts at min(size, 4096) and doubles up to size. For size 10000 the capacities are
        // 4096, 8192 and then 10000.
        ByteBuffer bb = ByteBuffer.allocate(Math.min(size, BUFFER_SIZE));
        readFully(bb, sc);
        while (bb.capacity() < size) {
            ByteBuffer bigger = ByteBuffer.allocate((int) Math.min(size, 2L * bb.capacity()));
            bb.flip();
            // The bytes already read are copied first, so readFully fills only the new space.
            bigger.put(bb);
            readFully(bigger, sc);
            bb = bigger;
        }
        bb.flip();

        return charsetUTF8.decode(bb).toString();
    }

    /**
     * Treat the connection sc applying the Concatenation protocol. All
     * IOExceptions are logged and the connection then closed.
     *
     * @param sc a socket-channel linked to a client
     */
    private void serve(SocketChannel sc) throws IOException, InterruptedException {
        SocketAddress client = sc.getRemoteAddress();
        System.out.println("Accepted connection from : " + client);
        while (!Thread.interrupted()) {
            try {
                if (!processQuery(sc)) {
                    break;
                }
            } catch (IllegalStateException e) {
                System.out.println("Ill-formed request from client. Closing connection");
                break;
            }
        }
    }

    public static void usage() {
        System.out.println("Usage : ServerConcatenation port");
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            usage();
            return;
        }

        int port;
        // Check port number
        try {
            port = Integer.valueOf(args[0]);
            // The non-short-circuit | evaluates both tests with the same result. Ports below 1024
            // are refused.
            if (port < 1024 | port > 65535) {
                System.out.println("The port number must be between 1024 and 65535");
                return;
            }
        } catch (NumberFormatException e) {
            System.out.println("Invalid port number : " + args[0]);
            return;
        }

        // Launch server
        ServerConcatenation server;

        try {
            server = new ServerConcatenation(port);
        } catch (BindException e) {
            System.out.println("Server could not bind on " + port
                    + "\nAnother server is probably running on this port.");
            return;
        }
        server.launch();

    }

}
