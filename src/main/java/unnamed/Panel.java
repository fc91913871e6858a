package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A box drawn over the board: a title and lines, with a selected line where it is a menu and -1
 * where it is not.
 */
public class Panel {

	public String title;
	public String[] lines;
	public byte selected;

	public Panel(String t, String[] l, byte s) {
		title = t;
		lines = l;
		selected = s;
	}

	public final void paint(Graphics g, int x, int y, int w) {
		int h = g.getFont().getHeight();
		g.setColor(0x000060);
		g.fillRect(x, y, w, h * (lines.length + 1));
		g.setColor(0xFFFFFF);
		g.drawString(title, x + 2, y, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < lines.length; i++) {
			if (i == selected) {
				g.drawRect(x, y + h * (i + 1), w - 1, h - 1);
			}
			g.drawString(lines[i], x + 2, y + h * (i + 1), Graphics.TOP | Graphics.LEFT);
		}
	}
}
