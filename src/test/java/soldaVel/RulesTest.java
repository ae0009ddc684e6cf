/*
 * Checks AppUtil's argument parsing and SCPI_IOErrException's error list; neither needs a display
 * or an instrument.
 */
package soldaVel;

import static org.junit.Assert.*;
import static soldaVel.AppUtil.eParam.*;

import org.junit.Test;

public class RulesTest{
	@Test
	public void ArgumentsSetTheirValuesAndLeftOutOnesBecomeEmpty() throws Exception{
		// Arguments are given in a different order from the parameters, and the -simulate that is
		// left out must read as "".
		AppUtil.initParam(new String[]{"-scpiPort=5025","-ipAddress=127.0.0.1"});
		assertEquals("127.0.0.1",P_IP_ADDRESS.GetValue());
		assertEquals("5025",P_SCPI_PORT.GetValue());
		assertEquals("",P_SIMULATE.GetValue());
		assertFalse(AppUtil.IsSimulate());
	}

	@Test
	public void NoArgumentsThrowsAndKeepsTheValues() throws Exception{
		// "YeS" still counts as simulate, so the value is compared without regard to case.
		AppUtil.initParam(new String[]{"-ipAddress=127.0.0.1","-simulate=YeS"});
		assertTrue(AppUtil.IsSimulate());
		try{
			// An empty array throws "Zero argument" and leaves the values set by the earlier call.
			AppUtil.initParam(new String[0]);
			fail();
		} catch(Exception e){
			assertEquals("Zero argument",e.getMessage());
		}
		assertEquals("127.0.0.1",P_IP_ADDRESS.GetValue());
		assertTrue(AppUtil.IsSimulate());
	}

	@Test
	public void ErrorListGivesEmptyPastTheEndAndJoinsItsErrors(){
		SCPI_IOErrException ex=new SCPI_IOErrException();
		assertEquals("",ex.toString());
		ex.Add("-113,a");
		ex.Add("-200,b");
		// Index 2 is past the end of the two-entry list and gives "".
		assertEquals("",ex.GetError(2));
		// Without errors toString is ""; otherwise it is the class name, then the errors joined by
		// ", ".
		assertEquals("soldaVel.SCPI_IOErrException: -113,a, -200,b",ex.toString());
	}
}
