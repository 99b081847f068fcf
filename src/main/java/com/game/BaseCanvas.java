/*
 * Abstract canvas base that takes its screen size from GameData and offers static drawing helpers:
 * one copies part of an image to an anchored spot, one paints the whole screen a single color.
 */
package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//游戏Canvas基类,实现了显示的功能
public abstract class BaseCanvas extends Canvas {
	//屏幕宽度
	public static final int screenWidth = GameData.screenWidth;
	//屏幕高度
	public static final int screenHeight = GameData.screenHeight;

	//设置全屏模式
	public void setFullScreenMode(boolean mode) {
		super.setFullScreenMode(mode);
	}

	//绘制图片的一部分,源区域的横坐标固定为0
	public static void drawImageRegion(
		Image image,
		int x_src,
		int y_src,
		int w,
		int h,
		int x_dest,
		int y_dest,
		int anchor,
		Graphics g) {
		g.drawRegion(
			image,
			0,
			y_src,
			w,
			h,
			0,
			x_dest,
			y_dest,
			anchor);
	}

	/**
	 * Covers the area from (0,0) over screenWidth by screenHeight, so nothing from the previous
	 * frame stays visible.
	 */
	public static void clearScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

}
