/*
 * Checks that Utils.ByteBufferBuilder joins buffers in order and accepts an empty one, and that
 * printByteBuffer prints the written bytes in hexadecimal.
 */
package upem.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

public class UtilsTest {

	@Test
	public void builderJoinsBuffersInOrderAndPrintsHex() {
		Utils.ByteBufferBuilder builder = new Utils.ByteBufferBuilder();
		builder.append(UTF_8.encode("ab"));
		builder.append(ByteBuffer.allocate(0));
		builder.append(UTF_8.encode("cde"));
		ByteBuffer bb = builder.toByteBuffer();
		// The result is in write mode: position 5 is the 2 + 0 + 3 bytes appended.
		assertEquals(5, bb.position());
		var out = Programs.captureOutput();
		Utils.printByteBuffer(bb);
		assertEquals("61 62 63 64 65 \n", out.toString(UTF_8));
		assertEquals("abcde", UTF_8.decode(bb.flip()).toString());
	}
}
