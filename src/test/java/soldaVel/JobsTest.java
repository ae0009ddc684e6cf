/*
 * Drives soldaVel's install dialog and applet end to end against standin.Instrument. The class
 * setup starts that server once, on a daemon thread, with a free SCPI port and a temporary folder
 * as its FTP root. Each test opens the UI through mainDlg.main or BrowserHost.main, presses
 * buttons and reads components by walking the Swing tree with Find. Window and Await poll for
 * dialogs and results, because the UI and the instrument work on other threads. The instrument's
 * log of received lines and its error queue are static and shared by every test, so tests check
 * only the tail of mReceived or compare against a count taken beforehand.
 */
package soldaVel;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.BrowserHost;
import standin.Instrument;

/**
 * The jobs, through the dialog that mainDlg builds (or the applet), against the instrument
 * stand-in. Needs a display and root (FTP port 21).
 */
public class JobsTest{
	private static File mFolder;
	private static int mPort;

	@BeforeClass
	public static void StartInstrument() throws Exception{
		mFolder=Files.createTempDirectory("instrument").toFile();
		// Binding port 0 lets the system pick a free port; closing the socket at the end of the
		// try releases it so the instrument can bind the same number.
		try(ServerSocket free=new ServerSocket(0)){
			mPort=free.getLocalPort();
		}
		Thread instrument=new Thread(()->{
			try{
				Instrument.main(new String[]{""+mPort,mFolder.getPath()});
			} catch(Exception e){
				e.printStackTrace();
			}
		});
		instrument.setDaemon(true);
		instrument.start();
		// A refused connect throws an IOException, which Await counts as not yet, so no test
		// starts before the SCPI listener accepts.
		Await(()->{
			new Socket(InetAddress.getLoopbackAddress(),mPort).close();
			return true;
		});
	}

	@After
	public void CloseWindows() throws Exception{
		// Disposing every window after each test stops a later Window lookup from matching a
		// dialog left open by an earlier test.
		SwingUtilities.invokeAndWait(()->{
			for(Window w: Window.getWindows())
				w.dispose();
		});
	}

	@Test
	public void BrowseTakesAnExistingCabOnly() throws Exception{
		InstallPanel panel=Start("no","127.0.0.1");
		JButton install=Find(panel,JButton.class,"Install");
		assertFalse(install.isEnabled());
		File cab=Cab();
		Choose(panel,cab);
		assertTrue(install.isEnabled());

		// A file that does not exist must bring up the error dialog, disable Install again and
		// clear the path field.
		FileFilter filter=Approve(panel,new File(mFolder,"missing.cab")).getFileFilter();
		Press(Window("File not exist"),"OK");
		// Returns true once the button is disabled, because Await keeps polling while the probe
		// gives null.
		Await(()->install.isEnabled() ? null : true);
		assertEquals("",Find(panel,JTextField.class,null).getText());
		// The filter accepts folders and .cab in any letter case, and rejects other extensions.
		assertTrue(filter.accept(mFolder));
		assertTrue(filter.accept(new File("A.CAB")));
		assertFalse(filter.accept(new File("a.txt")));
	}

	@Test
	public void InstallUploadsInstallsAndWatchesTheReboot() throws Exception{
		SCPI_IO scpi=Scpi();
		// "*IDN" is neither SYST:ERR? nor the install command, so the instrument queues -113; the
		// install must read that error first and print it.
		scpi.SendCommand("*IDN");	// queues an error before the install
		scpi.Close();
		InstallPanel panel=Start("no","127.0.0.1");
		AtomicBoolean offEdt=new AtomicBoolean();	// the bar is laid out and moved on the event thread only
		panel.addContainerListener(new ContainerAdapter(){
			public void componentAdded(ContainerEvent e){
				// compareAndSet from false makes the flag sticky: one callback off the event
				// thread keeps it true even if later ones are on it.
				offEdt.compareAndSet(false,!SwingUtilities.isEventDispatchThread());
			}
		});
		File cab=Cab();
		Choose(panel,cab);
		PrintStream stdout=System.out;
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// Stdout is captured only while the install starts, with autoflush on, so the printed SCPI
		// error can be checked afterwards.
		System.setOut(new PrintStream(out,true));
		JProgressBar bar;
		try{
			Press(panel,"Install");
			Press(Window("Are you sure?"),"Yes");
			bar=Await(()->Find(panel,JProgressBar.class,null));
			bar.addChangeListener(e->offEdt.compareAndSet(false,!SwingUtilities.isEventDispatchThread()));
		} finally{
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains("SCPI_IOErrException: -113,\"Undefined header\""));
		Await(()->"Installation completed".equals(bar.getString()) ? true : null);
		assertEquals(100,bar.getValue());
		assertFalse(offEdt.get());
		assertFalse(Find(panel,JButton.class,"Install").isVisible());
		List<String> received=Instrument.mReceived;
		// The first SYST:ERR? drains the queued -113, the second gets "No error", and only then is
		// the install command sent.
		assertEquals(List.of("SYST:ERR?","SYST:ERR?","SYSTem:INTernal:INSTall"),
				received.subList(received.size()-3,received.size()));
		// The 100000 random bytes must arrive unchanged, which shows the FTP upload was binary and
		// reached webupdate/websetup.cab before the instrument moved it.
		assertArrayEquals(Files.readAllBytes(cab.toPath()),
				Files.readAllBytes(new File(mFolder,"installed.cab").toPath()));
	}

	@Test
	public void InstallWithNoInstrumentShowsConnectionError() throws Exception{
		InstallPanel panel=Start("no","127.0.0.2");
		Choose(panel,Cab());
		Press(panel,"Install");
		Press(Window("Are you sure?"),"Yes");
		Press(Window("Connection Error"),"OK");
		assertNull(Find(panel,JProgressBar.class,null));
	}

