/*
 * Covers a w by h area with a grid of black cells whose filled size shrinks one pixel per render
 * call, then resets the cells and clears GameScreen.fadeRunning.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class FadeEffect {
	private int cellWidth = 10, cellHeight = 10, width, height,
			direction = 1, currentWidth = cellWidth, //当前单元宽度
			currentHeight = cellHeight; //当期单元高度

	//构造函数
	public FadeEffect(int x, int y, int w, int h, boolean ended) {
		direction = -1;
		width = w;
		height = h;
	}

	//绘制
	public final void render(Graphics g, int rate) {
		//设置黑色
		g.setColor(0);
		//绘制淡化效果,越来越小
		for (int i = 0; i < height / cellHeight + 1; i++) {
			for (int j = 0; j < width / cellWidth + 1; j++) {
				g.fillRect(
					cellWidth * j,
					cellHeight * i,
					currentWidth,
					currentHeight);
			}
		}
		//控制大小
		currentWidth += direction;
		currentHeight += direction;
		//判断大小,结束后复位
		if (currentWidth > cellWidth - 1 || currentWidth < 0) {
			currentWidth = cellWidth;
			currentHeight = cellHeight;
			direction = -1;
			//清除标志
			GameScreen.fadeRunning = false;
		}
	}
}
