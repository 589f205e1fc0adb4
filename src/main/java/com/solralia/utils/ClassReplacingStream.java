package com.solralia.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The bytes of the characters that the project converter reader gives, in UTF-8, the encoding the
 * project XML declares. The converter reader has already replaced the class names.
 */
public class ClassReplacingStream extends InputStream {

	private final Reader in;
	private final char[] chars = new char[4096];
	private byte[] buf = new byte[0];
	private int pos = 0;
	/**
	 * A high surrogate read at the end of a chunk waits for its low half.
	 */
	private int pending = -1;

	public ClassReplacingStream(Reader in) {
		this.in = in;
	}

	/**
	 * Encodes the next chunk of characters; false at the end of the reader.
	 */
	private boolean fill() throws IOException {
		while (pos >= buf.length) {
			int off = 0;
			if (pending != -1) {
				chars[off++] = (char) pending;
				pending = -1;
			}
			int n = in.read(chars, off, chars.length - off);
			if (n < 0 && off == 0) return false;
			int len = off + Math.max(n, 0);
			if (n > 0 && Character.isHighSurrogate(chars[len - 1])) {
				pending = chars[--len];
			}
			buf = new String(chars, 0, len).getBytes(StandardCharsets.UTF_8);
			pos = 0;
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		return fill() ? (buf[pos++] & 0xff) : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		if (!fill()) return -1;
		int n = Math.min(len, buf.length - pos);
		System.arraycopy(buf, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
