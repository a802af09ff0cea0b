/*
 * A single shared three-dot indicator, 76 by 52 pixels, whose highlight trail moves left to right.
 * Its constructor schedules a DotIndicatorTask that advances step through 0..5 every 300 ms. paint
 * draws the frame for the current step and sets painted, which the task reads and clears.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DotIndicator extends Component {
	public static final DotIndicator INSTANCE;

	static {
		INSTANCE = new DotIndicator();
	}

	private int step;
	private boolean painted;

	private DotIndicator() {
		this.step = 0;
		TaskScheduler.schedule(new DotIndicatorTask(this, 300));
	}

	/**
	 * Each highlight is a ring in color 2 with a color-0 centre that lies exactly over a base dot:
	 * a large ring on dot step, a medium one on dot step-1 and a small one on dot step-2. For
	 * example, step 3 draws the medium ring on the third dot and the small ring on the second.
	 */
	public final void paint(final Graphics g, int x, int y, final int n) {
		final int n2 = x;
		x += 24;
		y += 24;
		g.setColor(BasePanel.getColor(2));
		for (int i = 0; i < 3; ++i) {
			g.fillRect(x, y, 4, 4);
			x += 12;
		}
		// step 5 is the pause frame: only the three base dots are drawn
		if (this.step != 5) {
			y -= 3;
			if (this.step < 3) {
				final int n3 = n2 + this.step * 12 + 1 + 20;
				g.fillRect(n3, y, 10, 10);
				g.setColor(BasePanel.getColor(0));
				g.fillRect(n3 + 3, y + 3, 4, 4);
			}
			++y;
			if (this.step > 0 && this.step < 4) {
				final int n4 = n2 + (this.step - 1) * 12 + 2 + 20;
				g.setColor(BasePanel.getColor(2));
				g.fillRect(n4, y, 8, 8);
				g.setColor(BasePanel.getColor(0));
				g.fillRect(n4 + 2, y + 2, 4, 4);
			}
			++y;
			if (this.step > 1) {
				final int n5 = n2 + (this.step - 2) * 12 + 3 + 20;
				g.setColor(BasePanel.getColor(2));
				g.fillRect(n5, y, 6, 6);
				g.setColor(BasePanel.getColor(0));
				g.fillRect(n5 + 1, y + 1, 4, 4);
			}
		}
		this.painted = true;
	}

	public final int getWidth() {
		return 76;
	}

	public final int getHeight() {
		return 52;
	}

	protected final String getOwnTitle() {
		return null;
	}

	static int setStep(final DotIndicator dotIndicator, final int step) {
		return dotIndicator.step = step;
	}

	static int getStep(final DotIndicator dotIndicator) {
		return dotIndicator.step;
	}

	static boolean isPainted(final DotIndicator dotIndicator) {
		return dotIndicator.painted;
	}

	static boolean clearPainted(final DotIndicator dotIndicator, final boolean painted) {
		dotIndicator.painted = false;
		return false;
	}
}
