/*
 * Per-connection state for an echo server: one buffer whose size the caller chooses and a flag
 * recording that the peer's input has ended.
 */
package upem.net.tcp.nonblocking;

import java.nio.ByteBuffer;

public class EchoAttachment {
	private boolean inputClosed = false;
	private final ByteBuffer buff;

	public EchoAttachment(int size) {
		buff = ByteBuffer.allocate(size);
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
