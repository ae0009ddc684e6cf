/*
 * Stand-in for the browser plug-in's bridge to the web page, whose getWindow JDK 17 no longer
 * has. It holds only what AppUtil.execJSFunc calls: eval prints the script the page is asked to
 * run. The JVM takes it only when the module jdk.jsobject is left out (--limit-modules java.se).
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject{
	public static JSObject getWindow(Applet applet){
		return new JSObject();
	}

	public Object eval(String script){
		System.out.println("Page ran "+script);
		return null;
	}
}
