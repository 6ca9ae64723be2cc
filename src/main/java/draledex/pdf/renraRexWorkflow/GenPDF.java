/*
 * Sends document-to-PDF jobs to the remote workflow server as one-line text commands, using
 * WorkflowObj's socket helpers. GeneratePDF sends in foreground mode and returns the reply's STAT
 * value. ExtBatchGeneratePDF sends the same request in background mode and returns JOBID, a number
 * GetJobStatus can poll later. Every call first clears the last error message and records the
 * reply's ERROR text when the number it gets back is negative.
 */
package draledex.pdf.renraRexWorkflow;

import java.net.Socket;

public class GenPDF extends WorkflowObj
{
    private String[] m_saJobInfo;
    /**
     * Option bits that callers OR together. For example options 5 (1|4) embeds the source and
     * extracts text but skips MakeHLIndex.
     */
    private int EMBED_SRC_DOC = 1;
    private int PUT_HL_INDEX = 2;
    private int EXTRACT_TEXT = 4;

    public GenPDF()
    {
    }

    public GenPDF(String serverHost, int serverPort)
    {
        SetServerAddress(serverHost, serverPort);
    }

    public int GeneratePDF(String sourcePath, String pdfPath, int options)
    {
        int result = -1;
        SetLastErrorMessage("");

        // The earlier mode is kept so it can be restored before returning. In foreground mode the
        // reply is read for STAT.
        boolean previousMode = SetBackgroundMode(false);
        String request = GetJobRequestHeader();
        // Segments start with "/" and follow the header, with CONVERT first and then the plugins
        // in bit order. For options 2 the request is header + "/CONVERT DOC=.. PDF=../PLUGIN
        // CMD=MakeHLIndex PDF=..".
        request += "/CONVERT DOC=" + EncodeParam(sourcePath);
        request += " PDF=" + EncodeParam(pdfPath);

        if( (options & EMBED_SRC_DOC) != 0 ) {
            request += "/PLUGIN CMD=EmbedDoc PDF=" + EncodeParam(pdfPath);
            request += " IN=" + EncodeParam(sourcePath);
        }
        if( (options & PUT_HL_INDEX) != 0 ) {
            request += "/PLUGIN CMD=MakeHLIndex PDF=" + EncodeParam(pdfPath);
        }
        if( (options & EXTRACT_TEXT) != 0 ) {
            // The text output path is the PDF path plus ".TXT", so "a.pdf" becomes "a.pdf.TXT".
            String txtPath = pdfPath + ".TXT";
            request += "/PLUGIN CMD=ExtractIndexText PDF=" + EncodeParam(pdfPath);
            request += " OUT=" + EncodeParam(txtPath);
        }

        // The result stays -1 with an empty error message if there is no socket, the send returns
        // 0 or less, or the reply does not start with "RESULT ".
        Socket socket = ConnectChatSocket();
        if( socket != null ) {
            if( SendString(socket, request) > 0 ) {
                String response = RecvString(socket);
                if( response.startsWith("RESULT ") ) {
                    String params = GetRightString(response, " ");
                    result = GetIntParamValue(params, "STAT");
                    if( result < 0 ) {
                        SetLastErrorMessage(GetParamValue(params, "ERROR"));
                    }
                }
            }
            // Closed whether or not the send and receive succeeded.
            CloseChatSocket(socket);
        }

        SetBackgroundMode(previousMode);
        return result;
    }

    public int BatchGeneratePDF(String sourcePath, int options)
    {
        // The PDF path is derived by appending ".PDF", so "in/a.doc" becomes "in/a.doc.PDF".
        String pdfPath = sourcePath + ".PDF";
        return ExtBatchGeneratePDF(sourcePath, pdfPath, options);
    }

    public int ExtBatchGeneratePDF(String sourcePath, String pdfPath, int options)
    {
        int result = -1;
        SetLastErrorMessage("");

        // Background mode: the reply is read for JOBID, not STAT.
        boolean previousMode = SetBackgroundMode(true);
        String request = GetJobRequestHeader();
        request += "/CONVERT DOC=" + EncodeParam(sourcePath);
        request += " PDF=" + EncodeParam(pdfPath);

        if( (options & EMBED_SRC_DOC) != 0 ) {
            request += "/PLUGIN CMD=EmbedDoc PDF=" + EncodeParam(pdfPath);
            request += " IN=" + EncodeParam(sourcePath);
        }
        if( (options & PUT_HL_INDEX) != 0 ) {
            request += "/PLUGIN CMD=MakeHLIndex PDF=" + EncodeParam(pdfPath);
        }
        if( (options & EXTRACT_TEXT) != 0 ) {
            String txtPath = pdfPath + ".TXT";
            request += "/PLUGIN CMD=ExtractIndexText PDF=" + EncodeParam(pdfPath);
            request += " OUT=" + EncodeParam(txtPath);
        }

        Socket socket = ConnectChatSocket();
        if( socket != null ) {
            if( SendString(socket, request) > 0 ) {
                String response = RecvString(socket);
                if( response.startsWith("RESULT ") ) {
                    String params = GetRightString(response, " ");
                    result = GetIntParamValue(params, "JOBID");
                    if( result < 0 ) {
                        SetLastErrorMessage(GetParamValue(params, "ERROR"));
                    }
                }
            }
            CloseChatSocket(socket);
        }

        SetBackgroundMode(previousMode);
        return result;
    }

    /**
     * Maps the reply's STAT to a return value. A negative STAT is returned as is, with ERROR
     * stored. A STAT of 0 returns CURCMD. A positive STAT returns 100. For example STAT 0 with
     * CURCMD 2 gives 2, and STAT 1 gives 100.
     */
    public int GetJobStatus(int jobId)
    {
        int status = -1;
        SetLastErrorMessage("");

        String request = "STAT JOBID=" + jobId;

        Socket socket = ConnectChatSocket();
        if( socket != null ) {
            if( SendString(socket, request) > 0 ) {
                String response = RecvString(socket);
                if( response.startsWith("RESULT ") ) {
                    String params = GetRightString(response, " ");
                    int stat = GetIntParamValue(params, "STAT");
                    if( stat < 0 ) {
                        status = stat;
                        SetLastErrorMessage(GetParamValue(params, "ERROR"));
                    }
                    else if( stat == 0 ) {
                        status = GetIntParamValue(params, "CURCMD");
                    }
                    else if( stat > 0 ) {
                        status = 100;
                    }
                }
            }
            CloseChatSocket(socket);
        }

        return status;
    }

    public int GetQueueLength()
    {
        // Queue length under the CONVERT name, the command name these requests use.
        return GetQueueLengthByName("CONVERT");
    }
}
