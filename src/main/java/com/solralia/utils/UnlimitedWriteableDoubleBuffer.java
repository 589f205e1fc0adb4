/*
 * Appends doubles to a new temp file through a direct buffer that holds BUFFER_SZ values (80000
 * bytes) and is written to the channel each time it fills. close writes whatever is left and
 * closes the channel, and any error there is swallowed. size is only stored for getSize and plays
 * no part in writing.
 */
package com.solralia.utils;


import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class UnlimitedWriteableDoubleBuffer extends UnlimitedBuffer {

	private final int BUFFER_SZ = 10000;
	private transient int cnt = 0;
	private transient int size = 0;
	private transient WritableByteChannel wrChannel;
	private transient ByteBuffer buffer;
	
	public UnlimitedWriteableDoubleBuffer() {
		
	}
	
	public UnlimitedWriteableDoubleBuffer(int size) throws IOException {
		setFileName(newTmpFileName());
		wrChannel = new FileOutputStream(getFileName()).getChannel();
		buffer = ByteBuffer.allocateDirect(BUFFER_SZ * 8);
		this.size = size; 
	}
	
	public int getSize() {
		return size;
	}
	
	public void add(double d) throws Exception {
		buffer.putDouble(d);
		cnt++;
		// cnt counts the values added since the last flush; at 10000 the buffer is exactly full,
		// because each putDouble takes 8 bytes.
		if(cnt == BUFFER_SZ) {
			flushToFile();
			cnt = 0;
		}
	}
	
	public void close() {
        try {
        	// The nested try makes sure the channel is closed even when the final flush throws.
        	try {
        		flushToFile();
        	} finally {
        		wrChannel.close();
        	}
		} catch (Exception e) {
		}
	}
	
	// Writes buffered doubles to the channel, keeping any unwritten bytes
	private void flushToFile() throws Exception {
		// flip sets the limit to the bytes written so far and the position to zero, so that write
		// sends only the buffered values.
		buffer.flip();
        wrChannel.write(buffer);
        if (buffer.hasRemaining()) {
        	buffer.compact();
        }
        else {
        	buffer.clear();
        }
	}
	
}
