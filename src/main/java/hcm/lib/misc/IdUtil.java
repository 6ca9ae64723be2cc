/*
 * Returns a fresh random (version 4) UUID in its 36-character text form.
 */
package hcm.lib.misc;

import java.util.UUID;

public class IdUtil {

	public static String getDefault() {
		return UUID.randomUUID().toString();
	}
}
