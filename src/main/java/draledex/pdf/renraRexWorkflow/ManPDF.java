/*
 * Client that asks a remote workflow server to run PDF operations through its PLUGIN command path.
 * Each public operation clears the last error message, appends CMD and key=value parameters to the
 * header from GetJobRequestHeader, and hands that text to RequestJob. RequestJob opens a chat
 * socket, sends one request, reads one reply and closes the socket. The int an operation returns
 * is the server's JOBID when m_bAsyncJob is set and its STAT otherwise, with -1 when no usable
 * reply came back. Output text from a synchronous success is kept in m_strLastOutput until the
 * next request, and GetPDFInfo reads it back from there.
 */
package draledex.pdf.renraRexWorkflow;

import java.net.Socket;
import java.util.StringTokenizer;

public class ManPDF extends WorkflowObj
{
	/**
	 * Holds the OUTPUT value of the latest synchronous request that returned a non-negative STAT.
	 * RequestJob empties it at the start of every call, so it never carries a previous job's
	 * output.
	 */
	protected String m_strLastOutput;
	
	public ManPDF()
	{
	}
	/**
	 * Stores the server host and port through the base class so later requests know where to
	 * connect.
	 */
	public ManPDF( String strServerIP, int iServerPort )
	{
		SetServerAddress( strServerIP, iServerPort );
	}
	/**
	 * Performs one request/reply exchange and returns -1 unless the reply starts with "RESULT ".
	 * For example, in synchronous mode a reply body whose STAT is 0 returns 0 and keeps its
	 * OUTPUT, while a STAT of -2 returns -2 and copies ERROR into the last error message. The
	 * socket is closed whenever it was opened, including when sending fails.
	 */
	protected int RequestJob( String strReq )
	{
		int iResult = -1;
		m_strLastOutput = "";
		
		// A null socket means no connection could be made, and the method falls through to return
		// -1.
		Socket cSSocket = ConnectChatSocket();
		if ( cSSocket != null )
		{
			if ( SendString( cSSocket, strReq ) > 0 )
			{
				String strResp = RecvString( cSSocket ); 
				
				if ( strResp.startsWith( "RESULT " ) )
				{
					// Keeps the part of the reply to the right of the space, the body in which the
					// named parameters are looked up.
					String strRespBody = GetRightString(strResp, " ");
					// In asynchronous mode only the job id is read. STAT, ERROR and OUTPUT are
					// ignored, so m_strLastOutput stays empty.
					if ( m_bAsyncJob )
					{
						iResult = GetIntParamValue(strRespBody, "JOBID");
					}else
					{
						iResult = GetIntParamValue(strRespBody, "STAT");
						if (  iResult < 0 )
						{
							// A negative STAT copies the server's ERROR text into the last error
							// message. Each command method clears that message before calling
							// here, so after a success it is blank.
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
		// Asks the base class for the length of the queue named PLUGIN, the same name used as the
		// command path in every request below.
		return GetQueueLengthByName("PLUGIN");
	}
	
	/**
	 * Shows the pattern every command method here follows. PDF comes directly after the space that
	 * ends the command name, each later parameter brings its own leading space, and string values
	 * pass through EncodeParam.
	 */
	public int ExtractIndexText( String strPDF, String strOUT )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=ExtractIndexText ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " OUT=" + EncodeParam( strOUT );

		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	public int MakeHLIndex( String strPDF )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=MakeHLIndex ";
		strReq += "PDF=" + EncodeParam( strPDF );
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	public int EmbedIndex( String strPDF, String strIN )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=EmbedIndex ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " IN=" + EncodeParam( strIN );
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	public int GetEmbeddedIndex( String strPDF, String strOUT )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=GetEmbeddedIndex ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " OUT=" + EncodeParam( strOUT );
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	public int EmbedDoc( String strPDF, String strIN )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=EmbedDoc ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " IN=" + EncodeParam( strIN );
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	public int GetEmbeddedDoc( String strPDF, String strOUT )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=GetEmbeddedDoc ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " OUT=" + EncodeParam( strOUT );
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	public int MakeBMFromTOC( String strPDF, String strIN )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=MakeBMFromTOC ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " IN=" + EncodeParam( strIN );
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}

	public int MakeBMFromTOCEx( String strPDF, String strIN, int iAppend )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=MakeBMFromTOCEx ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " IN=" + EncodeParam( strIN );
		// The append flag is sent as a plain decimal integer, without encoding.
		strReq += " APPEND=" + iAppend;

		iResult = RequestJob( strReq );
		
		return iResult;
	}

	public int ExtractPBM( String strPDF, String strOUT )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=ExtractPBM ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " OUT=" + EncodeParam( strOUT );
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	public int GetEmbeddedTOC( String strPDF, String strOUT )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=GetEmbeddedTOC ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " OUT=" + EncodeParam( strOUT );
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}

	/**
	 * Input files arrive as one string separated by "|". StringTokenizer skips empty pieces and
	 * the length check drops any that remain, so the numbering has no gaps: "a.pdf||b.pdf" becomes
	 * IN1=a.pdf IN2=b.pdf COUNT=2.
	 */
	public int MergePDFFile( String strPDF, String strParts )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=MergePDFFile ";
		strReq += "PDF=" + EncodeParam( strPDF );

		int iCount = 0;
		
		StringTokenizer pToken = new StringTokenizer( strParts, "|" );
		while( pToken.hasMoreTokens() )
		{
			String tmp = pToken.nextToken();
			if ( tmp.length() > 0 )
			{
				iCount ++;
				strReq += " IN"+iCount+"=" + EncodeParam( tmp );
			}
		}
		strReq += " COUNT="+iCount;
		
		// With fewer than two inputs, such as "a.pdf" alone, nothing is sent, 0 is returned and
		// the last error message stays empty.
		if ( iCount < 2 )
		{
			iResult = 0;
		}else
		{
			iResult = RequestJob( strReq );
		}
		
		return iResult;
	}
	
	public int SplitPDFFile( String strPDF, String strOutFolder, int iMaxByte, String strPrefix, String strReportLog)
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=SplitPDFFile ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " OUTFOLDER=" + EncodeParam( strOutFolder );
		strReq += " PREFIX=" + EncodeParam( strPrefix );
		// The size limit passed as iMaxByte travels under the LEVEL key.
		strReq += " LEVEL=" + iMaxByte;
		strReq += " LOG="+ EncodeParam( strReportLog );
		
		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	public int ExtractTOC( String strPDF, String strOUT )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=ExtractTOC ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " OUT=" + EncodeParam( strOUT );
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	
	public int HTMLFilter( String strHTML, String strOUT )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=HTMLFilter ";
		// The HTML input is sent under the PDF key, the same key every other command uses for its
		// input.
		strReq += "PDF=" + EncodeParam( strHTML );
		strReq += " OUT=" + EncodeParam( strOUT );
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	public int GetEmbeddedFile( String strPDF, String strOUT  )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=GetEmbeddedFile ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " OUT=" + EncodeParam( strOUT );
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	public int ExtractIndexTextEx( String strPDF, String strPgInfo, String strOUT )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=ExtractIndexTextEx ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " PGINFO=" + EncodeParam( strPgInfo );
		strReq += " OUT=" + EncodeParam( strOUT );
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	/**
	 * Text and image paths are encoded strings. The positions, the text size, the TXTXPAR value
	 * and the security value are sent as plain integers.
	 */
	public int SetWaterMark( String strIN, String strOUT, String strWaterMarkText, int iTextPos, int iTextSize, int iTextXPar, String strWaterMarkImg, int iImgPos, int iSecurity )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=SetWaterMark ";
		strReq += "PDF=" + EncodeParam( strIN );
		strReq += " OUT=" + EncodeParam( strOUT );
		strReq += " TXT=" + EncodeParam( strWaterMarkText );
		strReq += " TXTPOS=" + iTextPos;
		strReq += " TXTSIZE=" + iTextSize;
		strReq += " TXTXPAR=" + iTextXPar;
		strReq += " IMG=" + EncodeParam( strWaterMarkImg );
		strReq += " IMGPOS=" + iImgPos;
		strReq += " SECURITY=" + iSecurity;
	
		iResult = RequestJob( strReq );
		return iResult;
	}
	public int ConvertIMG2PDF( String strTIFF, String strPDF )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		// The server command is Convert2PDF. The image path goes under IMG and the target file
		// under PDF.
		strReq += "/PLUGIN CMD=Convert2PDF ";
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
		strReq += "/PLUGIN CMD=EncryptPDF ";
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
		strReq += "/PLUGIN CMD=EncryptPDFEx ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " NEWPDF=" + EncodeParam( strNewPDF );
		// Owner passwords use the same OLDPW and NEWPW keys as EncryptPDF, and user passwords are
		// added under OLDUSRPW and NEWUSRPW.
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
		strReq += "/PLUGIN CMD=ImportXMP ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " XML=" + EncodeParam( strXML );