	@Test
	public void SimulateSendsNothingAndWatches() throws Exception{
		// The count is taken first because the log also holds lines from earlier tests.
		int lines=Instrument.mReceived.size();
		InstallPanel panel=Start("yes","127.0.0.1");
		Press(panel,"Install");
		Press(Window("Are you sure?"),"Yes");
		JProgressBar bar=Await(()->Find(panel,JProgressBar.class,null));
		Await(()->bar.getValue()>0 ? true : null);
		assertEquals(lines,Instrument.mReceived.size());
		assertFalse(new File(mFolder,"webupdate/websetup.cab").exists());
	}

	@Test
	public void AppletInitFillsParametersAndShowsThePanel() throws Exception{
		// No -simulate is passed, so the assertion below expects the missing applet parameter to
		// read as empty.
		BrowserHost.main(new String[]{"-ipAddress=127.0.0.1","-scpiPort=5025"});
		mainApplet applet=Find(Window("soldaVel applet"),mainApplet.class,null);
		assertEquals("127.0.0.1",AppUtil.eParam.P_IP_ADDRESS.GetValue());
		assertEquals("5025",AppUtil.eParam.P_SCPI_PORT.GetValue());
		assertEquals("",AppUtil.eParam.P_SIMULATE.GetValue());
		assertTrue(applet.getContentPane().getComponent(0) instanceof InstallPanel);
	}

	@Test
	public void ErrorQueueIsReadInOrderUntilNoError() throws Exception{
		SCPI_IO scpi=Scpi();
		scpi.SendCommand("*IDN");
		// With no uploaded cab, the instrument queues -200 behind the earlier -113.
		scpi.SendCommand("SYSTem:INTernal:INSTall");	// nothing uploaded: an execution error
		try{
			scpi.CheckSystError();
			fail();
		} catch(SCPI_IOErrException ex){
			// CheckSystError keeps asking SYST:ERR? until "No error" comes back, collecting both
			// errors in queue order.
			assertEquals(2,ex.Count());
			assertEquals("-113,\"Undefined header\"",ex.GetError(0));
			assertTrue(ex.GetError(1).startsWith("-200,"));
		}
		scpi.SendCommand("*IDN");
		// ClearSystError drains the -113 that was just queued, so the next check finds nothing.
		scpi.ClearSystError();
		assertFalse(scpi.IsSystError());
		scpi.Close();
	}

	private static SCPI_IO Scpi() throws IOException{
		SCPI_IO scpi=new SCPI_IO();
		scpi.SetIpAddress("127.0.0.1");
		scpi.SetPort(mPort);
		scpi.Connect();
		return scpi;
	}

	private static File Cab() throws IOException{
		File cab=File.createTempFile("package",".cab");
		byte data[]=new byte[100000];
		new Random().nextBytes(data);
		Files.write(cab.toPath(),data);
		return cab;
	}

	private static InstallPanel Start(String simulate,String ip) throws Exception{
		mainDlg.main(new String[]{"-ipAddress="+ip,"-scpiPort="+mPort,"-simulate="+simulate});
		return Find(Window("soldaVel"),InstallPanel.class,null);
	}

	/** Browse, then the file in the chooser */
	private static JFileChooser Approve(InstallPanel panel,File file) throws Exception{
		Press(panel,"Browse");
		JFileChooser chooser=Find(Window("Open"),JFileChooser.class,null);
		SwingUtilities.invokeAndWait(()->{
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		return chooser;
	}

	/** Approve, then wait until the path field shows the file and the listener is done */
	private static void Choose(InstallPanel panel,File file) throws Exception{
		Approve(panel,file);
		JTextField path=Find(panel,JTextField.class,null);
		Await(()->path.getText().equals(file.getPath()) ? true : null);
		// invokeAndWait returns only after every event queued before it has run, the listener
		// included.
		SwingUtilities.invokeAndWait(()->{});	// the listener ends before this runs
	}

	private static void Press(Container c,String text){
		// invokeLater, because a click that opens a modal dialog would block invokeAndWait until
		// that dialog closed, and the test could not press its button.
		SwingUtilities.invokeLater(Find(c,AbstractButton.class,text)::doClick);
	}

	/**
	 * Searches depth first and returns null when nothing matches; a non-null text casts the match
	 * to AbstractButton, so text may be given only for button types.
	 */
	private static <T> T Find(Container c,Class<T> type,String text){
		for(Component child: c.getComponents()){
			if(type.isInstance(child) && (text==null || text.equals(((AbstractButton)child).getText())))
				return type.cast(child);
			if(child instanceof Container){
				T found=Find((Container)child,type,text);
				if(found!=null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Only showing Dialogs and Frames have their titles compared; any other window yields null,
	 * which never equals the title.
	 */
	private static Window Window(String title) throws Exception{
		return Await(()->{
			for(Window w: Window.getWindows())
				if(w.isShowing() && title.equals(w instanceof Dialog ? ((Dialog)w).getTitle() :
						w instanceof Frame ? ((Frame)w).getTitle() : null))
					return w;
			return null;
		});
	}

	/** Polls until probe gives non-null, up to the install's 2 min watch; an IOException counts as not yet */
	private static <T> T Await(Callable<T> probe) throws Exception{
		// 150000 ms is 2.5 minutes, so the 2-minute reboot watch has time to finish; exceptions
		// other than IOException end the wait at once.
		for(long end=System.currentTimeMillis()+150000; System.currentTimeMillis()<end; Thread.sleep(100)){
			try{
				T found=probe.call();
				if(found!=null)
					return found;
			} catch(IOException e){
			}
		}
		throw new AssertionError("timed out");
	}
}
