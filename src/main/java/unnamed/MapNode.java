package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One place on the world map (MapView). The constructor takes 20-pixel grid cells and stores
 * pixels; id is the map id, labelled MapView.placeNames[id - 1].
 */
public final class MapNode {

	int x, y;
	int width, height;
	int id;
	int style;

	public MapNode(int col, int row, int w, int h, int id, int style) {
		this.x = col * 20;
		this.y = row * 20;
		this.width = w * 20;
		this.height = h * 20;
		this.id = id;
		this.style = style;
	}

	// outline and centred name, in the colour MapView set
	public final void paint(Graphics g, Font font) {
		g.drawRect(x, y, width - 1, height - 1);
		g.setFont(font);
		g.drawString(MapView.placeNames[id - 1], x + width / 2, y + height / 2 - font.getHeight() / 2,
				Graphics.HCENTER | Graphics.TOP);
	}
}
