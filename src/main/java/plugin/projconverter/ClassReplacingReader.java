package plugin.projconverter;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.nio.CharBuffer;

/**
 * Reader that passes characters through unchanged, except that each class="..." attribute value is
 * rewritten through a resolver.
 */
public class ClassReplacingReader extends Reader {

	/* Characters of the class attribute marker */
	private final static char MARKER_CHARS[] = {'c', 'l', 'a', 's', 's', '=', '"'};
	
	/* Pushback reader to undo reading */
	protected PushbackReader pushbackReader = null;
	
	/* Token resolver reads the token and resolves the token */
	protected ClassNameResolver tokenResolver = null;
	
	/* Class name builder */
	protected StringBuilder tokenNameBuffer = new StringBuilder();
	
	/* Buffer to compute the replaced value of token */
	protected String tokenValue = null;
	
	/* Buffer index */
	protected int tokenValueIndex = 0;
	
	/* Replace class names for vector */
	private transient boolean replaceVector = true;
	
	public ClassReplacingReader(Reader source, ClassNameResolver resolver) {
		// The pushback capacity equals the marker length, which covers the most characters a
		// partial match ever pushes back.
		pushbackReader = new PushbackReader(source, MARKER_CHARS.length);
		tokenResolver = resolver;
	}

	/**
	 * Reads the CharBuffer. Operation is not supported.
	 */
	@Override
	public int read(CharBuffer target) throws IOException {
		throw new RuntimeException("Operation Not Supported");
	}

	
	/**
	 * Reads a single character from the reader.
	 * 
	 * @return character read or -1.
	 */
	@Override
	public int read() throws IOException {
		
		/* If there is data flagged for replacement, return the replaced data. */
		if (tokenValue != null) {
			
			// Replacement text is served one character per call before any more input is read.
			if (tokenValueIndex < tokenValue.length()) {
				
				return tokenValue.charAt(tokenValueIndex++);
				
			} else if (tokenValueIndex == tokenValue.length()) {
				
				// Clearing the value makes later calls read from the source again.
				tokenValue 		= null;
				tokenValueIndex = 0;
				
			}
			
		}
		int data = pushbackReader.read();
		/*
		 * If character is not the initial character, return the character.
		 */
		if (data != MARKER_CHARS[0])
			return data;
		/*
		 * Initial character is read. Check subsequent characters.
		 */
		data = pushbackReader.read();
		// On a mismatch, the mismatching character and the matched characters after the first are
		// pushed back in reverse order so they are read again in their original order, and the
		// first character is returned now. Example: "clx" pushes back x then l and returns c.
		if (data != MARKER_CHARS[1]) {
			// End of stream is not pushed back; the next read reports it again.
			if (data != -1)
				pushbackReader.unread(data);
			return MARKER_CHARS[0];
		}
		
		data = pushbackReader.read();
		if (data != MARKER_CHARS[2]) {
			if (data != -1)
				pushbackReader.unread(data);
			pushbackReader.unread(MARKER_CHARS[1]);
			return MARKER_CHARS[0];
		}
		
		data = pushbackReader.read();
		if (data != MARKER_CHARS[3]) {
			if (data != -1)
				pushbackReader.unread(data);
			pushbackReader.unread(MARKER_CHARS[2]);
			pushbackReader.unread(MARKER_CHARS[1]);
			return MARKER_CHARS[0];
		}
		data = pushbackReader.read();
		if (data != MARKER_CHARS[4]) {
			if (data != -1)
				pushbackReader.unread(data);
			pushbackReader.unread(MARKER_CHARS[3]);
			pushbackReader.unread(MARKER_CHARS[2]);
			pushbackReader.unread(MARKER_CHARS[1]);
			return MARKER_CHARS[0];
		}
		data = pushbackReader.read();
		if (data != MARKER_CHARS[5]) {
			if (data != -1)
				pushbackReader.unread(data);
			pushbackReader.unread(MARKER_CHARS[4]);
			pushbackReader.unread(MARKER_CHARS[3]);
			pushbackReader.unread(MARKER_CHARS[2]);
			pushbackReader.unread(MARKER_CHARS[1]);
			return MARKER_CHARS[0];
		}
		data = pushbackReader.read();
		if (data != MARKER_CHARS[6]) {
			if (data != -1)
				pushbackReader.unread(data);
			pushbackReader.unread(MARKER_CHARS[5]);
			pushbackReader.unread(MARKER_CHARS[4]);
			pushbackReader.unread(MARKER_CHARS[3]);
			pushbackReader.unread(MARKER_CHARS[2]);
			pushbackReader.unread(MARKER_CHARS[1]);
			return MARKER_CHARS[0];
		}
		/* 
		 * Marker found; read the class name up to the closing quote.
		 */
		tokenNameBuffer.delete(0, tokenNameBuffer.length());
		// The name runs to the closing quote or to the end of the stream. At end of stream no
		// closing quote is appended.
		for (data = pushbackReader.read(); data != '"' && data != -1; data = pushbackReader.read()) {
			tokenNameBuffer.append((char)data);
		}
		// From here on, java.util.Vector is left unchanged for the rest of the stream; names read
		// earlier were already replaced.
		if (tokenNameBuffer.toString().endsWith(".project.Project")) {
			/*
			 * Object type is the root component.
			 */
			replaceVector = false;
		}
		
		// A null result means the original name is kept.
		tokenValue = resolveClassName(tokenNameBuffer.toString());
		if (tokenValue == null)
			tokenValue = "class=\"" + tokenNameBuffer.toString() + (data != -1 ? "\"" : "");
		else
			tokenValue = "class=\"" + tokenValue + (data != -1 ? "\"" : "");
		
		// The value always starts with class=", so index 0 exists.
		return tokenValue.charAt(tokenValueIndex++);
	}

	
	/**
	 * Process a collection class name and any other class names resolved by
	 * the token resolver.
	 * 
	 * @param className Class name to resolve
	 * @return Resolved class name
	 */
	private String resolveClassName(String className) {
		// This rule runs before the resolver, so while it is active the resolver never sees
		// java.util.Vector.
		if (replaceVector && "java.util.Vector".equals(className))
			return "java.util.ArrayList";

		if (tokenResolver != null)
			return tokenResolver.resolveClassName(className);
		return null;
	}
	
	@Override
	public int read(char[] cbuf) throws IOException {
		return read(cbuf, 0, cbuf.length);
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		// Returns -1 only when no character was stored; a short count means the end of the stream
		// was reached.
		int charsRead = 0;
		for (int i=0; i<len; i++) {
			int nextChar = read();
			if (nextChar == -1)
				break;
			charsRead++;
			cbuf[off + i]=(char)nextChar;
		}
		return charsRead == 0 ? -1 : charsRead;
	}

	@Override
	public void close() throws IOException {
		pushbackReader.close();
	}

	@Override
	public long skip(long n) throws IOException {
		throw new RuntimeException("Operation Not Supported");
	}

	@Override
	public boolean ready() throws IOException {
		return pushbackReader.ready();
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public void mark(int readAheadLimit) throws IOException {
		throw new RuntimeException("Operation Not Supported");
	}

	@Override
	public void reset() throws IOException {
		throw new RuntimeException("Operation Not Supported");
	}
}
