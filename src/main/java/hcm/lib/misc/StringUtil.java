/*
 * Null-safe string checks: blank counts as empty, and two nulls count as equal.
 */
package hcm.lib.misc;

public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isEqual(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}
}
