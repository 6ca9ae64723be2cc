/*
 * Tests the client classes GenPDF, Job, ManPDF and ManPDFLite against a workflow server started
 * once in a child JVM on a free port. The setup writes a one-line text file and generates doc.pdf
 * from it synchronously, and later tests reuse both. Background jobs are followed by polling their
 * status, and handler and queue messages are read back through the same server.
 */
package draledex.pdf.renraRexWorkflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.IntUnaryOperator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renrarex.bpm.integration.ezpdfwf.ServerHarness;

/** The client library's public calls against the stand-in Workflow server on a port of this machine. */
public class ClientLibraryTest {
	private static File folder;
	private static String document;
	private static String pdf;
	private static int port;
	private static Process workflowServer;

	@BeforeClass
	public static void startWorkflowServer() throws Exception {
		folder = Files.createTempDirectory("renraRexWorkflow").toFile();
		port = ServerHarness.freePort();
		workflowServer = ServerHarness.startWorkflowServer(new File(folder, "workflow.log"), port);
		document = new File(folder, "doc.txt").getPath();
		Files.writeString(new File(document).toPath(), "background text");
		pdf = new File(folder, "doc.pdf").getPath();
		// GeneratePDF returns 0 on success, and the later tests need doc.pdf to exist.
		assertEquals(0, new GenPDF("127.0.0.1", port).GeneratePDF(document, pdf, 0));
	}

	@AfterClass
	public static void stopWorkflowServer() {
		workflowServer.destroyForcibly();
	}

	private static int waitForEnd(IntUnaryOperator getJobStatus, int jobId) throws Exception {
		int status = getJobStatus.applyAsInt(jobId);
		// Polls at most 100 more times, 100 ms apart, while the status is 0 to 99. The result is
		// therefore a final status, 100 or negative, or after about 10 seconds the last one seen.
		for (int i = 0; i < 100 && status >= 0 && status < 100; i++) {
			Thread.sleep(100);
			status = getJobStatus.applyAsInt(jobId);
		}
		return status;
	}

	@Test
	public void backgroundGenerationReachesDoneWithThePDFWritten() throws Exception {
		GenPDF genPdf = new GenPDF("127.0.0.1", port);
		String target = new File(folder, "background.pdf").getPath();

		// A background request answers at once with a positive id, and the PDF exists only once
		// the status reaches 100.
		int jobId = genPdf.ExtBatchGeneratePDF(document, target, 0);

		assertTrue(jobId > 0);
		assertEquals(100, waitForEnd(genPdf::GetJobStatus, jobId));
		assertTrue(new File(target).length() > 0);
	}

	@Test
	public void handlersPutTheirParamWhereGetMessageFindsIt() throws Exception {
		GenPDF genPdf = new GenPDF("127.0.0.1", port);
		// The queue named handled gets the success PARAM or the error PARAM, and the slash and
		// space in the success one check that it arrives whole.
		genPdf.SetSuccessHandler("handled", "job done/ok");
		genPdf.SetErrorHandler("handled", "job failed");
		Job job = new Job("127.0.0.1", port);

		genPdf.ExtBatchGeneratePDF(document, new File(folder, "handled.pdf").getPath(), 0);
		// GetMessageEx is given 10 as its wait, so the message may arrive after this call starts.
		assertEquals("job done/ok", job.GetMessageEx("handled", 10));

		// An input file that does not exist makes the job fail, so the error PARAM is the one that
		// arrives.
		genPdf.ExtBatchGeneratePDF(new File(folder, "absent.txt").getPath(), new File(folder, "absent.pdf").getPath(), 0);
		assertEquals("job failed", job.GetMessageEx("handled", 10));
	}

	@Test
	public void enumJobInfoListsTheJobsAndClearJobResultsEmptiesTheList() throws Exception {
		Job job = new Job("127.0.0.1", port);
		// The path is encoded with EncodeParam before it goes into the command text.
		int jobId = job.SubmitJob("/PLUGIN CMD=MakeHLIndex PDF=" + job.EncodeParam(pdf), false);
		assertEquals(100, waitForEnd(job::GetJobStatus, jobId));

		int count = job.EnumJobInfo();

		assertEquals(job.GetJobListLength(), count);
		boolean listed = false;
		for (int i = 0; i < count; i++)
			listed |= job.GetJobInfo(i).startsWith("JOBID=" + jobId + " ");
		assertTrue(listed);
		assertEquals(0, job.ClearJobResults());
		assertEquals(0, job.GetJobListLength());
	}

	@Test
	public void putMessageIsCountedAndGotOldestFirst() {
		Job job = new Job("127.0.0.1", port);
		// The phrase is 44 characters long, so 200 copies, trimmed, give 8,799 characters.
		String longMessage = "a message longer than one read of the reply ".repeat(200).trim();

		assertEquals(0, job.PutMessage("inbox", "first message"));
		assertEquals(0, job.PutMessage("inbox", longMessage));

		// The queue is first in, first out: two puts give length 2, the first message comes back
		// first, and two gets empty it.
		assertEquals(2, job.GetQueueLengthByName("inbox"));
		assertEquals("first message", job.GetMessage("inbox"));
		assertEquals(longMessage, job.GetMessage("inbox"));
		assertEquals(0, job.GetQueueLengthByName("inbox"));
	}

	@Test
	public void getPDFInfoReturnsThePageCountOnBothPluginQueues() {
		// doc.pdf holds one line of text, so both classes must report a page count of 1.
		assertEquals("1", new ManPDF("127.0.0.1", port).GetPDFInfo(pdf, pdf + ".info"));
		assertEquals("1", new ManPDFLite("127.0.0.1", port).GetPDFInfo(pdf, pdf + ".info"));
	}

	@Test
	public void failuresReturnMinusOneWithTheLastErrorMessage() throws Exception {
		Job job = new Job("127.0.0.1", port);
		// 987654 is no job of this server, so cancelling fails with -1 and leaves a message.
		assertEquals(-1, job.CancelJob(987654));
		assertFalse(job.GetLastErrorMessage().isEmpty());

		// Nothing listens on a fresh free port, so the connection itself fails.
		GenPDF nowhere = new GenPDF("127.0.0.1", ServerHarness.freePort());
		assertEquals(-1, nowhere.GeneratePDF(document, pdf, 0));
		assertEquals("An I/O error occurs when creating the socket.", nowhere.GetLastErrorMessage());
	}
}
