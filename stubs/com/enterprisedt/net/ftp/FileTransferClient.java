/*
 * Stand-in for edtFTPj's FileTransferClient, which no registry here serves. It holds only the
 * members that AppUtil.SendFile calls, and hands each on to edtFTPj 1.5.3's FTPClient.
 */
package com.enterprisedt.net.ftp;

import java.io.IOException;

public class FileTransferClient{
	private FTPClient mClient=new FTPClient();
	private String mUserName="";

	public void setRemoteHost(String host) throws IOException,FTPException{
		mClient.setRemoteHost(host);
	}

	public void setUserName(String userName){
		mUserName=userName;
	}

	public void connect() throws IOException,FTPException{
		mClient.connect();
		mClient.login(mUserName,"");
		// Binary, so that a .cab arrives byte for byte
		mClient.setType(FTPTransferType.BINARY);
	}

	public void uploadFile(String localPath,String remotePath) throws IOException,FTPException{
		mClient.put(localPath,remotePath);
	}

	public boolean isConnected(){
		return mClient.connected();
	}

	public void disconnect() throws IOException,FTPException{
		mClient.quit();
	}
}
