/*
 * Centered popup menu that draws option labels with the selected one in white on a highlighted
 * bar. Up and down keys move the selection and wrap at both ends. On confirm it parses the value
 * at the selected index, jumps the script to it and sets GameScreen.phase to 0.
 */
package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//选项菜单类
public final class OptionMenu {
	//当前所选的选项
	private byte selected;
	//菜单选项
	private String[] options,
	//菜单选项值
		values;

	//构造函数
	public OptionMenu(String[] options, String[] values) {
		// options and values pair up by index, so values needs at least as many entries as
		// options, each an integer string.
		this.options = options;
		this.values = values;
	}

	//绘制菜单
	public final void paint(Graphics g) {
		//设置字体
		g.setFont(GameData.font);
		//设置背景色
		g.setColor(0x462342);
		//绘制填充矩形
		g.fillRect(
			(GameData.screenWidth - 86) >> 1,
			(GameData.screenHeight - (options.length*17 + 14)) >> 1,
			86,
			options.length*20 + 14);
		//绘制选中项的方块
		g.setColor(0x5939a8);
		// The bar's top is the menu top plus 10 plus 20 px per index, the same step the labels
		// use.
		g.fillRect(
			(GameData.screenWidth - 86) >> 1,
			(GameData.screenHeight - (options.length*17 + 14)) / 2 + 10 + selected*20,
			86,
			17);
		//绘制边框
		GameScreen.menuScreen.drawBorderBox(
			g,
			(GameData.screenWidth - 86) >> 1,
			(GameData.screenHeight - (options.length*17 + 14)) >> 1,
			86,
			options.length*20 + 14);
		//绘制文字
		for (int i = 0; i < options.length; i++) {
			g.setColor(0xffd800);
			if (i != selected) {
				g.drawString(
					options[i],
					(GameData.screenWidth - GameData.font.stringWidth(options[i])) >> 1,
					((BaseCanvas.screenHeight >> 1) - (options.length*17 >> 1)) + i*20,
					0);
			}
			else {
				g.setColor(0xffffff);
				g.drawString(
					options[i],
					(GameData.screenWidth - GameData.font.stringWidth(options[i])) >> 1,
					((BaseCanvas.screenHeight >> 1) - (options.length*17 >> 1)) + i*20,
					0);
			}
		}
	}

	//处理按键
	public final void handleKey(ScriptInterpreter script, int unusedKeyCode, int keyCode) {
		// Each action takes two codes: -1 or key 2 moves up, -2 or key 8 moves down, key 5 or -5 confirms.
		switch (keyCode) {
			case -1 :
			case Canvas.KEY_NUM2 :
				//向上键
				selected--;
				// selected is a byte, so from 0 it becomes -1 and wraps to the last index: with
				// five options, to 4.
				if (selected < 0) {
					selected = (byte) (options.length - 1);
				}
				break;
			case -2 :
			case Canvas.KEY_NUM8 :
				//向下键
				selected++;
				// Modulo wraps the last index back to 0: with five options, 4 + 1 gives 0.
				selected %= options.length;
				break;
			case Canvas.KEY_NUM5 :
			case -5 :
				//5键,确定键
				script.jump((byte) Integer.parseInt(values[selected]));
				GameScreen.phase = 0;
				break;
		}
	}
}
