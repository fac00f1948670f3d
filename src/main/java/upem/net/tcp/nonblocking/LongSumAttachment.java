package upem.net.tcp.nonblocking;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Per-connection protocol state: read an int count, read that many longs, then queue their sum as
 * one long reply.
 */
public class LongSumAttachment {

	private enum State {
		READING_INT, READING_LONGS, WRITING, ERROR
	};

	private State state;
	private boolean inputClosed = false;
	private final ByteBuffer in;
	private final ByteBuffer out;
	private int nbLongs;
	private final SelectionKey key;
	private final SocketChannel sc;
	private long sum; // sum of the values read

	public LongSumAttachment(SelectionKey key, int sizeIn, int sizeOut) {
		this.in = ByteBuffer.allocate(sizeIn);
		this.out = ByteBuffer.allocate(sizeOut);
		this.state = State.READING_INT;
		this.key = key;
		this.sc = (SocketChannel) key.channel();
	}

	private void updateKeyInterestOps() {
		var interestOps = 0;
		if (in.hasRemaining() && !inputClosed) {
			interestOps = interestOps | SelectionKey.OP_READ;
		}
		// Write interest is also kept while unread input remains outside ERROR, so process runs
		// again from doWrite. When no interest remains, the connection is closed here.
		if (out.position() != 0 || (in.position() != 0 && state != State.ERROR)) {
			interestOps = interestOps | SelectionKey.OP_WRITE;
		}
		this.key.interestOps(interestOps);
		if (interestOps == 0) {
			closeConnection();
		}

	}

	/**
	 *
	 * La méthode process continue d'être exécutée même après un passage
	 * dans l'état ERROR afin d'envoyer les potentielles réponses, mais tant
	 * que le serveur se trouve dans l'état ERROR, il ne peut plus lire de
	 * donnees depuis son interlocuteur
	 * 
	 */
	private void process() {
		in.flip();
		try {
			loop: while (!Thread.interrupted()) {
				switch (state) {
				case READING_INT:
					// When a full int has been read, the loop goes on with READING_LONGS, or with
					// WRITING for a count of zero or less, whose sum is 0.
					if (in.remaining() >= Integer.BYTES) {
						nbLongs = in.getInt();
						state = nbLongs <= 0 ? State.WRITING : State.READING_LONGS;
						break;
					} else {
						// Message malforme : des octets restent alors que la
						// connexion est fermee
						if (inputClosed && in.remaining() > 0) {
							state = State.ERROR;
						}
						break loop;
					}
				case READING_LONGS:
					if (in.remaining() < Long.BYTES) {
						if (inputClosed)
							state = State.ERROR;
						break loop;
					}
					sum += in.getLong();
					// The count is at least one here; the reply is queued once it reaches zero.
					nbLongs--;
					if (nbLongs == 0)
						state = State.WRITING;
					else
						break;
				case WRITING:
					// If out lacks room, the state stays WRITING until doWrite frees space.
					if (out.remaining() >= Long.BYTES) {
						out.putLong(sum);
						sum = 0;
						state = State.READING_INT;
						break;
					} else {
						break loop;
					}
				case ERROR: // Etat d'erreur stable, plus rien a traiter
				default:
					break loop;

				}
			}
		} finally {
			// Restores write mode and keeps unread partial bytes for the next read.
			in.compact();
		}
	}

	public void doRead() throws IOException {
		if (sc.read(in) == -1) {
			inputClosed = true;
		}
		process();
		updateKeyInterestOps();
	}

	public void doWrite() throws IOException {
		out.flip();
		sc.write(out);
		out.compact();
		process();
		updateKeyInterestOps();
	}

	private void closeConnection() {
		silentlyClose(sc);
		key.attach(null);
	}

	private void silentlyClose(Closeable sc) {
		if (sc != null)
			try {
				sc.close();
			} catch (Exception e) {
			}
	}
}
