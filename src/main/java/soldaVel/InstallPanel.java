/*
 * Shows a one-row panel for choosing a .cab file and installing it on the instrument. After the
 * user confirms, the file is uploaded by FTP to a fixed path on the host, an install command is
 * sent over the SCPI socket, and the row is replaced by a progress bar. A background worker then
 * probes the SCPI port repeatedly and takes a failed connection followed by a successful one as a
 * finished install. It reports the outcome in the bar. In simulate mode the upload and command are
 * skipped and only the progress phase runs.
 */
package soldaVel;

import com.enterprisedt.net.ftp.FTPException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.net.ConnectException;
import java.util.Calendar;
import java.util.List;

import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

public class InstallPanel extends JPanel{
	private final int mPANEL_WIDTH=480;
	private final int mCTRL_HEIGHT=23;
	private final int mCTRL_WIDTH=70;
	private final int mGAP_WIDTH=4;

	private JTextField mTxtFilePath;
	private JButton mBtnBrowse;
	private JButton mBtnInstall;
	private JProgressBar mProgressBar;
	private Component mGap=Box.createHorizontalStrut(mGAP_WIDTH);
	private GroupLayout mGrpLayout;
	private final Font mDfltFont=new Font("Tahoma",Font.PLAIN,11);

	public InstallPanel(){
		setBackground(Color.white);
		InitComponents();
		LayoutControls();
	}
	
	private void InitComponents(){
		// Space left for the path field after both buttons and gaps: 480 - 2*70 - 2*4 = 332
		// pixels.
		int width=mPANEL_WIDTH-2*mCTRL_WIDTH-2*mGAP_WIDTH;
		mGrpLayout=new GroupLayout(this);
		this.setLayout(mGrpLayout);

		//File Path box
		mTxtFilePath=new JTextField("");
		mTxtFilePath.setPreferredSize(new Dimension(width,mCTRL_HEIGHT));
		mTxtFilePath.setFont(mDfltFont);
		// Read-only, so a path arrives only through Browse, which checks that the file exists.
		mTxtFilePath.setEditable(false);

		//Browse button
		mBtnBrowse=new JButton("Browse");
		mBtnBrowse.setPreferredSize(new Dimension(mCTRL_WIDTH,mCTRL_HEIGHT));
		mBtnBrowse.setFont(mDfltFont);
        mBtnBrowse.addActionListener(new btnBrowseActionListener());

		//Install button
		mBtnInstall=new JButton("Install");
		mBtnInstall.setPreferredSize(new Dimension(mCTRL_WIDTH,mCTRL_HEIGHT));
		mBtnInstall.setFont(mDfltFont);
		mBtnInstall.setEnabled(false);
        mBtnInstall.addActionListener(new btnInstallActionListener());
		// Replaces the false set above: Install starts enabled only in simulate mode, and
		// otherwise waits for a valid Browse.
		mBtnInstall.setEnabled(AppUtil.IsSimulate());
	}

