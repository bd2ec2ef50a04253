package cc.on.epaper;

import org.junit.Before;

/**
 * Tests that begin on the shelf, with the app launched the way a user launches it.
 */
public abstract class OnShelf {
	ActivitySwitcher switcher;
	FrontActivity front;

	@Before
	public void start() throws Exception {
		switcher = App.launch();
		front = App.shelf(switcher);
	}
}
