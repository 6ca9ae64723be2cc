/*
 * Finds a file under a directory named by an environment variable and reads one key from it as a
 * Java properties file.
 */
package hcm.lib.misc.properties;

import hcm.lib.exception.LDException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HomeFetcher {

	public static String makeAbsolutePath(String homeVariable, String relativePath) throws LDException {
		String home = System.getenv(homeVariable);
		if (home == null || home.length() == 0)
			throw new LDException("The environment variable " + homeVariable + " is not set.");

		// The two parts are joined with no separator, so relativePath needs its leading one: home
		// /opt/app plus /conf/a.properties gives /opt/app/conf/a.properties.
		return home + relativePath;
	}

	public static String fetchProperty(String homeVariable, String relativeFile, String key) throws LDException {
		String path = makeAbsolutePath(homeVariable, relativeFile);
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		} catch (IOException e) {
			throw new LDException("The file " + path + " cannot be read.", e);
		}
		// Returns null when the key is absent, and the file is read again on every call.
		return properties.getProperty(key);
	}
}
