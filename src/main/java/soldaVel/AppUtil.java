/*
 * Keeps the application's three parameters and the helpers the rest of the program shares. The
 * parameters are filled either from an applet's parameters or from "-name=value" command-line
 * arguments. The helpers upload a file by FTP to the host named by ipAddress and run JavaScript in
 * the applet's page. One initParam overload must run first; it replaces every default with the
 * supplied value, or with an empty string when that value is absent.
 */
package soldaVel;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FileTransferClient;

import java.io.IOException;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

public class AppUtil{
	/**
	 * Set only by the applet overload; while it stays null, execJSFunc does nothing.
	 */
	private static JApplet mApplet=null;
	private static String mArgs[]=null;

	private AppUtil(){

	}

	public static JApplet GetApplet(){
		return mApplet;
	}

	public static void initParam(JApplet applet) throws Exception{
		if(applet==null)
			throw new Exception("applet parameter cannot be null");
		mApplet=applet;
		for (eParam ePrm: eParam.values()) {
			ePrm.InitValue();
		}
	}

	public static void initParam(String args[]) throws Exception{
		// An empty array throws before any value is touched, so the enum defaults stay in force.
		if(args.length==0)
			throw new Exception("Zero argument");

		mArgs = args;
		for (eParam ePrm: eParam.values()) {
			ePrm.InitValueFromArgs();
		}
	}

	public static void dumpParam(){
		System.out.println("-----------------------------------------");
		System.out.println("APPLICATION PARAMETERS");
		System.out.println("-----------------------------------------");

		for (eParam e: eParam.values())
			System.out.println(e.toString());
		System.out.println("-----------------------------------------");
	}

	/**
	 * Transfer file to target host (monitor) using FTP protocol
	 * @param source full file path
	 * @param target full file path on target host
	 * @throws FTPException, IOException
	 */
	public static void SendFile(String source,String target) 
			throws FTPException,IOException{
		//Connect to FTP server
		FileTransferClient ftpClient = new FileTransferClient();
		// The finally disconnects only a connected client, so a failed connect or upload
		// propagates its own exception.
		try{
			ftpClient.setRemoteHost(eParam.P_IP_ADDRESS.GetValue());
			ftpClient.setUserName("anonymous");
			ftpClient.connect();
			System.out.println("FTP connected");

			// Only the log message depends on the leading backslash; uploadFile gets target
			// unchanged.
			if(target.charAt(0)!='\\')
				System.out.println("Transfering "+source+" -> "+
								eParam.P_IP_ADDRESS.GetValue()+"\\"+target);
			else
				System.out.println("Transfering "+source+" -> "+
								eParam.P_IP_ADDRESS.GetValue()+target);
			
			ftpClient.uploadFile(source, target);
		} finally{
			//Disconnect everything
			if(ftpClient.isConnected()){
				ftpClient.disconnect();
				System.out.println("FTP disconnected");
			}
		}
	}

    public static void execJSFunc(String jsFunc) {
        if(mApplet != null) {
            JSObject win = JSObject.getWindow(mApplet);
            win.eval(jsFunc);
        }
    }

	public static boolean IsSimulate(){
		return eParam.P_SIMULATE.GetValue().equalsIgnoreCase("yes");
	}

	public enum eParam{
		P_IP_ADDRESS	("ipAddress","255.255.255.255"),
		P_SCPI_PORT		("scpiPort","9999"),
		P_SIMULATE		("simulate","No");

		private String mName;
		private String mValue;

		eParam(String name,String value){
			mName=name;
			mValue=value;
		}

		public String GetValue(){
			return mValue;
		}

		public String GetName(){
			return mName;
		}

		private void InitValue(){
			mValue=mApplet.getParameter(mName);
			if(mValue==null)
				mValue="";
		}

		private void InitValueFromArgs(){
			int n=mArgs.length;
			for(int i=0;i<n;i++){
				String s=mArgs[i];
				// The first match wins: for "-scpiPort=5025" the prefix is the name's 8 characters
				// plus 2, so substring(10) gives "5025".
				if(s.startsWith("-"+mName+"=")){
					mValue=s.substring(mName.length()+2);
					return;
				}
			}
			mValue="";
		}

		@Override
		public String toString(){
			return mName+"="+mValue;
		}
		
	}


}
