/*
 * Static front end over log4j 1.x: one call loads an XML configuration, and every other method
 * resolves the named Logger on each call, then either tests a level or writes a message at it. The
 * level tests let callers skip building costly messages when that level is off. Loading the
 * configuration first decides which appenders and levels these calls reach.
 */
package hcm.lib.misc;

import hcm.lib.exception.LDException;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class LogUtil {

	public static void loadConfigurationXml(String xmlFile) throws LDException {
		// Checking the path first turns a missing file into a checked LDException instead of
		// leaving it to log4j's configurator.
		if (!new File(xmlFile).isFile())
			throw new LDException("The log configuration " + xmlFile + " does not exist.");

		DOMConfigurator.configure(xmlFile);
	}

	public static boolean isDebugEnabled(String confXmlFile, String logName) {
		return Logger.getLogger(logName).isDebugEnabled();
	}

	public static boolean isInfoEnabled(String confXmlFile, String logName) {
		return Logger.getLogger(logName).isInfoEnabled();
	}

	public static boolean isWarnEnabled(String confXmlFile, String logName) {
		// Logger has no isWarnEnabled, so WARN, ERROR and FATAL are tested through isEnabledFor
		// with the matching Level.
		return Logger.getLogger(logName).isEnabledFor(Level.WARN);
	}

	public static boolean isErrorEnabled(String confXmlFile, String logName) {
		return Logger.getLogger(logName).isEnabledFor(Level.ERROR);
	}

	public static boolean isFatalEnabled(String confXmlFile, String logName) {
		return Logger.getLogger(logName).isEnabledFor(Level.FATAL);
	}

	public static void debug(String confXmlFile, String logName, Object msg) {
		Logger.getLogger(logName).debug(msg);
	}

	public static void debug(String confXmlFile, String logName, Object msg, Throwable throwable) {
		Logger.getLogger(logName).debug(msg, throwable);
	}

	public static void info(String confXmlFile, String logName, Object msg) {
		Logger.getLogger(logName).info(msg);
	}

	public static void info(String confXmlFile, String logName, Object msg, Throwable throwable) {
		Logger.getLogger(logName).info(msg, throwable);
	}

	public static void warn(String confXmlFile, String logName, Object msg) {
		Logger.getLogger(logName).warn(msg);
	}

	public static void warn(String confXmlFile, String logName, Object msg, Throwable throwable) {
		Logger.getLogger(logName).warn(msg, throwable);
	}

	public static void error(String confXmlFile, String logName, Object msg) {
		Logger.getLogger(logName).error(msg);
	}

	public static void error(String confXmlFile, String logName, Object msg, Throwable throwable) {
		Logger.getLogger(logName).error(msg, throwable);
	}

	public static void fatal(String confXmlFile, String logName, Object msg) {
		Logger.getLogger(logName).fatal(msg);
	}

	public static void fatal(String confXmlFile, String logName, Object msg, Throwable throwable) {
		Logger.getLogger(logName).fatal(msg, throwable);
	}

	public static void fatal(String confXmlFile, String logName, LDException exc) {
		// The exception's own message becomes the log text, and the exception is also passed so
		// its stack trace is written.
		Logger.getLogger(logName).fatal(exc.getMessage(), exc);
	}
}
