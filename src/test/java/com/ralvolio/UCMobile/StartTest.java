package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends UcTestBase {
	@Test
	public void logInWithMailboxAndPassword() {
		loginOk("100", "1234");
		assertTrue(rt.uiStackPeek().getClass().getName(), rt.uiStackPeek() instanceof ScrMainMenu || rt.uiStackIndexOf(rt.uiStackEnum(null).get(0)) == 0);
		assertEquals(1, server.sessionCount(5001));
	}
}
