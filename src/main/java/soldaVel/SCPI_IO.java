package soldaVel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Enhanced wrapper class for sending SCPI commands to instrument
 * @throws IOException, SCPI_IOErrException, InterruptedException
 */
public class SCPI_IO{
	private Socket mSocket=null;
	private BufferedReader mIn=null;
	private PrintWriter mOut=null;
	private String mIpAddress="255.255.255.255";
	private int mPort=9999;
	private int mTimeout=2000;
	private long mResponseTime=1l;	//in ms

	/**
	 * Sets port number
	 */
	public void SetPort(int port){
		mPort=port;
	}

	/**
	 * Sets instrument IP address
	 */
	public void SetIpAddress(String ip){
		mIpAddress=ip;
	}

	/**
	 * Sets communication timeout, in millisecond
	 */
	public void SetTimeout(int ms) throws SocketException{
		mTimeout=ms;
		// Needs a prior Connect, because mSocket is null until then. Connect also applies mTimeout
		// itself.
		mSocket.setSoTimeout(mTimeout);
	}

	/**
	 * Checks if the socket is connected successfully to the instrument
	 */
	public boolean IsConnected(){
		if(mSocket==null)	return false;
		return mSocket.isConnected() && !mSocket.isClosed();
	}

	/**
	 * Open communication by initializing I/O buffers
	 */
	public void Connect() throws UnknownHostException,IOException{
		mSocket=new Socket(mIpAddress, mPort);
		mIn=new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
		// Auto-flush sends each println immediately.
		mOut = new PrintWriter(mSocket.getOutputStream(),true);
		mSocket.setSoTimeout(mTimeout);
	}

	/**
	 * Close the socket communication
	 */
	public void Close() throws IOException{
		// Needs a prior Connect, because mSocket is null until then.
		if(mSocket.isConnected())
			mSocket.close();
	}

	/**
	 * Send a request to the instrument and read the response
	 */
	public String SendQuery(String cmd) throws IOException{
		mOut.println(cmd);
		// Blocks for at most mTimeout ms (2000 by default), then throws SocketTimeoutException.
		// Returns null when the stream ends.
		return mIn.readLine();
	}

	/**
	 * Send a command to the instrument
	 */
	public void SendCommand(String cmd){
		mOut.println(cmd);
	}

	/**
	 * Blocks until input in I/O buffer is available
	 */
	public String Read() throws IOException{
		return mIn.readLine();
	}

	public boolean IsSystError() throws IOException{
		return IsSystError(GetSystErr());
	}

	private boolean IsSystError(String errMsg){
		// Only this exact reply means no error. A null reply throws NullPointerException.
		return !errMsg.equals("+0,\"No error\"");
	}

	/**
	 * Get error message from the instrument
	 */
	public String GetSystErr() throws IOException{
		return SendQuery("SYST:ERR?");
	}

	/**
	 * Check the instrument's SCPI errors, if any, in exception
	 */
	public void CheckSystError() throws IOException,SCPI_IOErrException{
		SCPI_IOErrException ex;
		String str;

		ex=new SCPI_IOErrException();
		str=GetSystErr();
		// Each query removes one entry, so the loop drains the queue until the no-error reply.
		while(IsSystError(str)){
			ex.Add(str);
			str=GetSystErr();
		}
		if(ex.Count()>0)
			throw ex;
	}

	/**
	 * Removes all errors from the instrument's SCPI error queue
	 */
	public void ClearSystError() throws IOException{
		// Queued errors are printed rather than thrown, so only I/O failures reach the caller.
		try{
			CheckSystError();
		} catch(SCPI_IOErrException ex){
			System.out.println(ex.toString());
		}
	 }
}
