/*
 * Per-connection echo state: a buffer and an end-of-input flag, plus a millisecond timestamp set
 * on creation and refreshed through updateTimestamp, which lets a server close idle clients.
 */
package upem.net.tcp.nonblocking;

import java.nio.ByteBuffer;

public class EchoPlusAttachment {
	private boolean inputClosed = false;
	private final ByteBuffer buff;
	private long timestamp;

	public EchoPlusAttachment(int size) {
		buff = ByteBuffer.allocate(size);
		updateTimestamp();
	}
	
	public void updateTimestamp() {
		timestamp = System.currentTimeMillis();
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public boolean isInputClosed() {
		return inputClosed;
	}

	public ByteBuffer getBuffer() {
		return buff;
	}

	public void setInputClosed(boolean inputClosed) {
		this.inputClosed = inputClosed;
	}
}
