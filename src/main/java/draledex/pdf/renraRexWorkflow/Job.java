/*
 * Sends queue-management commands to the workflow server. It counts, enumerates and cancels jobs,
 * polls a job's status, clears results, submits raw requests, and puts or gets named messages.
 * Each call opens its own socket, sends one command, reads one reply and closes the socket.
 * JOBINFO commands accept only replies that start with "JOBINFO ", and STAT, CLEAR, PUT and job
 * submits accept only "RESULT " replies. EnumJobInfo fills m_saJobInfo, and GetJobInfo later reads
 * it by index, so enumeration has to come first.
 */
package draledex.pdf.renraRexWorkflow;

import java.net.Socket;
import java.util.StringTokenizer;

public class Job extends WorkflowObj
{
	/**
	 * Job entries from the last EnumJobInfo that got a JOBINFO reply. The field is null before
	 * that and is replaced on each such reply.
	 */
	private String[] m_saJobInfo;

	public Job()
	{
	}

	public Job(String serverHost, int serverPort)
	{
		SetServerAddress(serverHost, serverPort);
	}

	public int GetJobListLength()
	{
		int length = -1;
		SetLastErrorMessage("");

		Socket socket = ConnectChatSocket();
		if( socket != null ) {
			String command = "JOBINFO LENGTH";
			if( SendString(socket, command) > 0 ) {
				String response = RecvString(socket);
				if( response.startsWith("JOBINFO ") ) {
					String params = GetRightString(response, " ");
					// A negative LENGTH is returned unchanged and also stores ERROR as the last
					// error message.
					length = GetIntParamValue(params, "LENGTH");
					if( length < 0 ) {
						SetLastErrorMessage(GetParamValue(params, "ERROR"));
					}
				}
			}
			CloseChatSocket(socket);
		}

		return length;
	}

	public int EnumJobInfo()
	{
		int count = -1;
		SetLastErrorMessage("");

		Socket socket = ConnectChatSocket();
		if( socket != null ) {
			String command = "JOBINFO ENUM";
			if( SendString(socket, command) > 0 ) {
				String response = RecvString(socket);
				if( response.startsWith("JOBINFO ") ) {
					String header = "";
					// The reply is split on "/". The first token is the header that carries LENGTH
					// or ERROR, and the remaining tokens are the job entries, so "header/x/y"
					// gives the entries {x, y}.
					StringTokenizer tokenizer = new StringTokenizer(response, "/");
					if( tokenizer.hasMoreTokens() ) {
						header = tokenizer.nextToken();
					}
					// countTokens counts only the tokens left after the header, so the array holds
					// exactly the entries. The returned count is the header's LENGTH, not this
					// array's size.
					m_saJobInfo = new String[tokenizer.countTokens()];
					for( int i = 0; i < m_saJobInfo.length; i++ ) {
						m_saJobInfo[i] = tokenizer.nextToken();
					}
					String params = GetRightString(header, " ");
					int length = GetIntParamValue(params, "LENGTH");
					if( length < 0 ) {
						SetLastErrorMessage(GetParamValue(params, "ERROR"));
					}
					// A negative LENGTH is passed back as the count, with ERROR already stored.
					count = length;
				}
			}
			CloseChatSocket(socket);
		}

		return count;
	}

	public String GetJobInfo(int index)
	{
		// Returns "" instead of null when there has been no enumeration yet or the index is out of
		// range.
		String info = "";
		if( m_saJobInfo != null && index >= 0 && index < m_saJobInfo.length ) {
			info = m_saJobInfo[index];
		}
		return info;
	}

	public int CancelJob(int jobId)
	{
		int stat = -1;
		SetLastErrorMessage("");

		Socket socket = ConnectChatSocket();
		if( socket != null ) {
			String request = "JOBINFO CANCEL JOBID=" + jobId;
			if( SendString(socket, request) > 0 ) {
				String response = RecvString(socket);
				if( response.startsWith("JOBINFO ") ) {
					String params = GetRightString(response, " ");
					stat = GetIntParamValue(params, "STAT");
					if( stat < 0 ) {
						SetLastErrorMessage(GetParamValue(params, "ERROR"));
					}
				}
			}
			CloseChatSocket(socket);
		}

		return stat;
	}

