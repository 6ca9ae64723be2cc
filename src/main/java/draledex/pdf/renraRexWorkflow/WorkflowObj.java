/*
 * Client for a plain-text request/reply protocol over TCP, carrying the server address, a debug
 * flag and the queue settings that go into a "JOB" request header. Helpers open a socket, send a
 * string, read a reply that ends with NUL or a closed stream, and pull NAME=value fields out of
 * it, with values percent-escaped by EncodeParam and DecodeParam. GetQueueLengthByName shows the
 * call order: connect, send, receive, then close. Failures are not thrown; they are recorded in
 * the last-error string, and the method returns -1, null or "".
 */
package draledex.pdf.renraRexWorkflow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;


public class WorkflowObj {

	protected String m_ServerIP;
	protected int m_nPort;

	/**
	 * Each SetLastErrorMessage call overwrites this, so only the latest failure is kept.
	 */
	protected String m_strLastError = "";
	
	private boolean m_bDebug;
	
    protected String m_ErrorQueue;
	protected String m_ErrorHandlerParam;
    protected String m_SuccessQueue;
	protected String m_SuccessHandlerParam;
	protected boolean m_bAsyncJob;

    public WorkflowObj()
	{
		this.m_ServerIP="127.0.0.1";
		this.m_nPort=700;
		this.m_bDebug=false;
		this.m_ErrorQueue="";
		this.m_SuccessQueue="";
		this.m_bAsyncJob=false;
	}

    public WorkflowObj(String strServerIP, int nPort)
	{
	    m_bDebug=false;
		SetServerAddress(strServerIP,nPort);
		this.m_ErrorQueue="";
		this.m_SuccessQueue="";
		this.m_bAsyncJob=false;
	}

	public int SetServerAddress(String strServerIP, int nPort)
	{
		this.m_ServerIP = strServerIP;
		this.m_nPort = nPort;

		return(1);
	}

    public int SetErrorHandler(String strQueueName, String strParam)
	{
		this.m_ErrorQueue = strQueueName;
		this.m_ErrorHandlerParam = strParam;
		return(1);
	}

    public int SetSuccessHandler(String strQueueName, String strParam)
	{
	    this.m_SuccessQueue = strQueueName;
		this.m_SuccessHandlerParam = strParam;
		return(1);
	}

	/**
	 * Returns the previous mode so the caller can restore it later.
	 */
	public boolean SetBackgroundMode(boolean bAsync)
	{
		boolean bCurrent = this.m_bAsyncJob;
		this.m_bAsyncJob = bAsync;
		return(bCurrent);
	}

	/**
	 * Handler queues are written only in background mode. For example, sync mode gives "JOB SYNC=1
	 * ", while async with error queue "E" and param "a b" gives "JOB SYNC=0 /ONERROR Q=E
	 * PARAM=a%20b ". The parameter is encoded so that its spaces cannot split header fields.
	 */
	public String GetJobRequestHeader()
	{
		String strHeader = "JOB ";
		if(this.m_bAsyncJob == false)
		{
			strHeader += "SYNC=1 ";
		}
		else
		{
			strHeader += "SYNC=0 ";
			if(this.m_ErrorQueue.length()>0)
			{
				strHeader += "/ONERROR Q=" + this.m_ErrorQueue + " PARAM=";
					strHeader += EncodeParam(this.m_ErrorHandlerParam);
			}
			if(this.m_SuccessQueue.length()>0)
			{
				strHeader += "/ONSUCCESS Q=" + this.m_SuccessQueue + " PARAM=";
					strHeader += EncodeParam(this.m_SuccessHandlerParam);
			}

			// Both branches end in a space, so the caller can append the next field directly.
			strHeader += " ";
		}

		return(strHeader);
	}

	public void EnableDebug(boolean bDebug)
	{
	    m_bDebug = bDebug;
	}

	protected void SetLastErrorMessage(String strErrMsg)
	{
		m_strLastError = strErrMsg;
		// Printing needs debug mode and a non-empty message, so clearing the error with "" prints
		// nothing.
		if(m_bDebug && strErrMsg.length() >0)
		{
		  System.out.println(m_strLastError);
		}
	}


