package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the SMS billing library's payment screen (the outside library is not part of this
 * build). It only says that payment is not available: the answer is always "unpaid"
 * (GameScreen.paySuccess = false), and any key or tap hands the display back to the game screen.
 */
public class MoveEntry extends Canvas {

	private GameMIDlet midlet;
	private GameScreen screen;

	public MoveEntry(GameMIDlet m, GameScreen s, String region, String channel, String platform,
			String version, int count, String title, String text, String serial) {
		midlet = m;
		screen = s;
		GameScreen.paySuccess = false;
	}

	public void setReserved(Reserved r) {
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.setFont(Font.getDefaultFont());
		g.drawString("短信支付不可用", getWidth() / 2, getHeight() / 2 - 10, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("按任意键返回", getWidth() / 2, getHeight() / 2 + 10, Graphics.HCENTER | Graphics.TOP);
	}

	protected void keyPressed(int k) {
		back();
	}

	protected void pointerPressed(int x, int y) {
		back();
	}

	private void back() {
		Display.getDisplay(midlet).setCurrent(screen);
	}
}
