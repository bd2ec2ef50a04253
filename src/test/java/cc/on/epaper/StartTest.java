/*
 * Launches the app, checks the shelf text line by line, waits for the cover and logo images, then
 * draws the whole window into target/start.png. GraphicsMode NATIVE has Robolectric render real
 * pixels, so the saved picture shows the shelf.
 */
package cc.on.epaper;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: ActivitySwitcher from the launcher shows the shelf filled from the stand-in's feed.
 * Also the README's start command: it prints the shelf and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void launcherShowsShelf() throws Exception {
		ActivitySwitcher switcher = App.launch();
		FrontActivity front = App.shelf(switcher);
		StringBuilder shelf = new StringBuilder();
		for (int i = 0; i < front.gridview.getChildCount(); i++) {
			View cell = front.gridview.getChildAt(i);
			// Each line is the edition name stored in the cell's view_issue tag, followed by the
			// issue heading text.
			shelf.append(((hk.teldato.model.Edition) cell.getTag(R.id.view_issue)).name).append(' ')
					.append(((TextView) cell.findViewById(R.id.issueHead)).getText()).append('\n');
		}
		System.out.println("Shelf:\n" + shelf);
		assertEquals("城市日報 16.12.2026 (三)\n晨光報 16.12.2026 (三)\n生活週刊 10.12.2026 (2期)\n僑鄉報 16.12.2026 (三)\n", shelf.toString());
		// The cover and background images of a cell count as loaded only once their scale type has
		// become FIT_CENTER.
		App.waitFor("covers and logos", () -> {
			for (int i = 0; i < front.gridview.getChildCount(); i++) {
				for (int id : new int[] {R.id.thumbnail, R.id.background}) {
					ImageView image = front.gridview.getChildAt(i).findViewById(id);
					if (image.getScaleType() != ImageView.ScaleType.FIT_CENTER) return false;
				}
			}
			return true;
		});
		View root = switcher.getWindow().getDecorView();
		// The bitmap is the size of the decor view, and draw fills it with that view.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must already exist. PNG is lossless, so the quality of 100 has no
		// effect.
		FileOutputStream out = new FileOutputStream(new File("target/start.png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