	/**
	 * Returns null after recording a message on failure, so callers must check the result before
	 * use.
	 */
	protected Socket ConnectChatSocket()
	{
		Socket s=null;
		try
		{
			s = new Socket(m_ServerIP,m_nPort);
			if(m_bDebug)
			{
			  System.out.println("Socket("+m_ServerIP+":"+m_nPort+") Created..");
			  System.out.println("Socket.getSoTimeout():"+s.getSoTimeout());
			}
		 }
		 catch (UnknownHostException unknownHostException)
		 {
			SetLastErrorMessage("The IP address of the host could not be determined.");
			return(null);
		 }
		 catch (SecurityException securityException)
		 {
			SetLastErrorMessage("A security manager exists and its checkConnect method doesn't allow the operation.");
			return(null);
		 }
		 catch (IOException ioException)
		 {
			SetLastErrorMessage("An I/O error occurs when creating the socket.");
			return(null);
		 }

		 return(s);
	}

	protected int CloseChatSocket(Socket s)
	{
		try {
			s.close();
		}
		catch (IOException ioException)
		{
			SetLastErrorMessage("An I/O error occurs when closing this socket.");
			return(-1);
		}

		return(1);
	}


	protected int SendString(Socket s, String strSndMessage)
	{
	        try {
	            OutputStream out = s.getOutputStream();
	            // getBytes() uses the platform default charset, and no terminator is added, so the
	            // text goes out exactly as given.
	            out.write(strSndMessage.getBytes());

			if(m_bDebug){
			System.out.println("Send:"+strSndMessage);
			}
		} catch (IOException ioException)
		{
			SetLastErrorMessage("An I/O error occurs when sending string.");
			return(-1);
		}

		return(1);
	}

	protected String RecvString(Socket s)
	{
	        String strRecv = "";

	        InputStream in;
			try {
				in = s.getInputStream();

		       byte[] baBuffer = new byte[4096];

				if(m_bDebug)
					System.out.println("Receiving");

				// the reply may come in several pieces: read until the server closes or ends it with NUL
				ByteArrayOutputStream cReply = new ByteArrayOutputStream();
				int nRead = 0;
				// Stops when read returns -1 because the peer closed, or when a chunk's last byte
				// is NUL. A NUL elsewhere in a chunk does not stop the loop.
				while ((nRead = in.read(baBuffer)) > 0)
				{
					cReply.write(baBuffer, 0, nRead);
					if (baBuffer[nRead-1] == 0)
						break;
				}
				baBuffer = cReply.toByteArray();
				if ((nRead = baBuffer.length) > 0)
				{
					// Strip trailing NUL bytes from the reply
					while(nRead >= 1 && baBuffer[nRead-1] == 0)
					  nRead--;


					strRecv += new String(baBuffer,0,nRead);

				}

				if(m_bDebug)
					System.out.println("Received:" + strRecv + "|");
	   	     }
			catch(IOException ioException)
			{
			// Discards any partial data so the caller sees "" on error.
			strRecv = "";
			SetLastErrorMessage("An I/O error occurs when receiving string.");
			}

			return strRecv;
	}


	/**
	 * Scanning resumes after each inserted replacement, so replaced text is never rescanned. For
	 * example, replacing "%" with "%25" in "a%b" gives "a%25b".
	 */
	protected String ReplaceString(String strSrc, String strFind, String strReplace)
	{
	    String strPreRes = "";
	    int nPos = -1;

	    while( (nPos=strSrc.indexOf(strFind))>=0 )
		{
		    strPreRes += strSrc.substring(0,nPos);
	     	strPreRes += strReplace;

	     	strSrc = strSrc.substring(nPos+strFind.length());
		}

		strPreRes += strSrc;

		return strPreRes;
	}

	/**
	 * "%25" is decoded last so that a restored "%" cannot join the following text into another
	 * escape. For example, "%2520" becomes "%20", not " ".
	 */
	public String DecodeParam(String strParam)
	{
	    strParam = ReplaceString(strParam,"%09","\t");
     	strParam = ReplaceString(strParam,"%0D","\n");
     	strParam = ReplaceString(strParam,"%0A","\r");
		strParam = ReplaceString(strParam,"%2F","/");
		strParam = ReplaceString(strParam,"%20"," ");
		strParam = ReplaceString(strParam,"%25","%");

		return strParam;
	}

