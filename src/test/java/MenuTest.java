import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Harness.boot("--resizableDevice", "240", "320");
	}

	@Test
	public void soundQuestionThenMainMenu() throws Exception {
		assertEquals(0, AppHost.menuState);
		assertEquals(Arrays.asList("No", "Yes"), Arrays.asList(ListMenu.labels));
		Harness.choose("Yes");
		assertEquals(1, AppHost.menuState);
		System.out.println(Arrays.toString(ListMenu.labels));
	}
}
