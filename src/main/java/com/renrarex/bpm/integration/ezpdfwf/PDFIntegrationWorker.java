/*
 * Serves one client connection per thread. It reads a single length-framed XML request from the
 * socket, picks a handler from the root element's command attribute, and writes the same document
 * back with a result attribute added and, for commands that produce a file, Base64 file data.
 * Handlers stage files in per-request folders under EZPDFBPM_HOME, call the external PDF server
 * whose address the static initializer loads once for all workers, and then delete what they
 * staged. Client-named paths are checked by keepInFolder before files are written or the PDF
 * server is called. Once a handler returns or throws, run closes the streams and the socket, so
 * each connection carries one request.
 */
package com.renrarex.bpm.integration.ezpdfwf;

import hcm.lib.exception.LDException;
import hcm.lib.misc.Base64;
import hcm.lib.misc.IOUtil;
import hcm.lib.misc.IdUtil;
import hcm.lib.misc.StringUtil;
import hcm.lib.misc.XMLUtil;
import hcm.lib.misc.properties.HomeFetcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

import draledex.pdf.renraRexWorkflow.GenPDF;
import draledex.pdf.renraRexWorkflow.GenPDF4RD;
import draledex.pdf.renraRexWorkflow.ManPDF;

public class PDFIntegrationWorker extends Thread {
	/**
	 * Used only by the shutdown command, to stop the owning server after the reply has been
	 * written.
	 */
	private Server4ezPDFWorkflow server = null;
	private Socket socket = null;

	/**
	 * Shared by every worker and set once when the class loads; each conversion or merge builds
	 * its GenPDF, GenPDF4RD or ManPDF client from these two values.
	 */
	private static String EZPDFWORKFLOW_SERVER_IP = null;
	private static int EZPDFWORKFLOW_SERVER_PORT = 0;

	public PDFIntegrationWorker(Server4ezPDFWorkflow server, Socket socket) {
		this.server = server;
		this.socket = socket;
	}

	static {
		// Kept outside the try so the NumberFormatException message can show the raw text that
		// failed to parse. Either failure ends the whole process with exit code -1, so no worker
		// ever runs with an unset address or port.
		String str = null;
		try {
			EZPDFWORKFLOW_SERVER_IP = HomeFetcher.fetchProperty("EZPDFBPM_HOME", "/conf/renraRexIntegration.properties", "renrarex.workflow.server.ip");

			str = HomeFetcher.fetchProperty("EZPDFBPM_HOME", "/conf/renraRexIntegration.properties", "renrarex.workflow.server.port");
			EZPDFWORKFLOW_SERVER_PORT = Integer.parseInt(str);

		} catch (NumberFormatException e) {
			System.out.println("Check the [renrarex.workflow.server.port] property in ${EZPDFBPM_HOME}/conf/renraRexIntegration.properties.  The value '" + str + "' is not valid.");
			System.exit(-1);
		} catch (LDException e) {
			System.out.println("Check the ${EZPDFBPM_HOME}/conf/renraRexIntegration.properties file's existence.\n--> " + e.getMessage());
			System.exit(-1);
		}
	}

	/**
	 * Handles exactly one request. LDException and IOException from reading or from a handler are
	 * logged here rather than rethrown, and the finally block still closes everything.
	 */
	public void run() {
		DataInputStream in = null;
		DataOutputStream out = null;
		try {
			String requestXml = null;
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

			requestXml = IOUtil.receiveMessageWithSpecialLength(in);
			Document requestDoc = XMLUtil.buildFromString(requestXml);
			if (!StringUtil.isEmpty(requestXml)) {
				PDFLog.info("The Request from Client is received completely.");

				PDFLog.debug("Request Message #######################################");
				PDFLog.debug(XMLUtil.outputString(requestDoc, true));
				PDFLog.debug("#######################################################");

				// A command value that matches none of these names gets no reply at all; the
				// connection is just closed.
				if (StringUtil.isEqual(requestDoc.getRootElement().getAttribute("command").getValue(), "conversion"))
					convert2PDF(requestDoc, out);
				else if (StringUtil.isEqual(requestDoc.getRootElement().getAttribute("command").getValue(), "transfer"))
					storeFile(requestDoc, out);
				else if (StringUtil.isEqual(requestDoc.getRootElement().getAttribute("command").getValue(), "merge"))
					mergePDF(requestDoc, out);
				else if (StringUtil.isEqual(requestDoc.getRootElement().getAttribute("command").getValue(), "generate4RD"))
					generate2PDF4RD(requestDoc, out);
				else if (StringUtil.isEqual(requestDoc.getRootElement().getAttribute("command").getValue(), "shutdown"))
					shutDownServer(requestDoc, out);

				requestXml = null;
				requestDoc = null;

			} else
				System.out.println("EMPTY Request XML");
		} catch (IOException e) {
			PDFLog.fatal("Handling of In/Out Stream fails...", e);
		} catch (LDException e) {
			PDFLog.fatal(e);
		} finally {
			// Each close swallows its own IOException so that a failure closing one stream does
			// not leave the others or the socket open.
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					;
				}

			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					;
				}

