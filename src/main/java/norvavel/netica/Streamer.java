package norvavel.netica;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A loading and saving stream
 * <p>The Streamers of Netica-J wrap the file and memory streams 
 * of the Netica C API.
 */
public class Streamer {

	Environ parentEnv;
	long streamPtr;  // pointer for native code
	long inStreamStringOpaqueBufferPtr = 0; // only belongs to memStreams
	OutputStream outputStream = null;
	int bytesWritten = 0; // bytes of the memory stream already written to outputStream

	String streamerFileName = null; // stays null for memory streamers



	/**
	 * Create a streamer for a file.
	 */
	public Streamer(String filename) throws  NeticaException {
		this(filename, Environ.getDefaultEnviron());
	}


	/**
	 * Create a streamer for a file, owned by the given Environ.
	 */
	public Streamer(String filename, Environ env) 
				 throws NeticaException {

		parentEnv = env;

		this.streamPtr = NETICA.NewFileStream_ns(filename, 
		                                         parentEnv.envPtr, 
							 null);

		parentEnv.testForError();

		streamerFileName = filename;

		if (streamPtr == 0) {
			throw new NeticaException(NeticaException.CONSTRUCTION_FAILED_JAVAEXCEPTION, "Streamer: Construction failed.");
		};
		
		parentEnv.streamersOwned.add(this);
		Util.log("NETICA: created Streamer for file: " + filename);
	}


	/**
	 * Construct a Streamer from an existing InputStream.  The existing InputStream is 
     * read completely into an internal memory stream and then closed.
	 */

	public Streamer(InputStream inStream, String inputName, Environ env) 
			throws NeticaException {
		
		parentEnv = env;

		//read stream into a local buffer
		int nread = 0;
		byte buf[] = new byte[10000];

		ByteArrayOutputStream baos = new ByteArrayOutputStream(10000);

		byte bigByteBlock[];

		try {
			while (true) {
				nread = inStream.read(buf, 0, 10000);
				if (nread == -1)
					break;
				baos.write(buf, 0, nread);
			}

			inStream.close();

			bigByteBlock = baos.toByteArray();
			baos.close();
		} catch (IOException ioe) {
			try {
				inStream.close();
			} catch (IOException ignored) {
			}
			throw new NeticaException("Streamer(InputStream, String, Environ): IOException reading InputStream");
		}
		
		// associate the input with an internal memory stream
		this.streamPtr = NETICA.NewMemoryStream_ns( 
		   inputName, 
		   env.envPtr, 
			null);

		env.testForError();

		// set the memory stream's buffer contents
		inStreamStringOpaqueBufferPtr = 	NETICA.SetStreamContents_ns(
			this.streamPtr, 
			bigByteBlock, 
			true);

		env.testForError();

		env.streamersOwned.add(this);
	}



	/**
	  * Create a memory streamer where the contents of the stream are stored in 'outstream' after
	  * the file is completely written. The streamer must be closed in order for data to be available
	  * in 'outstream'.
	  */
	public Streamer(OutputStream outStream, String outputName, Environ env) 
      throws NeticaException {
		
		parentEnv = env;

		// cache off the output stream for later use, and create associated memory streams
		this.outputStream = outStream;

		this.streamPtr = NETICA.NewMemoryStream_ns(
		   outputName, 
		   env.envPtr, 
			null);

		env.testForError();

		env.streamersOwned.add(this);
	}


	public void finalize() throws NeticaException {
	  
	  if(streamPtr == 0) {
	    return;
	  }
	  
	  if(outputStream != null) {
	    this.flush();
            try {
				outputStream.close();
			} catch (IOException ioe) {
				throw new NeticaException("Streamer.finalize(): IOException closing outputStream");
			}
	  }

	  NETICA.DeleteStream_ns(streamPtr, inStreamStringOpaqueBufferPtr);
	  parentEnv.testForError();

	  parentEnv.streamersOwned.remove(this);
	  streamPtr = 0;
	}


   /**
   *  Manually write out a stream.
	*/
	public void flush() throws NeticaException {
	  
	  if(streamPtr == 0) {
	    return;
	  }

	  if(outputStream != null) {
	    
            try {
				byte buffer[] = NETICA.GetStreamContents_ns(streamPtr);
				if(buffer.length > bytesWritten) {
		  		outputStream.write(buffer, bytesWritten, buffer.length - bytesWritten);
		  		bytesWritten = buffer.length;
				}

				outputStream.flush();
			} catch (IOException ioe) {
				throw new NeticaException("Streamer.flush(): IOException flushing stream.");
			}
	  }
	}

    /**
	 * Inquire about the Environ associated with this streamer.
	 */
    public Environ getEnviron() throws NeticaException {
       return parentEnv;
    }
	
	
	/**
	* Get the name of the file that this streamer was opened to
	* @return the name of the file opened, or null for a memory streamer
	*/
	public String getFileName() throws NeticaException {
      return this.streamerFileName;
	}


	/**
	* Sets the password used to encrypt or decrypt this stream.
	*/
	public void setPassword (String password) throws NeticaException
	{
		if (streamPtr == 0) return;
		NETICA.SetStreamPassword_ns (streamPtr, password);
		parentEnv.testForError();
	}
	
	
	/**
	 * Close the specified streamer.
	 */
	public void close() throws NeticaException {
	   finalize();
	}

}
