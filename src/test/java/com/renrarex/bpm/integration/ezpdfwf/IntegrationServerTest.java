/*
 * Runs end-to-end tests of the integration server's transfer, merge, conversion, generate4RD and
 * shutdown commands over the length-framed socket protocol. The setup starts one integration
 * server and one workflow server once, as child JVMs on free ports with a fresh temporary home,
 * and every test uses them except the two that start their own process. Requests carry file and
 * folder names as Base64 of a serialized String and file contents as plain Base64. Answers are
 * decoded the same way, and the PDFs they hold are checked with PDFBox.
 */
package com.renrarex.bpm.integration.ezpdfwf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hcm.lib.misc.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IntegrationServerTest {
	/**
	 * The shared server's home: tests find stored files under its temp folder and write forms
	 * under work/form.
	 */
	private static File home;
	private static int proxyPort;
	private static Process server;
	private static Process workflowServer;

	@BeforeClass
	public static void startServer() throws Exception {
		proxyPort = ServerHarness.freePort();
		int workflowPort = ServerHarness.freePort();
		home = ServerHarness.newHome(proxyPort, workflowPort);
		// Each start returns only once its port accepts a connection, so the tests can send
		// requests at once.
		workflowServer = ServerHarness.startWorkflowServer(new File(home, "workflow.log"), workflowPort);
		server = ServerHarness.startIntegrationServer(home, proxyPort);
	}

	@AfterClass
	public static void stopServer() {
		// The processes are killed without a shutdown request, and their temporary home stays on
		// disk.
		server.destroyForcibly();
		workflowServer.destroyForcibly();
	}

	private static Element transfer(String folder, String fileName, byte[] content) throws Exception {
		// The caller must already have encoded folder, and an empty string lets the server choose
		// one. The file name is serialized and encoded here, and the content is sent as plain
		// Base64.
		return ServerHarness.request(proxyPort, "<request command=\"transfer\"><folder>" + folder + "</folder><filename>"
				+ Base64.encodeObject(fileName) + "</filename><data>" + Base64.encodeBytes(content) + "</data></request>").getRootElement();
	}

	/**
	 * Builds a one-page PDF with the text in 12-point Helvetica near the top left, so that page's
	 * extracted text is just that text.
	 */
	private static byte[] pdf(String text) throws Exception {
		try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPage page = new PDPage();
			document.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(document, page)) {
				content.beginText();
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				content.newLineAtOffset(50, 700);
				content.showText(text);
				content.endText();
			}
			document.save(out);
			return out.toByteArray();
		}
	}

	private static String text(PDDocument document, int page) throws Exception {
		PDFTextStripper stripper = new PDFTextStripper();
		// Setting the same start and end page limits extraction to that one page, counted from 1.
		stripper.setStartPage(page);
		stripper.setEndPage(page);
		return stripper.getText(document);
	}

	/**
	 * Unlike transfer, this takes the plain folder name; each file becomes a source element whose
	 * path attribute and text are both serialized and Base64-encoded, and erase is sent as the
	 * text "true" or "false".
	 */
	private static Element merge(String folder, String erase, String... fileNames) throws Exception {
		StringBuilder sources = new StringBuilder();
		for (String fileName : fileNames)
			sources.append("<source path=\"").append(Base64.encodeObject(folder)).append("\">").append(Base64.encodeObject(fileName)).append("</source>");
		return ServerHarness.request(proxyPort, "<request command=\"merge\"><command erase=\"" + erase + "\"/><sourcelist>" + sources
				+ "</sourcelist></request>").getRootElement();
	}

	private static Element generate4RD(String formName, String dataPath) throws Exception {
		// The output name is always out.pdf. The form is named only by its file name, which the
		// generate4RD test places under the home's work/form, while dataPath is a full path on the
		// server's disk.
		return ServerHarness.request(proxyPort, "<request command=\"generate4RD\"><command/><header><local name=\"" + Base64.encodeObject(dataPath)
				+ "\"/><converted name=\"" + Base64.encodeObject("out.pdf") + "\"/><form name=\"" + Base64.encodeObject(formName)
				+ "\"/></header></request>").getRootElement();
	}

	@Test
	public void transferStoresTheFileUnderTheNamedFolder() throws Exception {
		// Non-ASCII text in the content checks that the bytes are stored unchanged rather than
		// re-encoded.
		byte[] content = "문서 content".getBytes(StandardCharsets.UTF_8);
		// The trailing backslash comes back as a slash: the expected answer is the absolute path
		// of home/temp/case1 followed by "/".
		Element answer = transfer(Base64.encodeObject("case1\\"), "a.txt", content);

		assertEquals("success", answer.getAttributeValue("result"));
		String folder = (String) Base64.decodeToObject(answer.getChildTextTrim("folder"));
		assertEquals(new File(home, "temp/case1").getAbsolutePath() + "/", folder);
		assertArrayEquals(content, Files.readAllBytes(new File(folder, "a.txt").toPath()));
		// The data element must be present and empty, since a missing child would give null.
		assertEquals("", answer.getChildText("data"));
	}

	@Test
	public void transferWithoutFolderStoresUnderANewId() throws Exception {
		// With an empty folder the server picks the folder, so only its parent, home/temp, is
		// known in advance.
		Element answer = transfer("", "b.bin", new byte[] { 1, 2, 3 });

		assertEquals("success", answer.getAttributeValue("result"));
		File folder = new File((String) Base64.decodeToObject(answer.getChildTextTrim("folder")));
		assertEquals(new File(home, "temp").getAbsolutePath(), folder.getParent());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(folder, "b.bin").toPath()));
	}

	@Test
	public void shutdownAnswersAndEndsTheServer() throws Exception {
		// A separate server with its own home and ports, so shutting it down leaves the shared one
		// running; nothing is started on the workflow port it is given.
		int port = ServerHarness.freePort();
		File ownHome = ServerHarness.newHome(port, ServerHarness.freePort());
		Process ownServer = ServerHarness.startIntegrationServer(ownHome, port);

		Element answer = ServerHarness.request(port, "<request command=\"shutdown\"/>").getRootElement();

		assertEquals("success", answer.getAttributeValue("result"));
		// The process must exit within 30 seconds of answering.
		assertTrue(ownServer.waitFor(30, TimeUnit.SECONDS));
	}

	@Test
	public void homeWithoutConfPrintsTheCheckAndExits() throws Exception {
		// A fresh folder with no conf inside. ServerHarness.start is called directly because
		// startIntegrationServer would wait for a port that never opens and then throw.
		File emptyHome = Files.createTempDirectory("ezpdfbpm").toFile();
		File log = new File(emptyHome, "out.log");
		Process process = ServerHarness.start(emptyHome, log, Server4ezPDFWorkflow.class.getName());

		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		// Both a nonzero exit code and the hint about the missing properties file must appear.
		assertFalse(process.exitValue() == 0);
		assertTrue(Files.readString(log.toPath()).contains("Check the ${EZPDFBPM_HOME}/conf/renraRexIntegration.properties file's existence."));
	}

	@Test
	public void conversionAnswersThePDFWithItsBookmarkRootAndTheEmbeddedSource() throws Exception {
		byte[] document = "Quarterly report\nsecond line".getBytes(StandardCharsets.UTF_8);
		// The embed subcommand must give one answer that holds the PDF as Base64, its size, the
		// text on page 1, a first bookmark with the expected title and the original bytes attached
		// as report.txt.
		Element answer = ServerHarness.request(proxyPort, "<request command=\"conversion\"><command><subcommand>embed</subcommand></command><header><local name=\""
				+ Base64.encodeObject("report.txt") + "\"/><converted name=\"" + Base64.encodeObject("report.pdf") + "\"/></header><data>"
				+ Base64.encodeBytes(document) + "</data></request>").getRootElement();

		assertEquals("success", answer.getAttributeValue("result"));
		byte[] pdf = Base64.decode(answer.getChildText("data"));
		// The size attribute is compared as decimal text with the decoded byte count.
		assertEquals(Integer.toString(pdf.length), answer.getChild("header").getChild("converted").getAttributeValue("size"));
		try (PDDocument converted = Loader.loadPDF(pdf)) {
			assertTrue(text(converted, 1).contains("Quarterly report\nsecond line"));
			assertEquals("목차", converted.getDocumentCatalog().getDocumentOutline().getFirstChild().getTitle());
			assertArrayEquals(document, converted.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().get("report.txt").getEmbeddedFile().toByteArray());
		}
	}

	@Test
	public void mergeAnswersThePagesOfBothInOrderAndErasesTheSources() throws Exception {
		// Both PDFs go to the folder merge2, which the merge request then names again.
		transfer(Base64.encodeObject("merge2"), "a.pdf", pdf("alpha"));
		transfer(Base64.encodeObject("merge2"), "b.pdf", pdf("beta"));

		Element answer = merge("merge2", "true", "a.pdf", "b.pdf");

		assertEquals("success", answer.getAttributeValue("result"));
		try (PDDocument merged = Loader.loadPDF(Base64.decode(answer.getChildText("data")))) {
			assertEquals(2, merged.getNumberOfPages());
			assertEquals("alpha", text(merged, 1).trim());
			assertEquals("beta", text(merged, 2).trim());
		}
		// With erase=true the transferred sources must be gone from home/temp/merge2 after the
		// merge.
		assertFalse(new File(home, "temp/merge2/a.pdf").exists());
		assertFalse(new File(home, "temp/merge2/b.pdf").exists());
	}

	@Test
	public void mergeOfOneFileAnswersItUnchanged() throws Exception {
		byte[] alone = pdf("alone");
		transfer(Base64.encodeObject("merge1"), "a.pdf", alone);

		Element answer = merge("merge1", "false", "a.pdf");

		assertEquals("success", answer.getAttributeValue("result"));
		// One source with erase=false must come back byte for byte as uploaded, not as a rewritten
		// copy.
		assertArrayEquals(alone, Base64.decode(answer.getChildText("data")));
	}

	@Test
	public void generate4RDAnswersThePDFOfTheFormAndTheData() throws Exception {
		// The space in the form's file name is kept in the request and must still resolve on the
		// server.
		File form = new File(home, "work/form/invoice form.txt");
		form.getParentFile().mkdirs();
		Files.writeString(form.toPath(), "Invoice form");
		Element stored = transfer(Base64.encodeObject("rd"), "invoice-data.txt", "customer Kim".getBytes(StandardCharsets.UTF_8));
		// The answer's folder ends with a slash, as the first transfer test checks, so appending
		// the file name gives the full data path.
		String data = Base64.decodeToObject(stored.getChildTextTrim("folder")) + "invoice-data.txt";

		Element answer = generate4RD("invoice form.txt", data);

		assertEquals("success", answer.getAttributeValue("result"));
		byte[] pdf = Base64.decode(answer.getChildText("data"));
		assertEquals(Integer.toString(pdf.length), answer.getChild("header").getChild("converted").getAttributeValue("size"));
		try (PDDocument generated = Loader.loadPDF(pdf)) {
			String text = text(generated, 1);
			assertTrue(text.contains("Invoice form") && text.contains("customer Kim"));
		}

		// A form name with no file under work/form must answer fail.
		assertEquals("fail", generate4RD("absent.txt", data).getAttributeValue("result"));
	}
}
