/*
 * Starts child JVMs that share this JVM's class path and write all their output to a log, on free
 * ports and with a temporary home holding conf files, and sends one-shot framed requests to them.
 * The two start helpers return only after the child's port accepts a connection.
 */
package com.renrarex.bpm.integration.ezpdfwf;

import hcm.lib.misc.IOUtil;
import hcm.lib.misc.XMLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.jdom.Document;

/** Starts the integration server (and the stand-in Workflow server) as child JVMs on free ports of this machine. */
public class ServerHarness {

	public static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port, which is read and then released when
		// the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static Process start(File home, File log, String mainClass, String... args) throws Exception {
		// Five fixed entries come before the arguments: this JVM's java binary, UTF-8 as the
		// default encoding, -cp with the class path, and the main class.
		String[] command = new String[5 + args.length];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		command[1] = "-Dfile.encoding=UTF-8";
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		command[4] = mainClass;
		System.arraycopy(args, 0, command, 5, args.length);
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
		// With no home the variable is not set here, so the child sees whatever value this JVM's
		// environment already holds.
		if (home != null)
			builder.environment().put("EZPDFBPM_HOME", home.getAbsolutePath());
		return builder.start();
	}

	public static void waitForPort(int port, Process process) throws Exception {
		// Up to 200 tries 100 ms apart, about 20 seconds, stopping early once the process has
		// exited; a failed connect means nothing listens yet.
		for (int i = 0; i < 200 && process.isAlive(); i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("nothing listens on port " + port);
	}

	/** A home folder with conf/ pointing the integration server at its proxy port and the Workflow server's port. */
	public static File newHome(int proxyPort, int workflowPort) throws Exception {
		File home = Files.createTempDirectory("ezpdfbpm").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		// The log settings are copied from home/conf, relative to this JVM's working folder.
		Files.copy(Paths.get("home/conf/renraRexIntegrationLog.xml"), new File(conf, "renraRexIntegrationLog.xml").toPath());
		Files.writeString(new File(conf, "renraRexIntegration.properties").toPath(),
				"renrarex.workflow.server.ip=127.0.0.1\nrenrarex.workflow.server.port=" + workflowPort
						+ "\nrenrarex.workflow.proxy.port=" + proxyPort + "\n");
		return home;
	}

	public static Process startIntegrationServer(File home, int proxyPort) throws Exception {
		Process server = start(home, new File(home, "server.log"), Server4ezPDFWorkflow.class.getName());
		waitForPort(proxyPort, server);
		return server;
	}

	public static Process startWorkflowServer(File log, int port) throws Exception {
		// The workflow server's main class is in the default package and takes the port as its
		// only argument; it needs no home.
		Process workflowServer = start(null, log, "WorkflowServerStub", Integer.toString(port));
		waitForPort(port, workflowServer);
		return workflowServer;
	}

	/** One framed XML request to the integration server, and its framed answer. */
	public static Document request(int proxyPort, String xml) throws Exception {
		// Each request opens its own connection and reads exactly one framed answer.
		try (Socket socket = new Socket("127.0.0.1", proxyPort)) {
			IOUtil.sendMessageWithSpecialLength(new DataOutputStream(socket.getOutputStream()), xml);
			return XMLUtil.buildFromString(IOUtil.receiveMessageWithSpecialLength(new DataInputStream(socket.getInputStream())));
		}
	}
}
