/*
 * Static logging facade: when the class is initialized it loads a log configuration XML whose
 * absolute path is built from the EZPDFBPM_HOME key, then passes each level check and log call to
 * LogUtil with that file path and one fixed logger name. All methods share these two static
 * values.
 */
package com.renrarex.bpm.integration.ezpdfwf;

import hcm.lib.exception.LDException;
import hcm.lib.misc.LogUtil;
import hcm.lib.misc.properties.HomeFetcher;

public class PDFLog {
	/**
	 * Stays null until the static block resolves it, and each LogUtil call passes it to pick the
	 * configuration.
	 */
	private static String confXmlFile = null;
	
	private static String logName = "com.renrarex.bpm.integration.ezpdfwf";

	static {
		try {
			confXmlFile = HomeFetcher.makeAbsolutePath("EZPDFBPM_HOME", "/conf/renraRexIntegrationLog.xml");
			LogUtil.loadConfigurationXml(confXmlFile);
		} catch (LDException e) {
			System.err.println("\n\nERROR... in loading renraRex Integration Log Configuration XML.\n\n");
			// Rethrowing unchecked makes class initialization fail, so a bad configuration stops
			// all use of the class; later access to it raises NoClassDefFoundError.
			throw new RuntimeException("Fails to loading renraRex Integration Log Configuration XML.", e);
		}
	}

	public static boolean isDebugEnabled() {
		return LogUtil.isDebugEnabled(confXmlFile, logName);
	}

	public static boolean isInfoEnabled() {
		return LogUtil.isInfoEnabled(confXmlFile, logName);
	}

	public static boolean isWarnEnabled() {
		return LogUtil.isWarnEnabled(confXmlFile, logName);
	}

	public static boolean isErrorEnabled() {
		return LogUtil.isErrorEnabled(confXmlFile, logName);
	}

	public static boolean isFatalEnabled() {
		return LogUtil.isFatalEnabled(confXmlFile, logName);
	}

	public static void debug(Object msg) {
		LogUtil.debug(confXmlFile, logName, msg);
	}

	public static void debug(Object msg, Throwable throwable) {
		LogUtil.debug(confXmlFile, logName, msg, throwable);
	}

	public static void info(Object msg) {
		LogUtil.info(confXmlFile, logName, msg);
	}

	public static void info(Object msg, Throwable throwable) {
		LogUtil.info(confXmlFile, logName, msg, throwable);
	}

	public static void warn(Object msg) {
		LogUtil.warn(confXmlFile, logName, msg);
	}

	public static void warn(Object msg, Throwable throwable) {
		LogUtil.warn(confXmlFile, logName, msg, throwable);
	}

	public static void error(Object msg) {
		LogUtil.error(confXmlFile, logName, msg);
	}

	public static void error(Object msg, Throwable throwable) {
		LogUtil.error(confXmlFile, logName, msg, throwable);
	}

	public static void fatal(Object msg) {
		LogUtil.fatal(confXmlFile, logName, msg);
	}

	public static void fatal(Object msg, Throwable throwable) {
		LogUtil.fatal(confXmlFile, logName, msg, throwable);
	}

	/**
	 * LDException overload: the exception goes to LogUtil without a separate message.
	 */
	public static void fatal(LDException exc) {
		LogUtil.fatal(confXmlFile, logName, exc);
	}

}
