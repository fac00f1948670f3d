/*
 * Runs a single-threaded non-blocking TCP server on one selector: the server channel accepts
 * clients, and each client key carries a BiBuffer that owns a small input and output buffer.
 * Reading fills the input buffer, process moves selected bytes into the output buffer, and writing
 * drains it. After each read or write, updateFlags recomputes the key's interest set from what the
 * buffers hold.
 */
package fr.garraria.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;

public class ServerDuplicator {

    /**
     * Per-connection state: both buffers stay in write-mode between calls, so each method that
     * reads one flips it and compacts it back.
     */
    private class BiBuffer {

        private final ByteBuffer in = ByteBuffer.allocate(BUFFER_SIZE);
        private final ByteBuffer out = ByteBuffer.allocate(BUFFER_SIZE);

        private final SocketChannel socket;
        private final SelectionKey key;

        /**
         * past holds the last byte taken from the input and is kept across calls, so a pair split
         * between two reads is still compared; first marks that no byte has been taken yet.
         */
        private byte past;
        private boolean first;

        /**
         * Constructs a new BiBuffer instance from a selectionKey.
         *
         * @param key – a selectionKey associated with a ServerDuplicator
         */
        public BiBuffer(SelectionKey key) {
            this.key = key;
            this.socket = (SocketChannel) key.channel();
            this.first = true;
        }

        /**
         * Updates the interestOps of the key looking at the content of the
         * BiBuffer.
         */
        public void updateFlags() {
            // Read interest is set only while the input buffer has room and input is not shut
            // down. Write interest is set while bytes wait to be sent or unprocessed input
            // remains, since write() also calls process to drain that input once the output frees
            // up.
            int newValue = 0;
            if (in.hasRemaining() && !socket.socket().isInputShutdown()) {
                newValue |= SelectionKey.OP_READ;
            }
            if (out.position() != 0 || in.position() != 0) {
                newValue |= SelectionKey.OP_WRITE;
            }
            System.out.println(newValue);
            // Nothing is left to read or send, so the connection is finished.
            if (newValue == 0) {
                silentlyClose(socket);
                key.cancel();
            } else {
                key.interestOps(newValue);
            }
        }

        /**
         * Performs the read action on the socket.
         *
         * The convention is that both buffers are in write-mode
         *
         *
         * @throws IOException
         */
        public void read() throws IOException {
            // Shutting down input at end of stream makes isInputShutdown true, which drops OP_READ
            // in updateFlags.
            if (socket.read(in) == -1) {
                socket.shutdownInput();
            }

            process();

            updateFlags();
        }

        /**
         * Performs the write action on the socket.
         *
         * The convention is that both buffers are in write-mode
         *
         *
         * @throws IOException
         */
        public void write() throws IOException {
            // Flip to send what is pending, then compact to keep unsent bytes and return to
            // write-mode.
            out.flip();
            socket.write(out);
            out.compact();

            process();
            updateFlags();
        }

        /**
         * Moves bytes from the input buffer to the output buffer: a byte is
         * copied when the byte following it is greater by one.
         */
        public void process() {
            in.flip();

            // Example: input 3, 4, 9 with first set stores 3; then 4 equals 3+1, so 3 is put out;
            // then 9 is not 5, so nothing is put out, and past ends as 9. The loop stops when the
            // output is full, leaving the rest of the input for a later call.
            while (in.hasRemaining() && out.hasRemaining()) {
                if (!first) {
                    byte current = in.get();
                    if ((current & 0xff) == (past & 0xff) + 1) {
                        out.put(past);
                    }
                    past = current;
                } else {
                    past = in.get();
                    first = false;
                }
            }
            in.compact();
        }
    }

    private final int BUFFER_SIZE = 5;
    private final ServerSocketChannel serverSocketChannel;
    private Selector selector;

    public ServerDuplicator(int port) throws IOException {
        serverSocketChannel = ServerSocketChannel.open();
        serverSocketChannel.bind(new InetSocketAddress(port));
        this.selector = Selector.open();

    }

    public void launch() throws IOException {
        serverSocketChannel.configureBlocking(false);
        serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
        // The selector keeps returning this same set, so it is fetched once and cleared after each
        // round; otherwise handled keys would be seen again.
        Set<SelectionKey> selectedKeys = selector.selectedKeys();

        try {
            while (!Thread.interrupted()) {
                selector.select();
                for (SelectionKey key : selectedKeys) {
                    if (key.isValid() && key.isAcceptable()) {
                        doAccept(key);
                    }
                    try {
                        if (key.isValid() && key.isWritable()) {
                            BiBuffer bb = (BiBuffer) key.attachment();
                            bb.write();
                        }
                        if (key.isValid() && key.isReadable()) {
                            BiBuffer bb = (BiBuffer) key.attachment();
                            bb.read();
                        }
                    } catch (IOException e) {
                        // An I/O failure on one client closes only that channel, and the loop goes
                        // on.
                        silentlyClose((SocketChannel) key.channel());
                    }
                }
                selectedKeys.clear();
            }
        } finally {
            selector.close();
        }
    }

    private void silentlyClose(SocketChannel socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    private void doAccept(SelectionKey key) throws IOException {
        SocketChannel socket = serverSocketChannel.accept();
        socket.configureBlocking(false);
        // Each client key starts with read interest and gets its BiBuffer attached, which the loop
        // casts back on read and write events.
        SelectionKey keylocal = socket.register(selector, SelectionKey.OP_READ);
        keylocal.attach(new BiBuffer(keylocal));
    }

    public static void main(String[] args) throws NumberFormatException, IOException {
        new ServerDuplicator(Integer.parseInt(args[0])).launch();
    }

}
