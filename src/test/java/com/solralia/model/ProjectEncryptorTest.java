/*
 * Round-trips a small XML project document through ProjectEncryptor. It encrypts the document to a
 * file with one password and checks that the plain text is hidden. It then decrypts to a new file
 * that must match the input byte for byte. Finally it expects decrypting the same bytes with a
 * different password to throw.
 */
package com.solralia.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A project file saved with a write password is encrypted and only the same password reads it back. */
class ProjectEncryptorTest {

	@Test
	void encryptedProjectFileReadsBackOnlyWithItsPassword(@TempDir Path dir) throws Exception {
		byte[] xml = "<?xml version=\"1.0\"?><java><object class=\"Project\"/></java>".getBytes(StandardCharsets.UTF_8);
		File plain = dir.resolve("p.xml").toFile(), enc = dir.resolve("p.svm").toFile(), back = dir.resolve("back.xml").toFile();
		Files.write(plain.toPath(), xml);

		ProjectEncryptor.encrypt("secret".toCharArray(), plain, enc);
		// ISO-8859-1 maps every byte to exactly one char, so any byte sequence decodes and the
		// word would be found if it had survived unencrypted.
		assertFalse(new String(Files.readAllBytes(enc.toPath()), StandardCharsets.ISO_8859_1).contains("Project"));
		ProjectEncryptor.decrypt("secret".toCharArray(), enc, back);
		assertArrayEquals(xml, Files.readAllBytes(back.toPath()));

		assertThrows(Exception.class, () -> ProjectEncryptor.decrypt("wrong".toCharArray(), Files.readAllBytes(enc.toPath())));
	}
}
