/*
 * Contract for objects that report their size and draw themselves at a position.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
	//返回宽度
	public int getWidth();
	//返回高度
	public int getHeight();
	//绘制自己
	public void draw(Graphics g, int x, int y);
}