	private void LayoutControls(){
		// Left to right the row is path field, gap, Browse, gap, Install; PREFERRED_SIZE as
		// minimum and maximum pins each to its preferred size.
		mGrpLayout.setHorizontalGroup(mGrpLayout.createSequentialGroup()
				.addComponent(mTxtFilePath,GroupLayout.PREFERRED_SIZE,
							GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
				.addComponent(mGap,GroupLayout.PREFERRED_SIZE,
							GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
				.addComponent(mBtnBrowse,GroupLayout.PREFERRED_SIZE,
							GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
				.addComponent(mGap,GroupLayout.PREFERRED_SIZE,
							GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
				.addComponent(mBtnInstall,GroupLayout.PREFERRED_SIZE,
							GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
		);
		mGrpLayout.setVerticalGroup(mGrpLayout.createParallelGroup(
				GroupLayout.Alignment.BASELINE)
				.addComponent(mTxtFilePath,GroupLayout.PREFERRED_SIZE,
							GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
				.addComponent(mGap,GroupLayout.PREFERRED_SIZE,
							GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
				.addComponent(mBtnBrowse,GroupLayout.PREFERRED_SIZE,
							GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
				.addComponent(mGap,GroupLayout.PREFERRED_SIZE,
							GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
				.addComponent(mBtnInstall,GroupLayout.PREFERRED_SIZE,
							GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
		);
	}

	class btnBrowseActionListener implements ActionListener{
		public void actionPerformed(ActionEvent e){
			JFileChooser chooser=new JFileChooser();
			// Directories pass so the user can navigate; files pass only when the lower-cased name
			// ends in .cab, so SETUP.CAB also matches.
			chooser.setFileFilter(new FileFilter(){
							@Override
							public boolean accept(File f){
								if(f.isDirectory())
									return true;
								String name=f.getName().toLowerCase();
								return name.endsWith(".cab");
							}	// end accept()

							@Override
							public String getDescription(){
								return "Cabinet files(*.cab)";
							}
			});	// end setFileFilter()
			
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// Drops the all-files choice so only the .cab filter is offered in the dialog.
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.setMultiSelectionEnabled(false);

			int ret=chooser.showOpenDialog(null);
			if(ret==JFileChooser.APPROVE_OPTION){
				String fpath=chooser.getSelectedFile().getPath();
				// A name typed into the chooser may not exist; such a pick clears the field and
				// disables Install, even if an earlier pick was valid.
				if(new File(fpath).exists()){
					mTxtFilePath.setText(fpath);
					mBtnInstall.setEnabled(true);
				} else{
					JOptionPane.showMessageDialog(null,
							"File "+fpath+" does not exist.",
							"File not exist",
							JOptionPane.ERROR_MESSAGE);
					mTxtFilePath.setText("");
					mBtnInstall.setEnabled(false);
				}
			}
		}	// end actionPerformed()
	}	// end btnBrowseActionListener

	class btnInstallActionListener implements ActionListener{
		private SCPI_IO mSCPI=new SCPI_IO();
		private long mResponseTime=1000l;	// in ms

		private void StartInstall() throws IOException,InterruptedException{
					mSCPI.SetIpAddress(AppUtil.eParam.P_IP_ADDRESS.GetValue());
					// An empty or non-numeric scpiPort makes parseInt throw the unchecked
					// NumberFormatException.
					mSCPI.SetPort(Integer.parseInt(AppUtil.eParam.P_SCPI_PORT.
					GetValue()));

					try{
						mSCPI.Connect();
						System.out.println("SCPI connected");
						// Reads the error queue until it reports no error, printing any entries,
						// before the install command is written. The command's reply is not read,
						// and the finally closes the socket right after.
						mSCPI.ClearSystError();
						mSCPI.SendCommand("SYSTem:INTernal:INSTall");
					} finally{
						if(mSCPI.IsConnected()){
							System.out.println("SCPI disconnected");
							mSCPI.Close();
						}
					}
				}	// end StartInstall()		

		public void actionPerformed(ActionEvent e){
			String loc=mTxtFilePath.getText();
			int ret=JOptionPane.showConfirmDialog(null,
					"Are you sure you want to install this software?\n"+
					"(If you click Yes, you will not have access to "+
					"the instrument for a few minutes)",
					"Are you sure?",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			if(ret==JOptionPane.YES_OPTION){
				if(!AppUtil.IsSimulate()){
					try{
						// Each failure shows a dialog and returns before any install command or
						// progress. UnknownHostException and ConnectException are subclasses of
						// IOException, so they must be caught ahead of it to get their own titles.
						AppUtil.SendFile(loc,"\\webupdate\\websetup.cab");
					} catch(FTPException ex){
						System.out.println(ex);
						JOptionPane.showMessageDialog(null,ex.getMessage(),
							"File Upload Error",JOptionPane.ERROR_MESSAGE);
							return;
					} catch(UnknownHostException uhex){
						JOptionPane.showMessageDialog(null,"Unknown host:"+
							uhex.getMessage(),"Unknown Host Error",
							JOptionPane.ERROR_MESSAGE);
							return;
					} catch(ConnectException ex){
						JOptionPane.showMessageDialog(null,ex.getMessage(),
							"Connection Error",JOptionPane.ERROR_MESSAGE);
							return;
					} catch(IOException ex){
						System.out.println(ex);
						JOptionPane.showMessageDialog(null,ex,"IO Error",
							JOptionPane.ERROR_MESSAGE);
							return;
					} // end try^catch

					try{
						StartInstall();
					} catch(IOException ex){
						System.out.println(ex);
						JOptionPane.showMessageDialog(null,ex.getMessage(),
							"Installation Error",JOptionPane.ERROR_MESSAGE);
							return;
					} catch(InterruptedException ex){
						// An interrupt is only printed, and the progress phase still starts.
						System.out.println(ex.toString());
					} // end try^catch
				} // end if
				// Reached in simulate mode too, so the progress phase runs without an instrument.
				new ProgressUpdateTask().execute();
			} // end if
		} // end actionPerformed()
	}	// end btnInstallActionListener

	/**
	 * Replaces both layout groups with the bar alone and hides the three controls. The 0 to 100
	 * range matches the percentages the worker publishes. Swing components are touched here, so
	 * callers run it on the event thread.
	 */
	private void ShowProgressBar(){
		mProgressBar=new JProgressBar(JProgressBar.HORIZONTAL,0,100);
		mProgressBar.setPreferredSize(this.getPreferredSize());
		mProgressBar.setValue(0);
		mProgressBar.setStringPainted(true);

		mGrpLayout.setHorizontalGroup(mGrpLayout.createSequentialGroup()
			.addComponent(mProgressBar,GroupLayout.PREFERRED_SIZE,
				GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
		);
		mGrpLayout.setVerticalGroup(mGrpLayout.createParallelGroup(
				GroupLayout.Alignment.BASELINE)
			.addComponent(mProgressBar,GroupLayout.PREFERRED_SIZE,
				GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
		);

		mTxtFilePath.setVisible(false);
		mBtnBrowse.setVisible(false);
		mBtnInstall.setVisible(false);
	}

	class ProgressUpdateTask extends SwingWorker<Integer,Integer>{
		private boolean mInstallSuccess=false;
		@Override
		protected Integer doInBackground() throws Exception{
			//Set Socket connection to supplied IP and port
			SCPI_IO scpi=new SCPI_IO();
			// Probes are 1018 ms apart and the whole wait is capped at 2*60*1000 = 120000 ms;
			// total counts the sleeps plus the time spent in each connect.
			int step=1018,timeout=2*60*1000,total=0;
			long ts=0;
			boolean connectError=false;

			// The bar is laid out and moved on the event thread, as Swing needs.
			SwingUtilities.invokeAndWait(()->{
				ShowProgressBar();
				mProgressBar.setMinimum(0);
				mProgressBar.setMaximum(100);
			});
			scpi.SetIpAddress(AppUtil.eParam.P_IP_ADDRESS.GetValue());
			scpi.SetPort(Integer.parseInt(AppUtil.eParam.P_SCPI_PORT.GetValue()));
			// Success once the instrument goes away (reboot) and accepts connections again
			while((total<timeout) && !mInstallSuccess)
			try{
				// Percent of the timeout: a total of 30540 gives 30540/120000*100 = 25.45, cast to
				// 25.
				publish((int)((float)total/timeout*100));
				Thread.sleep(step);
				total+=step;
				// Marks the probe start so the finally block can add the time the connect attempt
				// took.
				ts=Calendar.getInstance().getTimeInMillis();
				scpi.Connect();
				scpi.Close();

				if(connectError)
					mInstallSuccess=true;
			} catch(IOException e){
				connectError=true;
			} catch(InterruptedException ie){
				connectError=true;
			} finally{
				if(!mInstallSuccess){
					total+=Calendar.getInstance().getTimeInMillis()-ts;
					publish((int)((float)total/timeout*100));
				}
			} // end try^catch
			if(mInstallSuccess){
				total+=Calendar.getInstance().getTimeInMillis()-ts;
				// After success the bar keeps moving in 250 ms ticks until the full timeout, so a
				// success at 60000 ms still waits another 240 ticks.
				while(total<timeout){
					publish((int)((float)total/timeout*100));
					Thread.sleep(250);
					total+=250l;
				}
			}

			// The result is unused; done reads mInstallSuccess instead.
			return 0;
		}

		@Override
		protected void process(List<Integer> values){
			// publish can batch several values into one call; only the latest is shown.
			mProgressBar.setValue(values.get(values.size()-1));
		}

		@Override
		protected void done(){
			super.done();
			// done runs on the event thread once doInBackground returns or throws. refreshAll is
			// evaluated only when running as an applet.
			if(mInstallSuccess){
				mProgressBar.setValue(100);
				mProgressBar.setString("Installation completed");
				// refresh the object information list
				AppUtil.execJSFunc("refreshAll()");
			} // end if mInstallSuccess
			else{
				mProgressBar.setValue(0);
				mProgressBar.setBackground(Color.red);
				mProgressBar.setString("Installation failed!!!");
			}
		}	// end done()
	} // end ProgressUpdateTask
} // end class