	/**
	 * "%" is escaped first so that the percent signs added by later escapes are not escaped again.
	 * For example, "a b" becomes "a%20b", not "a%2520b".
	 */
	public String EncodeParam(String strParam)
	{
	    strParam = ReplaceString(strParam,"%","%25");
	    strParam = ReplaceString(strParam," ","%20");
	    strParam = ReplaceString(strParam,"/","%2F");

	    strParam = ReplaceString(strParam,"\r","%0A");
	    strParam = ReplaceString(strParam,"\n","%0D");
	    strParam = ReplaceString(strParam,"\t","%09");

		return strParam;
	}


	/**
	 * Takes the first occurrence of NAME= anywhere in the text, and the value runs to the next
	 * space or the end. For example, "LENGTH=12 X=1" with "LENGTH" gives "12". An absent name
	 * yields "". The value is then decoded and trimmed.
	 */
	protected String GetParamValue(String strSrc, String strParaName)
	{
	    String strRes = "";

	    strParaName = strParaName + "=";

	    int nPos = strSrc.indexOf(strParaName);

	    if(nPos >= 0)
		{
		    String strTemp = strSrc.substring(nPos+strParaName.length());
		    nPos = strTemp.indexOf(" ");

			if(nPos>0)
			   strRes = strTemp.substring(0,nPos);
		    else
			   strRes = strTemp;
		 }

	     strRes = DecodeParam(strRes);
	     strRes = strRes.trim();

		return strRes;
	}


	/**
	 * Returns the text before the first match, or "" when there is no match or the match is at
	 * index 0.
	 */
	protected String GetLeftString(String strSrc, String strLeft)
	{
	    String strRes = "";

        int nPos = strSrc.indexOf(strLeft);
	 	if(nPos>0)
			strRes = strSrc.substring(0,nPos);

		return(strRes);
	}


	/**
	 * Returns the text after the first match; with no match, or a match at index 0, the whole
	 * input is returned. For example, "QLENGTH LENGTH=3" with " " gives "LENGTH=3".
	 */
	protected String GetRightString(String strSrc, String strLeft)
	{
	    String strRes = "";

        int nPos = strSrc.indexOf(strLeft);
	 	if(nPos>0)
			strRes = strSrc.substring(nPos+strLeft.length());
		else
			strRes = strSrc;

		return(strRes);
	}


	/**
	 * Returns -1 when the field is missing or is not a base-10 long; only the unparsable case
	 * records an error.
	 */
	protected long GetLongParamValue(String strSrc, String strParaName)
	{
	    long nRes = -1;
		String strVal = GetParamValue(strSrc, strParaName);

		if(strVal.length() > 0)
		{
			try
			{
			   nRes = Long.parseLong(strVal,10);
			}
			catch(NumberFormatException e)
			{
				nRes = -1;
				SetLastErrorMessage("NumberFormatException : The string does not contain a parsable integer.");
			}
	    }

		return nRes;
	}

	/**
	 * Values outside the int range also throw NumberFormatException here and yield -1.
	 */
	protected int GetIntParamValue(String strSrc, String strParaName)
	{
	    int nRes = -1;
		String strVal = GetParamValue(strSrc, strParaName);

		if(strVal.length() > 0)
		{
			try
			{
			   nRes = Integer.parseInt(strVal,10);
			}
			catch(NumberFormatException e)
			{
				nRes = -1;
				SetLastErrorMessage("NumberFormatException : The string does not contain a parsable integer.");
			}
	    }

		return nRes;
	}

    public String GetLastErrorMessage()
	{
		return m_strLastError;
	}


    /**
     * Sends "QLENGTH <name>" and reads LENGTH from a reply that starts with "QLENGTH ". It returns
     * -1 on a connect or send failure or an unexpected reply, and clears the error first so a
     * stale message does not linger.
     */
    public int GetQueueLengthByName(String queueName){

        int nQueueLen = -1;
        SetLastErrorMessage("");



        String strSndMessage = "QLENGTH " + queueName;

        Socket s = ConnectChatSocket();
        if(s != null){
            if((SendString(s,strSndMessage))>0){
				String strRecvMessage = RecvString(s);


                if(strRecvMessage.startsWith("QLENGTH ")){

                    // Drops the leading "QLENGTH" word so that only the fields remain for parsing.
                    strRecvMessage = GetRightString(strRecvMessage," ");

                    nQueueLen = GetIntParamValue(strRecvMessage,"LENGTH");
                }
            }

            // Runs whenever connecting succeeded, whether or not the send worked.
            CloseChatSocket(s);
        }

        return(nQueueLen);
    }


}
