/*
 * Draws a scrollable world map of 28 labelled places on a 240x320 viewport and marks the current
 * place with a blinking dot. The constructor fills a fixed node table and centres the view on the
 * current place. scroll() then shifts the shared offsets within clamped bounds, and paint() draws
 * the nodes translated by those offsets.
 */
package unnamed;

import com.game.GameData;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MapView {

	private int startX, startY;
	private int viewWidth, viewHeight;
	private int offsetX, offsetY;
	private int mapWidth, mapHeight;
	private int currentId;
	/**
	 * Static and shared by every instance, so each construction rewrites the same 28 names.
	 */
	public static String[] placeNames = new String[28];
	/**
	 * Holds one entry per place (28 in all); every slot is filled in the constructor, which the
	 * loops here rely on.
	 */
	private MapNode[] nodes;
	/**
	 * Counts only the paints that reach the current node, so it drives the blink rate.
	 */
	private int tick;

	public MapView(int mapId) {

		this.nodes = new MapNode[28];
		this.currentId = mapId;

		this.startX = 0;
		this.startY = 0;
		this.viewWidth = 240;
		this.viewHeight = 320;

		this.offsetX = 0;
		this.offsetY = 0;
		this.mapWidth = 740;
		this.mapHeight = 600;

		placeNames[0] = "绣花楼";
		placeNames[1] = "长安西";
		placeNames[2] = "长安东";
		placeNames[3] = "玲珑水榭";
		placeNames[4] = "玲珑监";
		placeNames[5] = "李府柴房";
		placeNames[6] = "李府藏宝室";
		placeNames[7] = "慈恩小径";
		placeNames[8] = "慈恩寺北";
		placeNames[9] = "慈恩寺南";
		placeNames[10] = "慈恩寺正殿";
		placeNames[11] = "关山秋林西";
		placeNames[12] = "关山秋林东";
		placeNames[13] = "青龙涎山麓";
		placeNames[14] = "青龙涎前";
		placeNames[15] = "青龙涎后";
		placeNames[16] = "青龙峦";
		placeNames[17] = "西域迷踪";
		placeNames[18] = "西域迷踪深处";
		placeNames[19] = "秋林酒肆";
		placeNames[20] = "秘窟房间";
		placeNames[21] = "原府正厅";
		placeNames[22] = "原宗卧室";
		placeNames[23] = "武家";
		placeNames[24] = "云莱仙境";
		placeNames[25] = "魔窟外";
		placeNames[26] = "魔窟内";
		placeNames[27] = "民房";

		this.nodes[0] = new MapNode(0, 6, 4, 3, 11, 4);
		this.nodes[1] = new MapNode(0, 9, 4, 4, 9, 5);
		this.nodes[2] = new MapNode(0, 13, 4, 4, 10, 5);
		this.nodes[3] = new MapNode(0, 17, 5, 3, 8, 3);

		this.nodes[4] = new MapNode(5, 14, 10, 9, 2, 11);
		this.nodes[5] = new MapNode(7, 10, 5, 4, 4, 5);
		this.nodes[6] = new MapNode(7, 7, 5, 3, 7, 5);
		this.nodes[7] = new MapNode(7, 3, 5, 4, 5, 6);
		this.nodes[8] = new MapNode(12, 4, 3, 2, 6, 8);

		this.nodes[9] = new MapNode(15, 11, 10, 13, 3, 13);

		this.nodes[10] = new MapNode(17, 7, 6, 4, 18, 5);
		this.nodes[11] = new MapNode(17, 3, 6, 4, 19, 4);
		this.nodes[12] = new MapNode(17, 24, 8, 6, 12, 3);
		this.nodes[13] = new MapNode(25, 24, 7, 6, 13, 11);

		this.nodes[14] = new MapNode(26, 22, 4, 2, 21, 5);
		this.nodes[15] = new MapNode(26, 18, 5, 4, 26, 5);
		this.nodes[16] = new MapNode(26, 14, 5, 4, 27, 5);
		this.nodes[17] = new MapNode(26, 10, 5, 4, 25, 4);

		this.nodes[18] = new MapNode(32, 25, 5, 4, 14, 9);
		this.nodes[19] = new MapNode(33, 20, 3, 5, 15, 5);
		this.nodes[20] = new MapNode(33, 15, 3, 5, 16, 5);
		this.nodes[21] = new MapNode(33, 10, 3, 5, 17, 4);

		this.nodes[22] = new MapNode(6, 21, 3, 2, 28, 16);
		this.nodes[23] = new MapNode(11, 20, 3, 2, 24, 16);
		this.nodes[24] = new MapNode(15, 20, 4, 3, 22, 16);
		this.nodes[25] = new MapNode(19, 20, 4, 3, 23, 16);
		this.nodes[26] = new MapNode(18, 14, 4, 3, 1, 16);

		this.nodes[27] = new MapNode(26, 24, 4, 2, 20, 17);

		// Needs every node to exist first, since the search reads each slot's id.
		this.centerOnCurrent();

	}

	/**
	 * If no node's id matches currentId, the offsets stay at 0 and the map shows its top-left
	 * corner.
	 */
	private void centerOnCurrent() {
		for (int i = 0; i < this.nodes.length; ++i) {
			if (this.currentId == this.nodes[i].id) {

				// The subtraction binds before the shift, so this is (viewWidth - width) / 2. For
				// example, a node at x=100 with width 40 gives -100 + 100 = 0, which centres it
				// horizontally.
				this.offsetX = 0 - this.nodes[i].x
						+ (this.viewWidth - this.nodes[i].width >> 1);
				this.offsetY = 0 - this.nodes[i].y
						+ (this.viewHeight - this.nodes[i].height >> 1);
				return;
			}
		}
	}

	/**
	 * Each step moves 6 pixels, and the second parameter is not read. A positive offset is capped
	 * at 50, and a negative one is floored at viewSize - mapSize - 50, leaving a 50-pixel margin
	 * past either map edge.
	 */
	public final void scroll(int dir, int offset)
	{		
		switch (dir)
		{
			case 1:
				offsetY = offsetY + 6;		        			
				if(offsetY >50)	
				{
					offsetY =50;	
					return;
				}
				break;
			case 2:
				offsetY = offsetY - 6;					    	            
				// With the sizes set in the constructor, this floor is 320 - 600 - 50 = -330.
				if (offsetY < ((-this.mapHeight) - (-viewHeight)-50) )
				{
					offsetY = ((-this.mapHeight) - (-viewHeight)-50);
					return;
				}
				break; 
			case 3:
				offsetX = offsetX + 6;						    	            
				if(offsetX > 50)		
				{
					offsetX =50;	
				}
				break;
			case 4:
				offsetX = offsetX - 6;					    	            
				// With the sizes set in the constructor, this floor is 240 - 740 - 50 = -550.
				if (offsetX < ((-mapWidth) - (-viewWidth)-50) )
				{
					offsetX = ((-mapWidth) - (-viewWidth)-50);
					return;
				}
				break; 
		}	
	}
	
	
	public final void paint(Graphics g, Font font) {
		// Nodes must not be null here, so paint only works before dispose().
		g.setClip(0, 0, this.viewWidth, this.viewHeight);
		g.setColor(0);
		g.fillRect(0, 0, this.viewWidth, this.viewHeight);

		// Node coordinates are map-space, so shifting the origin makes the offsets act as the
		// scroll position.
		g.translate(this.offsetX, this.offsetY);

		//绘制所有节点，当前节点闪烁标记
		for (int i = 0; i < this.nodes.length; i++) {
			g.setColor(255, 255, 0);

			this.nodes[i].paint(g, font);

			if (this.currentId == this.nodes[i].id) {
				tick++;
				// The marker shows on 3 of every 5 paints (tick % 5 = 0, 1 or 2), which makes it
				// blink.
				if (tick % 5 < 3) {

					g.setColor(255, 255, 0);
					// The 10-pixel yellow disc sits below the node centre by 2 plus half a glyph
					// width.
					g.fillArc(nodes[i].x + nodes[i].width / 2 - 5, nodes[i].y
							+ nodes[i].height / 2 + 2 + font.charWidth('树') / 2,
							10, 10, 0, 360);
					// The 8-pixel red disc is inset by 1, leaving a 1-pixel yellow ring.
					g.setColor(255, 0, 0);
					g.fillArc(nodes[i].x + nodes[i].width / 2 - 4, nodes[i].y
							+ nodes[i].height / 2 + 3 + font.charWidth('树') / 2,
							8, 8, 0, 360);
				}
			}
		}

		// Undoes the translation so later drawing uses screen coordinates again.
		g.translate(-this.offsetX, -this.offsetY);
		
		g.setClip(0,0,GameData.screenWidth,GameData.screenHeight);
	}


	/**
	 * Clears the node table, after which paint and scroll's owner must not draw this view again.
	 */
	public final void dispose() {
		for (int i = 0; i < this.nodes.length; ++i) {
			nodes[i] = null;
		}
		nodes = null;
		System.gc();
	}

}
