/*
 * Stand-in for the web browser with the Java Plug-in that shows soldaVel's applet on the
 * instrument's page. Start: java --limit-modules java.se -cp target/soldaVel-jar-with-dependencies.jar
 * standin.BrowserHost -ipAddress=127.0.0.1 -scpiPort=5025 -simulate=no
 * Each -name=value argument is one of the page's <param>s. --limit-modules java.se leaves out
 * jdk.jsobject, so that the page bridge stand-in netscape.javascript.JSObject is used.
 */
package standin;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import soldaVel.mainApplet;

public class BrowserHost implements AppletStub{
	private final Map<String,String> mParams=new HashMap<String,String>();

	public static void main(String args[]){
		BrowserHost host=new BrowserHost();
		for(String arg: args){
			int i=arg.indexOf('=');
			if(arg.startsWith("-") && i>0)
				host.mParams.put(arg.substring(1,i),arg.substring(i+1));
		}
		SwingUtilities.invokeLater(()->{
			JApplet applet=new mainApplet();
			applet.setStub(host);
			applet.init();
			applet.start();
			JFrame frame=new JFrame("soldaVel applet");
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.add(applet);
			frame.pack();
			frame.setVisible(true);
		});
	}	// end main()

	public String getParameter(String name){
		return mParams.get(name);
	}

	public boolean isActive(){
		return true;
	}

	public URL getDocumentBase(){
		return null;
	}

	public URL getCodeBase(){
		return null;
	}

	public AppletContext getAppletContext(){
		return null;
	}

	public void appletResize(int width,int height){
	}
}	// end class
