package upem.net;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class Utils {
	/**
	 * This class creates a ByteBuffer working as a element container of
	 * ByteBuffer object.
	 * 
	 * It is mainly used to make a ByteBuffer object of any wanted size
	 * avoiding flip/compact calls that modify the buffer data
	 * 
	 *
	 */
	public static class ByteBufferBuilder{
		private final List<ByteBuffer> list;
		private int size;
		
		/**
		 * Creates a new ByteBuffer builder object
		 */
		public ByteBufferBuilder(){
			list = new LinkedList<>();
			size = 0;
		}
		
		/**
		 * Appends a ByteBuffer of any size to the ByteBuffer builder container
		 * 
		 * @param bb the ByteBuffer element to append
		 */
		public void append(ByteBuffer bb){
			if(bb.remaining() == 0) return;			//We ignore empty ByteBuffer
			this.size += bb.remaining();			//We update the size of the ByteBuffer built
			// The bytes are copied into a buffer of exactly that size. The caller's buffer is
			// consumed, its position moving to its limit, but later changes to its content do not
			// reach the builder.
			ByteBuffer tmp = ByteBuffer.allocate(bb.remaining());
			tmp.put(bb);
			tmp.flip();
			list.add(tmp);
		}
		
		/**
		 * Constructs a ByteBuffer from the data contained inside the builder
		 * 
		 * @return the converted ByteBuffer
		 */
		public ByteBuffer toByteBuffer(){
			ByteBuffer buff = ByteBuffer.allocate(this.size);
			for(ByteBuffer bb : list){
				// duplicate() leaves the stored buffers' positions untouched, so toByteBuffer can
				// be called again. The result is in write-mode, with position equal to size.
				buff.put(bb.duplicate());
			}
			return buff;
		}
	}
	
	/**
	 * Prints all the elements (read with a get() operation) of a ByteBuffer 
	 * 
	 * @param bb ByteBuffer to print
	 */
	public static void printByteBuffer(ByteBuffer bb){
		// Works on a duplicate, so bb is unchanged. Flipping prints bytes 0 to position, that is,
		// what was written into a write-mode buffer.
		ByteBuffer tmp = bb.duplicate();
		tmp.flip();
		while(tmp.hasRemaining()){
			System.out.print(Integer.toHexString(tmp.get() & 0xFF) + " ");
		}
		System.out.println();
	}
}
