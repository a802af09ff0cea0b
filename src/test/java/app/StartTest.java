package app;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Phone;

public class StartTest {
	@Test
	public void loginShowsTheLoggedInMenu() {
		Phone.login(1);
		assertTrue(Mystiq.getVK().isSessionReady());
	}
}
