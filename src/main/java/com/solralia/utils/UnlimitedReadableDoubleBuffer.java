/*
 * Opens an existing file read-only, maps all of its bytes, and returns its contents as doubles by
 * index at offset i*8. Both the cast of the file length to int and the mapping are inside the try,
 * so the channel closes if either one fails.
 */
package com.solralia.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class UnlimitedReadableDoubleBuffer extends UnlimitedBuffer {

	private transient int sz = 0;
	private transient FileChannel rdChannel;
	private transient MappedByteBuffer buffer;
	
	public UnlimitedReadableDoubleBuffer() {
		
	}
	
	public UnlimitedReadableDoubleBuffer(String fName) throws IOException {
		setFileName(fName);
		File file = new File(fName);
		rdChannel = new RandomAccessFile(file, "r").getChannel();
		try {
			sz = (int)rdChannel.size();
			buffer = rdChannel.map(FileChannel.MapMode.READ_ONLY, 0, sz);
		} catch (IOException | RuntimeException e) {
			rdChannel.close();
			throw e;
		}
		// byte count to number of doubles
		sz = sz / 8;
	}
	
	/**
	 * The count is worked out in the constructor by integer division, so a 20-byte file gives 2
	 * doubles and its last 4 bytes are never read.
	 */
	public int getSize() {
		return sz;
	}
	
	public double get(int i) {
		return buffer.getDouble(i * 8);
	}
	
	public void close() {
		try {
			rdChannel.close();
		} catch (IOException e) {
		}
		buffer = null;
	}
	
}
