package app;

import java.util.Vector;
import org.junit.Test;
import unnamed.*;

public class StartScratchTest {
	static void dump(String at) {
		StringBuilder sb = new StringBuilder("XX " + at + ":");
		for (Object o : (Vector) Phone.field(null, DisplayManager.class, "stack")) sb.append(" ").append(o.getClass().getSimpleName()).append(System.identityHashCode(o) % 1000);
		System.err.println(sb);
	}
	@Test
	public void t() throws Exception {
		Phone.login(1);
		dump("login");
		Phone.key(Phone.STAR);
		dump("star");
		MainMenu2 menu = Phone.waitFor(MainMenu2.class);
		Phone.choose(menu, Phone.indexOfCounter(menu, 4));
		dump("chooser");
		GroupedItemList form = Phone.waitFor(GroupedItemList.class);
		for (int i = 0; i < 5; i++) { Phone.choose(form, i); dump("row" + i); }
		Phone.key(Phone.SOFT_RIGHT);
		dump("close");
		menu.onCommand(menu, Command2.CLOSE);
		dump("close2");
		Phone.sleep(3000);
		dump("later");
	}
}
