/*
 * Gives indexed read and write access to doubles kept in a file that is mapped into memory, either
 * a new temp file or a named one. Index i sits at byte offset i*8, so element 3 covers bytes 24 to
 * 31. close releases the channel and drops the buffer reference.
 */
package com.solralia.utils;


import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class UnlimitedReadWriteDoubleBuffer extends UnlimitedBuffer {

	private transient int size = 0;
	private transient FileChannel rdWrChannel;
	private transient MappedByteBuffer buffer;
	
	public UnlimitedReadWriteDoubleBuffer() {
		
	}

	public UnlimitedReadWriteDoubleBuffer(int size) throws IOException {
		setFileName(newTmpFileName());
		createRWBuffer(size);
	}
	
	public UnlimitedReadWriteDoubleBuffer(String fName, int size) throws IOException {
		setFileName(fName);
		createRWBuffer(size);
	}
	
	// Maps the file into memory, 8 bytes per double
	private void createRWBuffer(int size) throws IOException {
		File file = new File(getFileName());
		rdWrChannel = new RandomAccessFile(file, "rw").getChannel();
		try {
			// size * 8 is computed in int; a READ_WRITE mapping extends the file to that many
			// bytes if the file is shorter.
			buffer = rdWrChannel.map(FileChannel.MapMode.READ_WRITE, 0, size * 8);
			buffer.load();
		} catch (IOException e) {
			// Closing here keeps the file handle from staying open when mapping fails, and the
			// size is left at 0.
			rdWrChannel.close();
			throw e;
		}
		this.size = size;			
	}
	
	public int getSize() {
		return size;
	}
	
	public void fill(double d) {
		for(int i=0; i<size; i++) {
			set(i, d);
		}
	}
	
	public double get(int i) {
		return buffer.getDouble(i * 8);
	}
	
	public void set(int i, double d) {
		buffer.putDouble(i * 8, d);
	}
	
	public void close() {
		try {
			rdWrChannel.close();
		} catch (IOException e) {
		}
		buffer = buffer.force();
		buffer = null;
	}
	
}
