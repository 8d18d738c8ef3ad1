import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu font. There is no font art, so it rests on the device font, and it draws in its own
 * colour whatever colour the Graphics holds.
 */
final class BitmapFont
{
	static final int COLOR = 0xffffff;
	private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	final int charWidth(char c) {
		return font.charWidth(c);
	}

	final int stringWidth(String s) {
		return font.stringWidth(s);
	}

	final int getHeight() {
		return font.getHeight();
	}

	final void drawString(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(font);
		// Set on every call, so the Graphics is left white after drawString.
		g.setColor(COLOR);
		g.drawString(s, x, y, anchor);
	}
}
