package com.game;

import java.io.IOException;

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
		// x_src is ignored, so the source region always starts at x 0; transform 0 draws the image
		// unchanged.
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

	public static void clearScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static Image loadImage(String path) {
		// A null or empty path returns null without touching resources.
		if (path == null || path.equals(""))
			return null;
		// Resource paths are made absolute by prefixing "/" when it is missing.
		String realPath = path.startsWith("/") ? path : "/" + path;
		Image image = null;
		try {
			// The extension check ignores case. .ps files, unknown extensions and failed loads all
			// return null.
			if ((path.toLowerCase().endsWith(".png")
				|| path.toLowerCase().endsWith(".jpg")
				|| path.toLowerCase().endsWith(".gif")))
				image = Image.createImage(realPath);
			else if (path.toLowerCase().endsWith(".ps")) {
				//.ps格式不加载,返回null
			} else
				System.out.println("不支持读取的文件格式" + path);

		} catch (IOException ex) {
			System.out.println("图片" + path + "未取到");
		}
		return image;
	}
}
