package soldaVel;

import javax.swing.JApplet;

/**
 * The applet that the instrument's web page shows, with the same parameters as mainDlg.
 */
public class mainApplet extends JApplet{

	@Override
	public void init(){
		try{
			AppUtil.initParam(this);
		} catch(Exception e){
			System.err.println(e.toString());
		}	// end ^ catch
		AppUtil.dumpParam();
		getContentPane().add(new InstallPanel());
	}	// end init()
}	// end class
