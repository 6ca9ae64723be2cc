/*
 * Listens on a TCP port and gives each accepted connection its own PDFIntegrationWorker thread,
 * passing this server to the worker. main reads the port from the renrarex.workflow.proxy.port
 * property, found through the EZPDFBPM_HOME setting, binds it and then blocks in listen. A bad,
 * missing or unbindable port ends the JVM with status -1. The accept loop runs until beContinued
 * is cleared or accept throws, and then the listening socket is closed.
 */
package com.renrarex.bpm.integration.ezpdfwf;

import hcm.lib.exception.LDException;
import hcm.lib.misc.properties.HomeFetcher;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Server4ezPDFWorkflow {
	private ServerSocket serverSocket = null;
	/**
	 * Loop flag for listen, cleared by shutdown. It is only tested between accepts, so clearing it
	 * does not wake an accept that is already blocked.
	 */
	private boolean beContinued = true;

	public Server4ezPDFWorkflow(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	public void listen() {
		try {
			while(beContinued){
				// Blocks until a client connects. An IOException here leaves the loop and stops
				// the whole server, not just this connection.
				Socket _socket = serverSocket.accept();
				PDFIntegrationWorker _worker = new PDFIntegrationWorker(this, _socket);
				_worker.start();
			}
		} catch (IOException ex) {
			PDFLog.fatal("### PDF Integration Server fails due to the below.\n", ex);
		} finally {
			// The socket is nulled after close so a second close is never tried through this
			// field.
			if (serverSocket != null) {
				try {
					serverSocket.close();
					serverSocket = null;
				} catch (IOException ignore) { }
			}
		}
	}

	public void shutdown(){
		shutdown(true);
	}

	public void shutdown(boolean force){
		// The flag is cleared first, then there is a five second pause, then the JVM ends with
		// status -1.
		beContinued = false;

		try {
			Thread.sleep(5000);
		} catch (InterruptedException ignore) { }

		System.exit(-1);
	}

	public static void main(String[] args) {
		ServerSocket _serverSocket = null;

		String _proxyPort = null;
		try {
			_proxyPort = HomeFetcher.fetchProperty("EZPDFBPM_HOME", "/conf/renraRexIntegration.properties", "renrarex.workflow.proxy.port");
			// A non-numeric value, or a null one, makes parseInt throw NumberFormatException,
			// which the second catch below reports. For example "8080" binds port 8080.
			_serverSocket = new ServerSocket(Integer.parseInt(_proxyPort));
		} catch (IOException ex) {
			System.out.println("Check the [renrarex.workflow.proxy.port] property in ${EZPDFBPM_HOME}/conf/renraRexIntegration.properties.  The port # " + _proxyPort + " would not be opened.");
			System.exit(-1);
		} catch (NumberFormatException ex) {
			System.out.println("Check the [renrarex.workflow.proxy.port] property in ${EZPDFBPM_HOME}/conf/renraRexIntegration.properties.  The value '" + _proxyPort + "' is not valid.");
			System.exit(-1);
		} catch(LDException ex){
			System.out.println("Check the ${EZPDFBPM_HOME}/conf/renraRexIntegration.properties file's existence.\n--> " + ex.getMessage());
			System.exit(-1);
		}

		Server4ezPDFWorkflow _server = new Server4ezPDFWorkflow(_serverSocket);
		PDFLog.info("BPM Integrator with renraRex-Workflow is initialized and listen to the request from a client using Port# " + _proxyPort);
		_server.listen();
	}
}