		iResult = RequestJob( strReq );
		
		return iResult;
	}

	public int ExportXMP( String strPDF, String strXML )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=ExportXMP ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " XML=" + EncodeParam( strXML );

		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	public int MakeHLIndexFile( String strPDF, String strXML )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=MakeHLIndexFile ";
		strReq += "PDF=" + EncodeParam( strPDF );
		// The path passed as strXML is sent under the OUT key.
		strReq += " OUT=" + EncodeParam( strXML );
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	public int MergePDFFileWithXTOC( String strPDF, String strXTOC )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=MergePDFFileWithXTOC ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " XTOC=" + EncodeParam( strXTOC );
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}
	
	/**
	 * Returns the OUTPUT text of a successful request, or "NONE" when RequestJob gives a negative
	 * value. In asynchronous mode a job id such as 5 counts as success but no output is read, so
	 * the empty string is returned.
	 */
	public String GetPDFInfo( String strPDF, String strInfoFile )
	{
		int iResult = -1;
		SetLastErrorMessage("");
		m_strLastOutput = "";
		String strResult = "NONE";
		
		String strReq = GetJobRequestHeader();		
		strReq += "/PLUGIN CMD=GetPDFInfo ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += " INFO=" + EncodeParam( strInfoFile );
	
		iResult = RequestJob( strReq );
		
		if ( iResult >= 0 )
		{
			strResult = m_strLastOutput;
		}
		
		return strResult;
	}
	
	public int MakeBookMarkWithFontSize( String strPDF, String strRoot, String strLevel1, String strLevel2, String strLevel3 )
	{
		int iResult = -1;
		SetLastErrorMessage("");
				
		String strReq = GetJobRequestHeader();		
		// The command sent is MakeBookmarkByFontInfo. The root and level values are appended as
		// given, without EncodeParam, so they must already be in the form the request text needs.
		strReq += "/PLUGIN CMD=MakeBookmarkByFontInfo ";
		strReq += "PDF=" + EncodeParam( strPDF );
		strReq += "  ROOT=" + strRoot;
		strReq += " LEVEL1=" + strLevel1;
		strReq += " LEVEL2=" + strLevel2;
		strReq += " LEVEL3=" + strLevel3;
	
		iResult = RequestJob( strReq );
		
		return iResult;
	}
}
