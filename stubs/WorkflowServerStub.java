/*
 * A plain stand-in of the renraRex (ezPDF) Workflow server, an outside product that cannot be had here.
 * It speaks the text protocol of the client classes in draledex.pdf.renraRexWorkflow: one request a connection,
 * one answer in one write. It does real PDF work with PDFBox for the commands that the integration server's jobs
 * send (CONVERT, FORMPDF, and the plug-ins EmbedDoc, MergePDFFile, MakeBookmarkByFontInfo and GetPDFInfo);
 * any other plug-in only checks that its PDF= input exists.
 * Start: WorkflowServerStub [port]   (715 by default)
 */

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import draledex.pdf.renraRexWorkflow.WorkflowObj;

public class WorkflowServerStub {
	/** Parameter values travel as WorkflowObj.EncodeParam encodes them. */
	private static final WorkflowObj CODEC = new WorkflowObj();

	public static void main(String[] args) throws IOException {
		try (ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 715)) {
			System.out.println("renraRex Workflow stand-in listens on port " + server.getLocalPort());
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
	}

	private static void serve(Socket socket) {
		try (socket) {
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[1 << 16];
			int length = Math.max(in.read(buffer), 0);
			while (length > 0 && length < buffer.length && in.available() > 0)
				length += in.read(buffer, length, buffer.length - length);
			String answer = answer(new String(buffer, 0, length, StandardCharsets.UTF_8).trim());
			OutputStream out = socket.getOutputStream();
			out.write(answer.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			System.out.println("connection fails: " + e);
		}
	}

	static String answer(String request) {
		String[] parts = request.split("/");
		if (parts[0].startsWith("JOB ")) {
			String output = null;
			try {
				for (int i = 1; i < parts.length; i++) {
					String result = run(parts[i].trim());
					if (result != null)
						output = result;
				}
			} catch (Exception e) {
				return "RESULT STAT=-1 ERROR=" + CODEC.EncodeParam(String.valueOf(e.getMessage()));
			}
			return "RESULT STAT=0" + (output == null ? "" : " OUTPUT=" + CODEC.EncodeParam(output));
		}
		return "RESULT STAT=-1 ERROR=" + CODEC.EncodeParam("unknown request: " + request);
	}

	/** Runs one command of a job, "NAME KEY=value ...", and returns its OUTPUT or null. */
	static String run(String command) throws IOException {
		String[] words = command.split(" +");
		Map<String, String> p = new HashMap<>();
		for (int i = 1; i < words.length; i++) {
			int equals = words[i].indexOf('=');
			if (equals > 0)
				p.put(words[i].substring(0, equals), CODEC.DecodeParam(words[i].substring(equals + 1)).replace('\\', '/'));
		}
		String name = words[0].endsWith("PLUGIN") ? p.get("CMD") : words[0];
		switch (String.valueOf(name)) {
		case "CONVERT":
			writeText(p.get("PDF"), Files.readString(input(p, "DOC").toPath()));
			return null;
		case "FORMPDF":
			writeText(p.get("PDF"), Files.readString(input(p, "FORM").toPath()) + "\n" + Files.readString(input(p, "DATA").toPath()));
			return null;
		case "MergePDFFile":
			PDFMergerUtility merger = new PDFMergerUtility();
			for (int i = 1; i <= Integer.parseInt(p.get("COUNT")); i++)
				merger.addSource(input(p, "IN" + i));
			merger.setDestinationFileName(p.get("PDF"));
			merger.mergeDocuments(IOUtils.createMemoryOnlyStreamCache());
			return null;
		case "GetPDFInfo":
			try (PDDocument document = Loader.loadPDF(input(p, "PDF"))) {
				return String.valueOf(document.getNumberOfPages());
			}
		case "EmbedDoc":
		case "MakeBookmarkByFontInfo":
			File pdf = input(p, "PDF");
			try (PDDocument document = Loader.loadPDF(Files.readAllBytes(pdf.toPath()))) {
				if (name.equals("EmbedDoc"))
					embed(document, input(p, "IN"));
				else {
					PDDocumentOutline outline = new PDDocumentOutline();
					PDOutlineItem root = new PDOutlineItem();
					root.setTitle(p.get("ROOT"));
					root.setDestination(document.getPage(0));
					outline.addLast(root);
					document.getDocumentCatalog().setDocumentOutline(outline);
				}
				document.save(pdf);
			}
			return null;
		default:
			input(p, "PDF");
			return null;
		}
	}

	private static File input(Map<String, String> p, String key) throws IOException {
		File file = new File(String.valueOf(p.get(key)));
		if (!file.isFile())
			throw new FileNotFoundException(key + " " + file + " does not exist");
		return file;
	}

	private static void embed(PDDocument document, File in) throws IOException {
		PDComplexFileSpecification spec = new PDComplexFileSpecification();
		spec.setFile(in.getName());
		spec.setEmbeddedFile(new PDEmbeddedFile(document, new ByteArrayInputStream(Files.readAllBytes(in.toPath()))));
		PDEmbeddedFilesNameTreeNode files = new PDEmbeddedFilesNameTreeNode();
		files.setNames(Map.of(in.getName(), spec));
		PDDocumentNameDictionary names = new PDDocumentNameDictionary(document.getDocumentCatalog());
		names.setEmbeddedFiles(files);
		document.getDocumentCatalog().setNames(names);
	}

	/** The text in Helvetica, 50 lines a page; a character Helvetica cannot show becomes '?'. */
	private static void writeText(String pdf, String text) throws IOException {
		PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		String[] lines = text.split("\r\n|\r|\n", -1);
		try (PDDocument document = new PDDocument()) {
			PDPageContentStream content = null;
			for (int i = 0; i < lines.length; i++) {
				if (i % 50 == 0) {
					if (content != null) {
						content.endText();
						content.close();
					}
					PDPage page = new PDPage();
					document.addPage(page);
					content = new PDPageContentStream(document, page);
					content.beginText();
					content.setFont(font, 12);
					content.setLeading(14);
					content.newLineAtOffset(50, 740);
				}
				StringBuilder shown = new StringBuilder();
				for (char c : lines[i].toCharArray()) {
					try {
						font.encode(String.valueOf(c));
						shown.append(c);
					} catch (IllegalArgumentException e) {
						shown.append('?');
					}
				}
				content.showText(shown.toString());
				content.newLine();
			}
			content.endText();
			content.close();
			document.save(new File(pdf));
		}
	}
}
