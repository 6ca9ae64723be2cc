/*
 * A plain stand-in of the renraRex (ezPDF) Workflow server, an outside product that cannot be had here.
 * It speaks the text protocol of the client classes in draledex.pdf.renraRexWorkflow: one request a connection,
 * one answer in one write. It does real PDF work with PDFBox for the commands that the integration server's jobs
 * send (CONVERT, FORMPDF, and the plug-ins EmbedDoc, MergePDFFile, MakeBookmarkByFontInfo and GetPDFInfo);
 * any other plug-in only checks that its PDF= input exists. Background jobs wait in their queue (CONVERT, PLUGIN,
 * L_PLUGIN) and run in order; when one ends, its ONSUCCESS or ONERROR PARAM is put into message queue Q.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
	private static final AtomicInteger NEXT_JOB_ID = new AtomicInteger();
	private static final Map<Integer, Job> JOBS = new ConcurrentSkipListMap<>();
	private static final Map<String, BlockingQueue<Job>> QUEUES = new HashMap<>();
	private static final Map<String, BlockingQueue<String>> MESSAGES = new ConcurrentHashMap<>();

	/** A job: its commands, its handlers, and where it stands (stat 0 waiting or running, 1 done, -1 failed). */
	static class Job {
		final int id = NEXT_JOB_ID.incrementAndGet();
		final List<String> commands = new ArrayList<>();
		Map<String, String> onError = new HashMap<>(), onSuccess = new HashMap<>();
		volatile int stat, curCmd;
		volatile String error, output;
	}

	public static void main(String[] args) throws IOException {
		for (String name : new String[] { "CONVERT", "PLUGIN", "L_PLUGIN" }) {
			BlockingQueue<Job> queue = new LinkedBlockingQueue<>();
			QUEUES.put(name, queue);
			new Thread(() -> work(queue)).start();
		}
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
		} catch (Exception e) {
			System.out.println("connection fails: " + e);
		}
	}

	private static String answer(String request) throws InterruptedException {
		String[] words = request.split(" +");
		Map<String, String> p = params(request);
		switch (words[0]) {
		case "JOB":
			return job(request);
		case "STAT":
			Job job = JOBS.get(Integer.parseInt(p.get("JOBID")));
			if (job == null)
				return error("RESULT", "unknown job " + p.get("JOBID"));
			return job.stat == 0 ? "RESULT STAT=0 CURCMD=" + job.curCmd : job.stat == 1 ? "RESULT STAT=1" : error("RESULT", job.error);
		case "QLENGTH":
			return "QLENGTH LENGTH=" + (QUEUES.containsKey(words[1]) ? QUEUES.get(words[1]) : messages(words[1])).size();
		case "JOBINFO":
			if (words[1].equals("CANCEL"))
				return cancel(Integer.parseInt(p.get("JOBID")));
			List<String> entries = new ArrayList<>();
			for (Job each : JOBS.values())
				entries.add("/JOBID=" + each.id + " STAT=" + each.stat + " CMD=" + each.commands.get(0).split(" ")[0]);
			return "JOBINFO LENGTH=" + entries.size() + (words[1].equals("ENUM") ? String.join("", entries) : "");
		case "CLEAR":
			JOBS.values().removeIf(each -> each.stat != 0);
			return "RESULT STAT=0";
		case "PUT":
			String[] put = request.split(" +", 3);
			messages(words[1]).add(put.length > 2 ? put[2] : "");
			return "RESULT STAT=0";
		case "GET":
			String message = p.containsKey("BLOCK") ? messages(words[1]).poll(Integer.parseInt(p.get("BLOCK")), TimeUnit.SECONDS) : messages(words[1]).poll();
			return message == null ? "" : message;
		default:
			return error("RESULT", "unknown request: " + request);
		}
	}

	private static String error(String head, String message) {
		return head + " STAT=-1 ERROR=" + CODEC.EncodeParam(String.valueOf(message));
	}

	private static BlockingQueue<String> messages(String name) {
		return MESSAGES.computeIfAbsent(name, key -> new LinkedBlockingQueue<>());
	}

	/** "JOB SYNC=n [/ONERROR Q= PARAM=][/ONSUCCESS Q= PARAM=] /CMD ... /CMD ...": run now, or queue in the background. */
	private static String job(String request) {
		Job job = new Job();
		String[] parts = request.split("/");
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.startsWith("ONERROR "))
				job.onError = params(part);
			else if (part.startsWith("ONSUCCESS "))
				job.onSuccess = params(part);
			else
				job.commands.add(part);
		}
		if (job.commands.isEmpty())
			return error("RESULT", "no command");
		if ("1".equals(params(parts[0]).get("SYNC"))) {
			execute(job);
			return job.stat < 0 ? error("RESULT", job.error) : "RESULT STAT=0" + (job.output == null ? "" : " OUTPUT=" + CODEC.EncodeParam(job.output));
		}
		String queue = job.commands.get(0).split(" ")[0];
		JOBS.put(job.id, job);
		QUEUES.getOrDefault(queue, QUEUES.get("CONVERT")).add(job);
		return "RESULT JOBID=" + job.id;
	}

	private static String cancel(int id) {
		List<Job> cancelled = new ArrayList<>();
		for (BlockingQueue<Job> queue : QUEUES.values())
			for (Job job : queue)
				if ((id == -1 || job.id == id) && queue.remove(job))
					cancelled.add(job);
		for (Job job : cancelled) {
			job.error = "cancelled";
			job.stat = -1;
		}
		return id == -1 || !cancelled.isEmpty() ? "JOBINFO STAT=0" : error("JOBINFO", "job " + id + " is not waiting");
	}

	/** A queue's worker: its jobs in order, each handler's PARAM put into its Q at the end. */
	private static void work(BlockingQueue<Job> queue) {
		while (true) {
			try {
				Job job = queue.take();
				execute(job);
				Map<String, String> handler = job.stat == 1 ? job.onSuccess : job.onError;
				if (handler.containsKey("Q"))
					messages(handler.get("Q")).add(handler.getOrDefault("PARAM", ""));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void execute(Job job) {
		try {
			for (int i = 0; i < job.commands.size(); i++) {
				job.curCmd = i + 1;
				String output = run(job.commands.get(i));
				if (output != null)
					job.output = output;
			}
			job.stat = 1;
		} catch (Exception e) {
			job.error = String.valueOf(e.getMessage());
			job.stat = -1;
		}
	}

	/** The KEY=value words of a request or command, decoded. */
	private static Map<String, String> params(String command) {
		Map<String, String> p = new HashMap<>();
		for (String word : command.split(" +")) {
			int equals = word.indexOf('=');
			if (equals > 0)
				p.put(word.substring(0, equals), CODEC.DecodeParam(word.substring(equals + 1)));
		}
		return p;
	}

	/** Runs one command of a job, "NAME KEY=value ...", and returns its OUTPUT or null. */
	private static String run(String command) throws IOException {
		String word = command.split(" ")[0];
		Map<String, String> p = params(command);
		String name = word.endsWith("PLUGIN") ? p.get("CMD") : word;
		switch (String.valueOf(name)) {
		case "CONVERT":
			writeText(path(p, "PDF"), Files.readString(input(p, "DOC").toPath()));
			return null;
		case "FORMPDF":
			writeText(path(p, "PDF"), Files.readString(input(p, "FORM").toPath()) + "\n" + Files.readString(input(p, "DATA").toPath()));
			return null;
		case "MergePDFFile":
			PDFMergerUtility merger = new PDFMergerUtility();
			for (int i = 1; i <= Integer.parseInt(p.get("COUNT")); i++)
				merger.addSource(input(p, "IN" + i));
			merger.setDestinationFileName(path(p, "PDF"));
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

	private static String path(Map<String, String> p, String key) {
		return String.valueOf(p.get(key)).replace('\\', '/');
	}

	private static File input(Map<String, String> p, String key) throws IOException {
		File file = new File(path(p, key));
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
