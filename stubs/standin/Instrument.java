/*
 * Stand-in for the networked instrument that soldaVel installs on; the device itself is not
 * rebuilt. Start: java -cp target/soldaVel-jar-with-dependencies.jar standin.Instrument <scpiPort> <folder>
 * - FTP on 127.0.0.1:21 (Apache FtpServer): anonymous, writable, rooted at <folder>.
 * - SCPI on 127.0.0.1:<scpiPort>, one line a command, each printed: SYST:ERR? answers the oldest
 *   queued error, SYSTem:INTernal:INSTall "installs" webupdate/websetup.cab (moves it to
 *   installed.cab) and reboots (stops listening for a few seconds), anything else queues an error.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class Instrument{
	private static final int mREBOOT_MS=5000;
	// Every SCPI line received, in order
	public static final List<String> mReceived=Collections.synchronizedList(new ArrayList<String>());
	private static final Queue<String> mErrors=new ConcurrentLinkedQueue<String>();
	private static File mFolder;
	private static ServerSocket mServer;

	public static void main(String args[]) throws Exception{
		int port=Integer.parseInt(args[0]);
		mFolder=new File(args[1]).getAbsoluteFile();
		new File(mFolder,"webupdate").mkdirs();
		StartFtp();
		for(;;){
			mServer=new ServerSocket(port,50,InetAddress.getLoopbackAddress());
			System.out.println("SCPI listening on port "+port);
			try{
				for(;;){
					Socket socket=mServer.accept();
					new Thread(()->Serve(socket)).start();
				}
			} catch(SocketException e){
				System.out.println("Rebooting");
				Thread.sleep(mREBOOT_MS);
			}
		}
	}	// end main()

	private static void StartFtp() throws Exception{
		FtpServerFactory factory=new FtpServerFactory();
		ListenerFactory listener=new ListenerFactory();
		listener.setServerAddress(InetAddress.getLoopbackAddress().getHostAddress());
		listener.setPort(21);
		factory.addListener("default",listener.createListener());
		BaseUser user=new BaseUser();
		user.setName("anonymous");
		user.setHomeDirectory(mFolder.getPath());
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		factory.createServer().start();
	}

	private static void Serve(Socket socket){
		try(socket;
			BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out=new PrintWriter(socket.getOutputStream(),true)){
			for(String line; (line=in.readLine())!=null; ){
				System.out.println("SCPI < "+line);
				mReceived.add(line);
				if(line.equals("SYST:ERR?")){
					String err=mErrors.poll();
					out.println(err==null ? "+0,\"No error\"" : err);
				} else if(line.equals("SYSTem:INTernal:INSTall"))
					Install();
				else
					mErrors.add("-113,\"Undefined header\"");
			}
		} catch(IOException e){
			System.out.println(e);
		}
	}	// end Serve()

	private static void Install() throws IOException{
		File cab=new File(mFolder,"webupdate/websetup.cab");
		if(!cab.exists()){
			mErrors.add("-200,\"Execution error; no webupdate/websetup.cab\"");
			return;
		}
		System.out.println("Installing "+cab+", "+cab.length()+" bytes");
		Files.move(cab.toPath(),new File(mFolder,"installed.cab").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		mServer.close();
	}
}	// end class
