/*
 * Encrypts and decrypts data with a key derived from a passphrase, using one algorithm, salt and
 * iteration count shared by every method, so output from any encrypt overload can be read back by
 * any decrypt overload given the same passphrase. The file overloads stream src to dst in
 * 1024-byte chunks through Cipher.update and then a final doFinal. The stream overloads read the
 * whole input into memory through streamToByteArray and pass the bytes to the byte-array
 * overloads, which handle the message in one doFinal call. The hex helpers convert between bytes
 * and upper-case two-digit hex text.
 */
package com.solralia.model;

import com.solralia.core.PHMException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class ProjectEncryptor {
	
	private static final String KEY_GENERATOR_ALGORITHM = "PBEWithMD5AndDES";
	private static final String TRANSFORMATION = "PBEWithMD5AndDES/CBC/PKCS5Padding";
	/**
	 * Salt and iteration count are constants rather than per-message values, so the ciphertext
	 * carries no parameters of its own; changing either one makes all previously written data
	 * undecryptable.
	 */
	private static final PBEParameterSpec PBE_SPEC = new PBEParameterSpec(new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 }, 10);
	
	/**
	 * Holds the class lock, so only one file encryption or file decryption runs at a time; any
	 * failure, including an error opening a stream, is wrapped in a plain Exception with the cause
	 * attached.
	 */
	public static synchronized void encrypt(final char[] passPhrase, final File src,final  File dst) throws Exception {
		// Init the security key
		final PBEKeySpec spec = new PBEKeySpec(passPhrase);
		
		try {
			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_GENERATOR_ALGORITHM);
			final SecretKey key = keyFactory.generateSecret(spec);

			// Perform the encryption
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, PBE_SPEC);

			// Open the file streams
			final FileInputStream fin = new FileInputStream(src);
			final FileOutputStream fout;
			// If dst cannot be opened, the already opened src stream is closed before rethrowing,
			// because the finally block below is not yet in force.
			try { fout = new FileOutputStream(dst); } catch (final IOException e) { fin.close(); throw e; }

			try {
				// Encrypt the data in chunks
				final byte[] buffer = new byte[1024];
				byte[] outBuffer = null;
				int bytesRead = 0;

				// update may hold back input that does not fill a cipher block and return null, so
				// only non-null results are written; the loop stops when read returns a
				// non-positive count.
				while ((bytesRead = fin.read(buffer)) > 0) {
					outBuffer = cipher.update(buffer, 0, bytesRead);
					if (outBuffer != null) {
						fout.write(outBuffer);
					}
				}

				// Write out the final block of the encrypted data
				outBuffer = cipher.doFinal();
				// doFinal flushes the held-back bytes and adds PKCS5 padding, so the output length
				// is the input length rounded up to the next multiple of 8, always adding at least
				// one byte; for example, 1024 plaintext bytes produce 1032.
				if (outBuffer != null) {
					fout.write(outBuffer);
				}
			} finally {
				// Tidy up the file streams
				fout.close();
				fin.close();
			}
		} catch (final Throwable t) {
			throw new Exception("Unable to encrypt", t);
		}
	}
	
	/**
	 * The whole stream is held in memory before encryption, so memory use grows with input size;
	 * the returned stream reads from the resulting array.
	 */
	public static InputStream encrypt(final char[] passPhrase, final InputStream inStream) throws IOException, PHMException{
		byte[] data = encrypt(passPhrase, streamToByteArray(inStream));
		return new ByteArrayInputStream(data);
	}
	
	/**
	 * Encrypts msg in a single doFinal call; each checked crypto exception is rethrown as
	 * AppException with the cause attached.
	 */
	public static byte [] encrypt(final char[] passPhrase, final byte[] msg) throws PHMException{
		// Init the security key
		try{
			final PBEKeySpec spec = new PBEKeySpec(passPhrase);
			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_GENERATOR_ALGORITHM);
			final SecretKey key = keyFactory.generateSecret(spec);
	
			// Perform the encryption
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, PBE_SPEC);		
			
			byte[] outBuffer = null;
			outBuffer = cipher.doFinal(msg);
			return outBuffer;
		}catch(NoSuchAlgorithmException ae){
			throw new AppException(null, "Unable to encrypt", ae);
		}catch(InvalidKeySpecException ke){
			throw new AppException(null, "Unable to encrypt", ke);
		}catch(NoSuchPaddingException ne){
			throw new AppException(null, "Unable to encrypt", ne);
		}catch(InvalidKeyException ike){
			throw new AppException(null, "Unable to encrypt", ike);
		}catch(InvalidAlgorithmParameterException iae){
			throw new AppException(null, "Unable to encrypt", iae);
		}catch(IllegalBlockSizeException ibe){
			throw new AppException(null, "Unable to encrypt", ibe);
		}catch(BadPaddingException be){
			throw new AppException(null, "Unable to encrypt", be);
		}
	}
	
	public static InputStream decrypt(final char[] passPhrase, final InputStream inStream) throws IOException, PHMException{
		byte[] data = decrypt(passPhrase, streamToByteArray(inStream));
		return new ByteArrayInputStream(data);
	}
	
	/**
	 * A wrong passphrase or damaged input usually shows up as BadPaddingException when the padding
	 * does not check out; an encMsg length that is not a multiple of 8 raises
	 * IllegalBlockSizeException.
	 */
	public static byte[] decrypt(final char[] passPhrase, final byte[] encMsg) throws PHMException{
		final PBEKeySpec spec = new PBEKeySpec(passPhrase);
		try{
			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_GENERATOR_ALGORITHM);
			final SecretKey key = keyFactory.generateSecret(spec);
	
			// Perform the decryption
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, PBE_SPEC);
	
	
			byte[] outBuffer = null;
	
			// Decrypt the whole message at once
			outBuffer = cipher.doFinal(encMsg);
	
			return outBuffer;
		}catch(NoSuchAlgorithmException ae){
			throw new AppException(null, "Unable to decrypt", ae);
		}catch(InvalidKeySpecException ke){
			throw new AppException(null, "Unable to decrypt", ke);
		}catch(NoSuchPaddingException ne){
			throw new AppException(null, "Unable to decrypt", ne);
		}catch(InvalidKeyException ike){
			throw new AppException(null, "Unable to decrypt", ike);
		}catch(InvalidAlgorithmParameterException iae){
			throw new AppException(null, "Unable to decrypt", iae);
		}catch(IllegalBlockSizeException ibe){
			throw new AppException(null, "Unable to decrypt", ibe);
		}catch(BadPaddingException be){
			throw new AppException(null, "Unable to decrypt", be);
		}
	}
	
	/**
	 * Mirrors the file encryption path in DECRYPT_MODE; a padding failure surfaces only at the
	 * final doFinal, after dst has been created and partly written.
	 */
	public static synchronized void decrypt(final char[] passPhrase, final File src,final  File dst) throws Exception {		
		final PBEKeySpec spec = new PBEKeySpec(passPhrase);

		try {			
			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_GENERATOR_ALGORITHM);
			final SecretKey key = keyFactory.generateSecret(spec);
			// Perform the decryption
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, PBE_SPEC);

			// Open the file streams
			final FileInputStream fin = new FileInputStream(src);
			final FileOutputStream fout;
			try { fout = new FileOutputStream(dst); } catch (final IOException e) { fin.close(); throw e; }

			try {
				// Decrypt the data in chunks
				final byte[] buffer = new byte[1024];
				byte[] outBuffer = null;
				int bytesRead = 0;

				// Output lags behind input because update keeps back the last block so that
				// doFinal can strip the padding; this is why the remaining plaintext is written
				// after the loop.
				while ((bytesRead = fin.read(buffer)) > 0) {
					outBuffer = cipher.update(buffer, 0, bytesRead);
					if (outBuffer != null) {
						fout.write(outBuffer);
					}
				}

				// Write out the final block of the decrypted data
				outBuffer = cipher.doFinal();
				if (outBuffer != null) {
					fout.write(outBuffer);
				}
			} finally {
				// Tidy up the file streams
				fout.close();
				fin.close();
			}
		} catch (final Throwable t) {
			throw new Exception("Unable to decrypt", t);
		}
	}
	
	/**
	 * Each byte is masked to 0..255 and written as exactly two upper-case hex digits, with a
	 * leading 0 below 16; for example, byte -1 becomes 255 and then FF, and byte 10 becomes 0A.
	 * Empty input yields an empty string.
	 */
	public static String getHexEncoded(final byte[] data) throws IOException {
		final StringBuilder sb = new StringBuilder();
		int bytecon = 0;
		for (int i = 0; i < data.length; i++) {
			bytecon = data[i] & 0xFF;
			
			if (bytecon < 16) {
				sb.append("0").append(Integer.toHexString(bytecon).toUpperCase());
			} else {
				sb.append(Integer.toHexString(bytecon).toUpperCase());
			}
		}

		return sb.toString();
	}
	
	/**
	 * Odd-length input gets a leading 0, so F0A is read as 0F0A and yields bytes 15 and 10. Each
	 * pair is parsed in base 16, and a non-hex character makes parseInt throw
	 * NumberFormatException.
	 */
	public static byte[] decodeHexString(String encMsg) throws Exception{
		//length should be even
		if( encMsg.length() % 2 != 0)
			encMsg = "0" + encMsg;
		final byte[] data = new byte[( encMsg.length() / 2 )];
		
		String hex = "";
		for(int i=0; i< data.length; i++){
			hex = encMsg.substring(2 * i, (2 * i) + 2); 
			data[i]=(byte)(Integer.parseInt(hex, 16));
		}
		
		return data;
	}
	
	/**
	 * Copies the stream into memory until read returns a non-positive count; inStream itself is
	 * not closed here.
	 */
	private static byte[] streamToByteArray(final InputStream inStream) throws IOException{
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try
		{
		    final byte[] buffer = new byte[1024];
		    int ret;
		    while ((ret = inStream.read(buffer)) > 0)
		    {
		        outStream.write(buffer, 0, ret);
		    }
		    return outStream.toByteArray();
		}
		finally {		    
		    outStream.close();
		}
		
	}

}