	public int CancelAll() {
		int stat = -1;
		SetLastErrorMessage("");

		Socket socket = ConnectChatSocket();
		if( socket != null ) {
			// Sends the same command as CancelJob(-1) and reads the reply the same way.
			String request = "JOBINFO CANCEL JOBID=-1";
			if( SendString(socket, request) > 0 ) {
				String response = RecvString(socket);
				if( response.startsWith("JOBINFO ") ) {
					String params = GetRightString(response, " ");
					stat = GetIntParamValue(params, "STAT");
					if( stat < 0 ) {
						SetLastErrorMessage(GetParamValue(params, "ERROR"));
					}
				}
			}
			CloseChatSocket(socket);
		}

		return stat;
	}

	/**
	 * Same STAT mapping as the conversion classes: a negative STAT is returned with ERROR stored,
	 * 0 returns CURCMD, and a positive value returns 100.
	 */
	public int GetJobStatus(int jobId)
	{
		int status = -1;
		SetLastErrorMessage("");

		Socket socket = ConnectChatSocket();
		if( socket != null ) {
			String request = "STAT JOBID=" + jobId;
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

	public int ClearJobResults()
	{
		int stat = -1;
		SetLastErrorMessage("");

		Socket socket = ConnectChatSocket();
		if( socket != null ) {
			// Expects a "RESULT " reply, not a JOBINFO one, and returns its STAT.
			String command = "CLEAR RESULT";
			if( SendString(socket, command) > 0 ) {
				String response = RecvString(socket);
				if( response.startsWith("RESULT ") ) {
					String params = GetRightString(response, " ");
					stat = GetIntParamValue(params, "STAT");
					if( stat < 0 ) {
						SetLastErrorMessage(GetParamValue(params, "ERROR"));
					}
				}
			}
			CloseChatSocket(socket);
		}

		return stat;
	}

	public int SubmitJob(String request, boolean synchronous)
	{
		int result = -1;
		SetLastErrorMessage("");

		// The mode is set to the opposite of synchronous. The raw request is prefixed with the job
		// header, and no EncodeParam is applied to it.
		SetBackgroundMode(!synchronous);
		request = GetJobRequestHeader() + request;

		Socket socket = ConnectChatSocket();
		if( socket != null ) {
			if( SendString(socket, request) > 0 ) {
				String response = RecvString(socket);
				if( response.startsWith("RESULT ") ) {
					String params = GetRightString(response, " ");
					// A synchronous submit returns STAT, and an asynchronous one returns JOBID for
					// later polling.
					if( synchronous ) {
						result = GetIntParamValue(params, "STAT");
					}
					else {
						result = GetIntParamValue(params, "JOBID");
					}
					if( result < 0 ) {
						SetLastErrorMessage(GetParamValue(params, "ERROR"));
					}
				}
			}
			CloseChatSocket(socket);
		}

		return result;
	}

	public int PutMessage(String name, String value)
	{
		int result = -1;
		SetLastErrorMessage("");

		String request;
		// Builds "PUT name value" with single spaces. Neither part goes through EncodeParam, so a
		// space inside name changes how the command reads.
		request  = "PUT ";
		request += name;
		request += " ";
		request += value;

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
			CloseChatSocket(socket);
		}

		return result;
	}

	public String GetMessage(String name)
	{
		// The reply text is returned unparsed. The string "ERROR" comes back only when there is no
		// socket or the send returns 0 or less.
		String response = "ERROR";
		SetLastErrorMessage("");

		String request;
		request  = "GET ";
		request += name;

		Socket socket = ConnectChatSocket();
		if( socket != null ) {
			if( SendString(socket, request) > 0 ) {
				response = RecvString(socket);
			}
			CloseChatSocket(socket);
		}

		return response;
	}

	public String GetMessageEx(String name, int block)
	{
		String response = "ERROR";
		SetLastErrorMessage("");

		// Adds " BLOCK=" and the block number to the GET command. The reply is returned raw, as in
		// GetMessage.
		String request;
		request  = "GET ";
		request += name;
		request += " BLOCK=";
		request += String.valueOf(block);

		Socket socket = ConnectChatSocket();
		if( socket != null ) {
			if( SendString(socket, request) > 0 ) {
				response = RecvString(socket);
			}
			CloseChatSocket(socket);
		}

		return response;
	}
}
