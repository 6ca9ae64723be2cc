package com.renrarex.bpm.integration.ezpdfwf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hcm.lib.misc.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IntegrationServerTest {
	private static File home;
	private static int proxyPort;
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		proxyPort = ServerHarness.freePort();
		home = ServerHarness.newHome(proxyPort, ServerHarness.freePort());
		server = ServerHarness.startIntegrationServer(home, proxyPort);
	}

	@AfterClass
	public static void stopServer() {
		server.destroyForcibly();
	}

	private static Element transfer(String folder, String fileName, byte[] content) throws Exception {
		return ServerHarness.request(proxyPort, "<request command=\"transfer\"><folder>" + folder + "</folder><filename>"
				+ Base64.encodeObject(fileName) + "</filename><data>" + Base64.encodeBytes(content) + "</data></request>").getRootElement();
	}

	@Test
	public void transferStoresTheFileUnderTheNamedFolder() throws Exception {
		byte[] content = "문서 content".getBytes(StandardCharsets.UTF_8);
		Element answer = transfer(Base64.encodeObject("case1\\"), "a.txt", content);

		assertEquals("success", answer.getAttributeValue("result"));
		String folder = (String) Base64.decodeToObject(answer.getChildTextTrim("folder"));
		assertEquals(new File(home, "temp/case1").getAbsolutePath() + "/", folder);
		assertArrayEquals(content, Files.readAllBytes(new File(folder, "a.txt").toPath()));
		assertEquals("", answer.getChildText("data"));
	}

	@Test
	public void transferWithoutFolderStoresUnderANewId() throws Exception {
		Element answer = transfer("", "b.bin", new byte[] { 1, 2, 3 });

		assertEquals("success", answer.getAttributeValue("result"));
		File folder = new File((String) Base64.decodeToObject(answer.getChildTextTrim("folder")));
		assertEquals(new File(home, "temp").getAbsolutePath(), folder.getParent());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(folder, "b.bin").toPath()));
	}

	@Test
	public void shutdownAnswersAndEndsTheServer() throws Exception {
		int port = ServerHarness.freePort();
		File ownHome = ServerHarness.newHome(port, ServerHarness.freePort());
		Process ownServer = ServerHarness.startIntegrationServer(ownHome, port);

		Element answer = ServerHarness.request(port, "<request command=\"shutdown\"/>").getRootElement();

		assertEquals("success", answer.getAttributeValue("result"));
		assertTrue(ownServer.waitFor(30, TimeUnit.SECONDS));
	}

	@Test
	public void homeWithoutConfPrintsTheCheckAndExits() throws Exception {
		File emptyHome = Files.createTempDirectory("ezpdfbpm").toFile();
		File log = new File(emptyHome, "out.log");
		Process process = ServerHarness.start(emptyHome, log, Server4ezPDFWorkflow.class.getName());

		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		assertFalse(process.exitValue() == 0);
		assertTrue(Files.readString(log.toPath()).contains("Check the ${EZPDFBPM_HOME}/conf/renraRexIntegration.properties file's existence."));
	}
}
