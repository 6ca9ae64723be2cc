/*
 * Lighter client for the same workflow server that sends a smaller set of PDF commands to the
 * L_PLUGIN path instead of PLUGIN. Each public operation clears the last error message, builds a
 * header plus CMD and key=value text, and passes it to RequestJob. RequestJob makes one socket
 * exchange and returns the JOBID in asynchronous mode or the STAT otherwise, with -1 when no
 * RESULT reply arrives. Output from a synchronous success stays in m_strLastOutput for GetPDFInfo
 * to read.
 */
package draledex.pdf.renraRexWorkflow;

import java.net.Socket;

public class ManPDFLite extends WorkflowObj
{
	/**
	 * Reset by every RequestJob call and filled only by a synchronous reply with a non-negative
	 * STAT.
	 */
	protected String m_strLastOutput;
	
	public ManPDFLite()
	{
	}
	public ManPDFLite( String strServerIP, int iServerPort )
	{
		SetServerAddress( strServerIP, iServerPort );
	}
	/**
	 * Makes the same exchange as ManPDF.RequestJob: connect, send, read one reply, close, then
	 * read STAT, ERROR and OUTPUT, or JOBID, from the reply body. It returns -1 if the connection
	 * fails, sending fails or the reply lacks the "RESULT " prefix.
	 */
	protected int RequestJob( String strReq )
	{
		int iResult = -1;
		m_strLastOutput = "";
		
		Socket cSSocket = ConnectChatSocket();
		if ( cSSocket != null )
		{
			if ( SendString( cSSocket, strReq ) > 0 )
			{
				String strResp = RecvString( cSSocket ); 
				
				if ( strResp.startsWith( "RESULT " ) )
				{
					String strRespBody = GetRightString(strResp, " ");
					if ( m_bAsyncJob )
					{
						iResult = GetIntParamValue(strRespBody, "JOBID");
					}else
					{
						iResult = GetIntParamValue(strRespBody, "STAT");
						if (  iResult < 0 )
						{
							SetLastErrorMessage( GetParamValue(strRespBody, "ERROR") );
						}

						if ( iResult >= 0 )
						{
							m_strLastOutput = GetParamValue(strRespBody, "OUTPUT");
						}
					}
				}
			}
			CloseChatSocket( cSSocket );
		}
		
		return iResult;
	}
	
	public int GetQueueLength()
	{
		// The queue name matches the L_PLUGIN path used by every command in this class.
		return GetQueueLengthByName("L_PLUGIN");
	}
	
	public int ConvertIMG2PDF( String strTIFF, String strPDF )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		// Sends the Convert2PDF command, with the target file under PDF and the image under IMG.
		strReq += "/L_PLUGIN CMD=Convert2PDF ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " IMG=" + EncodeParam( strTIFF );
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}

	public int EncryptPDF( String strPDF, String strNewPDF, String strOldPW, String strNewPW, int iSecurity )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/L_PLUGIN CMD=EncryptPDF ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " NEWPDF=" + EncodeParam( strNewPDF );
		strReq += " OLDPW=" + EncodeParam( strOldPW );
		strReq += " NEWPW=" + EncodeParam( strNewPW );
		strReq +=	" SEC="+iSecurity;
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}

	public int EncryptPDFEx( String strPDF, String strNewPDF, String strOldOwnPW, String strNewOwnPW, String strOldUserPW, String strNewUserPW, int iSecurity )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/L_PLUGIN CMD=EncryptPDFEx ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " NEWPDF=" + EncodeParam( strNewPDF );
		strReq += " OLDPW=" + EncodeParam( strOldOwnPW );
		strReq += " NEWPW=" + EncodeParam( strNewOwnPW );
		strReq += " OLDUSRPW=" + EncodeParam( strOldUserPW );
		strReq += " NEWUSRPW=" + EncodeParam( strNewUserPW );
		strReq +=	" SEC="+iSecurity;
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	public int ImportXMP( String strPDF, String strXML )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/L_PLUGIN CMD=ImportXMP ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " XML=" + EncodeParam( strXML );

		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	/**
	 * Returns "NONE" on a negative result. In asynchronous mode a job id counts as success but
	 * leaves the output empty, so "" comes back.
	 */
	public String GetPDFInfo( String strPDF, String strInfoFile )
	{
		int iResult = -1;
		SetLastErrorMessage("");
		m_strLastOutput = "";
		String strResult = "NONE";
		
		String strReq = GetJobRequestHeader();		
		strReq += "/L_PLUGIN CMD=GetPDFInfo ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " INFO=" + EncodeParam( strInfoFile );
	
		iResult = RequestJob( strReq );
		
		if ( iResult >= 0 )
		{
			strResult = m_strLastOutput;
		}
		
		return strResult;
	}


}
