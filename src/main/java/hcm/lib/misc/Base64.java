/*
 * Converts between bytes or serialized objects and Base64 text, turning every failure into an
 * LDException that keeps the cause. decode accepts MIME-style input, encodeBytes writes unwrapped
 * standard Base64, and the object pair runs Java serialization through those two.
 */
package hcm.lib.misc;

import hcm.lib.exception.LDException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Base64 {

	public static byte[] decode(String data) throws LDException {
		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
			// so wrapped text still decodes.
			return java.util.Base64.getMimeDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new LDException("The data is not Base64.", e);
		}
	}

	public static String encodeBytes(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static Object decodeToObject(String data) throws LDException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decode(data)))) {
			// The filter lets only java.lang.String through, so a stream holding any other class
			// fails with an IOException and comes back as LDException.
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new LDException("The data is not a serialized object in Base64.", e);
		}
	}

	public static String encodeObject(Serializable object) throws LDException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new LDException("The object cannot be serialized.", e);
		}
		// The bytes are read only after the try block has closed the stream, which flushes what
		// ObjectOutputStream still buffers.
		return encodeBytes(bytes.toByteArray());
	}
}
