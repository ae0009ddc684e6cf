/*
 * Starts the program from the command line: reads and prints the parameters, then shows a dialog
 * holding the install panel on the event thread.
 */
package soldaVel;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class mainDlg{

	public static void main(String args[]){
		try{
			// With no arguments the error is only printed and the enum defaults stay, so simulate
			// remains No.
			AppUtil.initParam(args);
		} catch(Exception e){
			System.err.println(e.toString());
		}	// end ^ catch
		AppUtil.dumpParam();

		SwingUtilities.invokeLater(new Runnable() {
			public void run(){
				try{
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch(Exception e){
						System.out.println(e.getMessage());
				}	// end ^catch
				JDialog dlg=new JDialog();
				dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				dlg.setTitle("soldaVel");
				dlg.getContentPane().add(new InstallPanel());
				dlg.pack();
				dlg.setVisible(true);
			}
		});
	}	// end main()
}	// end class