			if (socket != null)
				try {
					socket.close();
				} catch (IOException e) {
					;
				}
		}
	}

	/**
	 * The success reply is sent before server.shutdown is called so that the client gets its
	 * answer before the server stops.
	 */
	private void shutDownServer(Document request, DataOutputStream dos) throws LDException {
		PDFLog.info("shutDown is invoked...");
		Element root = request.getRootElement();

		root.setAttribute("result", "success");
		IOUtil.sendMessageWithSpecialLength(dos, XMLUtil.outputString(request, true));

		server.shutdown();

	}

	private void storeFile(Document request, DataOutputStream dos) throws LDException {
		PDFLog.info("storeFile is invoked...");

		Element root = null;
		try {
			root = request.getRootElement();
			String subfolder = XMLUtil.getValue(root.getChild("folder"));
			// With no folder given, a fresh id becomes the folder name. Otherwise the decoded name
			// is normalised: for example "a\b\" becomes "a/b/" and then "a/b", because only the
			// last trailing slash is trimmed.
			if (StringUtil.isEmpty(subfolder))
				subfolder = IdUtil.getDefault();
			else {
				subfolder = (String) Base64.decodeToObject(subfolder);
				subfolder = subfolder.replace('\\', '/');
				if (subfolder.endsWith("/"))
					subfolder = subfolder.substring(0, subfolder.lastIndexOf("/"));
			}

			String fileName = XMLUtil.getValue(root.getChild("filename"));
			fileName = (String) Base64.decodeToObject(fileName);

			// Both the folder and the file path are checked before anything is created, so a name
			// such as "../x" is rejected before mkdirs or the write happens.
			String folderPath = keepInFolder(HomeFetcher.makeAbsolutePath("EZPDFBPM_HOME", "/temp/"), HomeFetcher.makeAbsolutePath("EZPDFBPM_HOME", "/temp/" + subfolder + "/"));

			File folder = new File(folderPath);
			folder.mkdirs();

			String targetPath = keepInFolder(folderPath, folderPath + fileName);

			byte srcContent[] = Base64.decode(root.getChild("data").getTextTrim());

			IOUtil.writeRaw2File(new ByteArrayInputStream(srcContent), targetPath);

			// The uploaded bytes are cleared so they are not echoed back. The folder element then
			// carries the absolute folder path, Base64-encoded and marked relative="false", which
			// a later merge request can name as its source path.
			root.getChild("data").setText("");
			root.getChild("folder").setAttribute("relative", "false").setText(Base64.encodeObject(folderPath));

			root.setAttribute("result", "success");

			PDFLog.info("storeFile is performed successfully.");
			IOUtil.sendMessageWithSpecialLength(dos, XMLUtil.outputString(request, true));

		} catch (LDException e) {
			// On failure the reply is still sent, with data cleared and result "fails", before the
			// exception is logged and rethrown to run.
			root.getChild("data").setText("");
			root.setAttribute("result", "fails");

			IOUtil.sendMessageWithSpecialLength(dos, XMLUtil.outputString(request, true));

			PDFLog.fatal("convert2PDF fails.", e);

			throw e;
		}
	}

	/**
	 * The folder comes only from the first source's path attribute, so every source file is read
	 * from that one folder under /temp/.
	 */
	private void mergePDF(Document request, DataOutputStream dos) throws LDException {
		PDFLog.info("mergePDF is invoked...");
		try {
			Element root = request.getRootElement();
			boolean eraseFiles = false;
			// The command element is removed only when erase is "true"; otherwise it stays in the
			// reply.
			if (StringUtil.isEqual(XMLUtil.getValue(root.getChild("command").getAttribute("erase")), "true")) {
				eraseFiles = true;
				root.removeChild("command");
			}

			List sourceList = root.getChild("sourcelist").getChildren("source");
			String sourceFolderName = null;
			String[] sourceFileNames = new String[sourceList.size()];

			Element sourceElement = null;
			for (int i = 0; i < sourceList.size(); i++) {
				sourceElement = (Element) sourceList.get(i);

				if (i == 0)
					sourceFolderName = (String) Base64.decodeToObject(XMLUtil.getValue(sourceElement.getAttribute("path")));

				sourceFileNames[i] = (String) Base64.decodeToObject(XMLUtil.getValue(sourceElement));
			}
			root.removeChild("sourcelist");
			sourceFolderName = keepInFolder(HomeFetcher.makeAbsolutePath("EZPDFBPM_HOME", "/temp/"), HomeFetcher.makeAbsolutePath("EZPDFBPM_HOME", "/temp/" + sourceFolderName + "/"));

			// Builds the pipe-separated list that ManPDF expects. For folder "/h/temp/x/" and
			// sources a.pdf and b.pdf it gives "/h/temp/x/a.pdf|/h/temp/x/b.pdf". keepInFolder is
			// called here only for its check: any name escaping the folder throws before any merge
			// starts.
			StringBuffer joined = new StringBuffer();
			for (int i = 0; i < sourceFileNames.length; i++) {
				keepInFolder(sourceFolderName, sourceFolderName + sourceFileNames[i]);
				if (i > 0)
					joined.append("|");

				joined.append(sourceFolderName).append(sourceFileNames[i]);
			}

			String targetFileName = sourceFolderName + IdUtil.getDefault() + ".pdf";

			int mergeResult = -1;

			// A single source is just copied to the target name and counted as result 0, so the
			// PDF server is not called.
			if (sourceFileNames.length == 1) {
				byte srcContent[] = IOUtil.readRawFromFile(sourceFolderName + sourceFileNames[0]);
				IOUtil.writeRaw2File(new ByteArrayInputStream(srcContent), targetFileName);
				mergeResult = 0;
			} else {
				ManPDF manPdf = new ManPDF(EZPDFWORKFLOW_SERVER_IP, EZPDFWORKFLOW_SERVER_PORT);
				mergeResult = manPdf.MergePDFFile(targetFileName, joined.toString());
			}

			// Any result of 0 or more counts as success, and the merged file is returned in a new
			// data element.
			if (mergeResult > -1) {
				PDFLog.info("mergePDF is performed successfully.");
				root.setAttribute("result", "success");

				byte resultContent[] = IOUtil.readRawFromFile(targetFileName);

				root.addContent(new Element("data").setText(Base64.encodeBytes(resultContent)));

				IOUtil.sendMessageWithSpecialLength(dos, XMLUtil.outputString(request, true));

			} else {
				PDFLog.info("mergePDF is failed.");
				root.setAttribute("result", "fail");

				IOUtil.sendMessageWithSpecialLength(dos, XMLUtil.outputString(request, true));

			}

			// Source files are deleted only when erase was requested. The merged target is always
			// deleted, and the folder's delete succeeds only once it is empty.
			if (eraseFiles) {
				for (int i = 0; i < sourceFileNames.length; i++) {
					String fileName = sourceFolderName + sourceFileNames[i];
					File file = new File(fileName);
					file.delete();
				}
			}

			File targetFile = new File(targetFileName);
			targetFile.delete();

			File sourceFolder = new File(sourceFolderName);
			sourceFolder.delete();
		} catch (LDException e) {
			PDFLog.fatal("mergePDF fails.", e);

			throw e;
		}
	}

	/**
	 * Writes the uploaded file into a fresh folder, has the PDF server convert it, adds a bookmark
	 * and returns the PDF. The file names come Base64-encoded from the header's local and
	 * converted elements.
	 */
	private void convert2PDF(Document request, DataOutputStream dos) throws LDException {
		PDFLog.info("convert2PDF is invoked...");
		try {
			Element root = request.getRootElement();
			String option = XMLUtil.getValue(root.getChild("command").getChild("subcommand"));
			// Maps the subcommand to the generator option: "embed" gives 1, "highlight" gives 2,
			// and any other value, or none, gives 0.
			int genOption = 0;
			if (StringUtil.isEqual(option, "embed")) {
				genOption = 1;
			} else if (StringUtil.isEqual(option, "highlight")) {
				genOption = 2;
			}

			String srcFileName = (String) Base64.decodeToObject(XMLUtil.getValue(root.getChild("header").getChild("local").getAttribute("name")));
			String targetFileName = (String) Base64.decodeToObject(XMLUtil.getValue(root.getChild("header").getChild("converted").getAttribute("name")));

			// A new id per request keeps concurrent conversions from sharing a folder.
			String folderPath = HomeFetcher.makeAbsolutePath("EZPDFBPM_HOME", "/temp/" + IdUtil.getDefault() + "/");

			File folder = new File(folderPath);
			folder.mkdirs();

			String srcPath = keepInFolder(folderPath, folderPath + srcFileName);
			String targetPath = keepInFolder(folderPath, folderPath + targetFileName);

			byte srcContent[] = Base64.decode(root.getChild("data").getTextTrim());

			IOUtil.writeRaw2File(new ByteArrayInputStream(srcContent), srcPath);

			// The input bytes are cleared before conversion so that a failure reply does not echo
			// the upload back.
			root.getChild("data").setText("");

			GenPDF genPdf = new GenPDF(EZPDFWORKFLOW_SERVER_IP, EZPDFWORKFLOW_SERVER_PORT);

			// the conversion server is given backslash-separated paths
			int genResult = genPdf.GeneratePDF(srcPath.replace('/', '\\'), targetPath.replace('/', '\\'), genOption);

			if (genResult > -1) {
				PDFLog.info("convert2PDF is performed successfully.");

				ManPDF manPdf = new ManPDF(EZPDFWORKFLOW_SERVER_IP, EZPDFWORKFLOW_SERVER_PORT);
				// A bookmark failure is only logged; the conversion is still reported as success.
				// The title and the three numeric strings are passed to ManPDF as they stand.
				int makeResult = manPdf.MakeBookMarkWithFontSize(targetPath.replace('/', '\\'), "목차", "16.0", "15.0", "0.0");

				if (makeResult > -1) {
					PDFLog.info("making book mark is performed successfully.");
				} else {
					PDFLog.info("making book mark is failed.");
				}

				root.setAttribute("result", "success");

				byte resultContent[] = IOUtil.readRawFromFile(targetPath);
				long targetFileSize = IOUtil.getFileLength(targetPath);

				// The reply carries the PDF's byte length in the converted element's size
				// attribute, along with the Base64 content in data.
				root.getChild("header").getChild("converted").setAttribute("size", Long.toString(targetFileSize));

				root.getChild("data").setText(Base64.encodeBytes(resultContent));

				IOUtil.sendMessageWithSpecialLength(dos, XMLUtil.outputString(request, true));
			} else {
				PDFLog.info("convert2PDF is failed.");
				root.setAttribute("result", "fail");

				IOUtil.sendMessageWithSpecialLength(dos, XMLUtil.outputString(request, true));

			}

			// Both files must go before the folder, because deleting a directory succeeds only
			// when it is empty.
			File srcFile = new File(srcPath);
			srcFile.delete();

			File targetFile = new File(targetPath);
			targetFile.delete();

			folder.delete();
		} catch (LDException e) {
			PDFLog.fatal("convert2PDF fails.", e);

			throw e;
		}
	}

	/**
	 * Like convert2PDF, but the generator also receives a form file from the shared /work/form/
	 * folder, and output is staged under /work/temp/<id>/. The source is not uploaded in this
	 * request; only its name is sent.
	 */
	private void generate2PDF4RD(Document request, DataOutputStream dos) throws LDException {
		PDFLog.info("generate2PDF4RD is invoked...");
		try {
			Element root = request.getRootElement();
			String option = XMLUtil.getValue(root.getChild("command").getChild("subcommand"));
			int genOption = 0;
			if (StringUtil.isEqual(option, "embed")) {
				genOption = 1;
			} else if (StringUtil.isEqual(option, "highlight")) {
				genOption = 2;
			}

			String srcFileName = (String) Base64.decodeToObject(XMLUtil.getValue(root.getChild("header").getChild("local").getAttribute("name")));
			String targetFileName = (String) Base64.decodeToObject(XMLUtil.getValue(root.getChild("header").getChild("converted").getAttribute("name")));
			String formFileName = (String) Base64.decodeToObject(XMLUtil.getValue(root.getChild("header").getChild("form").getAttribute("name")));

			String workPath = HomeFetcher.makeAbsolutePath("EZPDFBPM_HOME", "/work/temp/" + IdUtil.getDefault() + "/");
			File workFolder = new File(workPath);

			if (!workFolder.exists())
				workFolder.mkdirs();

			String formPath = HomeFetcher.makeAbsolutePath("EZPDFBPM_HOME", "/work/form/");
			File formFolder = new File(formPath);

			if (!formFolder.exists())
				formFolder.mkdirs();

			// The source name is checked against /temp/ and passed on exactly as the client sent
			// it, without a folder prefix or backslash conversion.
			String srcPath = keepInFolder(HomeFetcher.makeAbsolutePath("EZPDFBPM_HOME", "/temp/"), srcFileName);

			String targetPath = keepInFolder(workPath, workPath + targetFileName);
			String fullFormPath = keepInFolder(formPath, formPath + formFileName);

			GenPDF4RD genPdf4rd = new GenPDF4RD(EZPDFWORKFLOW_SERVER_IP, EZPDFWORKFLOW_SERVER_PORT);

			int genResult = genPdf4rd.GeneratePDF(srcPath, targetPath.replace('/', '\\'), fullFormPath.replace('/', '\\'), genOption);
			if (genResult > -1) {
				PDFLog.info("generate2PDF4RD is performed successfully.");

				root.setAttribute("result", "success");

				byte resultContent[] = IOUtil.readRawFromFile(targetPath);
				long targetFileSize = IOUtil.getFileLength(targetPath);

				root.getChild("header").getChild("converted").setAttribute("size", Long.toString(targetFileSize));

				// Unlike convert2PDF, which fills the existing data element, this adds a new data
				// element to the reply.
				Element dataElement = new Element("data");

				root.addContent(dataElement);

				dataElement.setText(Base64.encodeBytes(resultContent));

				IOUtil.sendMessageWithSpecialLength(dos, XMLUtil.outputString(request, true));

			} else {
				PDFLog.error("generate2PDF4RD is failed.");

				root.setAttribute("result", "fail");

				IOUtil.sendMessageWithSpecialLength(dos, XMLUtil.outputString(request, true));

			}

			// Only the target file and the work folder are removed; the form folder and the source
			// file are left in place.
			File targetFile = new File(targetPath);
			targetFile.delete();

			workFolder.delete();
		} catch (LDException e) {
			PDFLog.fatal("generate2PDF4RD fails.", e);

			throw e;
		}
	}

	// a path named by the client must stay inside the folder that the request works in
	private static String keepInFolder(String folderPath, String path) throws LDException {
		// Path.normalize folds away "." and ".." segments, and Path.startsWith compares whole name
		// elements. So "/h/temp/abc/../x.pdf" becomes "/h/temp/x.pdf" and fails against
		// "/h/temp/abc", and "/h/temp/abc2/f" also fails. The path is returned unchanged, not
		// normalized.
		if (!new File(path).toPath().normalize().startsWith(new File(folderPath).toPath().normalize()))
			throw new LDException("The path " + path + " is outside the folder " + folderPath + ".");
		return path;
	}
}
