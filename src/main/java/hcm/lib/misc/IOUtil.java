/*
 * Frames UTF-8 text on data streams with a four-byte length prefix, and wraps file copy, read and
 * size calls so that each IOException becomes an LDException. A message written by
 * sendMessageWithSpecialLength is read back whole by receiveMessageWithSpecialLength.
 */
package hcm.lib.misc;

import hcm.lib.exception.LDException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class IOUtil {

	public static void sendMessageWithSpecialLength(DataOutputStream out, String message) throws LDException {
		try {
			byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
			// The prefix counts bytes, not characters: for "héllo" it is 6, because é takes two
			// UTF-8 bytes, and it goes out big-endian as 00 00 00 06.
			out.writeInt(bytes.length);
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			throw new LDException("Sending a message fails.", e);
		}
	}

	public static String receiveMessageWithSpecialLength(DataInputStream in) throws LDException {
		try {
			int length = in.readInt();
			if (length < 0)
				throw new LDException("The message length " + length + " is not valid.");
			// readNBytes stops short only at end of stream, so a shorter array means the sender
			// closed before the whole message arrived.
			byte[] bytes = in.readNBytes(length);
			if (bytes.length < length)
				throw new EOFException();
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new LDException("Receiving a message fails.", e);
		}
	}

	public static void writeRaw2File(InputStream in, String path) throws LDException {
		try {
			// An existing file at path is overwritten, but a missing parent folder makes the copy
			// fail.
			Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new LDException("Writing the file " + path + " fails.", e);
		}
	}

	public static byte[] readRawFromFile(String path) throws LDException {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			throw new LDException("Reading the file " + path + " fails.", e);
		}
	}

	public static long getFileLength(String path) {
		// A missing file gives 0 here rather than an error.
		return new File(path).length();
	}
}
