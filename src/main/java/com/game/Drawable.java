package com.game;

import javax.microedition.lcdui.Graphics;

/**
 * Implementers report their size and draw themselves at a given position.
 */
public abstract interface Drawable {
	//返回宽度
	public abstract int getWidth();
	//返回高度
	public abstract int getHeight();
	//绘制自己
	public abstract void draw(Graphics g, int x, int y);
}
