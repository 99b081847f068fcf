package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animation read from a ".sprite" file (big-endian): u8 actions; per action u8 frames;
 * per frame s16 sx, sy, w, h, dx, dy. (sx, sy, w, h) is the cell in the PNG and (dx, dy) its
 * top-left relative to the anchor (x, y). Copies share the image and the tables.
 */
public final class Sprite {
	public static final int TRANS_MIRROR = 2;

	//图片
	private Image image;
	//动作表: [动作][帧][sx, sy, w, h, dx, dy]
	private short[][][] frames;
	//当前动作
	public int action;
	//当前帧, 等于 lastFrame + 1 时表示播放完毕
	public int frame;
	//当前动作最后一帧的索引
	public int lastFrame;
	//是否可见
	public boolean visible = true;
	//自 setAction 起的 nextFrame 次数
	private int tick;
	private int x;
	private int y;
	private int transform;
	//0 表示播放到结尾后停住
	private int loop = 1;

	public Sprite(String spritePath, String pngPath) {
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream(spritePath);
			DataInputStream dis = new DataInputStream(is);
			int actions = dis.readUnsignedByte();
			frames = new short[actions][][];
			for (int a = 0; a < actions; a++) {
				int frameCount = dis.readUnsignedByte();
				frames[a] = new short[frameCount][6];
				for (int f = 0; f < frameCount; f++) {
					for (int k = 0; k < 6; k++) {
						frames[a][f][k] = dis.readShort();
					}
				}
			}
			dis.close();
			image = Image.createImage(pngPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (frames == null || frames.length == 0) {
			frames = new short[1][1][6];
		}
		lastFrame = frames[0].length - 1;
	}

	public Sprite(Sprite other) {
		image = other.image;
		frames = other.frames;
		lastFrame = frames[0].length - 1;
	}

	//切换动作, 只有动作改变时才从头播放; 超出范围的动作被忽略
	public void setAction(int a) {
		if (a == action || a < 0 || a >= frames.length) {
			return;
		}
		action = a;
		frame = 0;
		tick = 0;
		lastFrame = frames[a].length - 1;
	}

	public int getAction() {
		return action;
	}

	public int getActionCount() {
		return frames.length;
	}

	public void setFrame(int f) {
		frame = f;
	}

	public int getFrame() {
		return frame;
	}

	public int getFrameCount() {
		return lastFrame + 1;
	}

	public int getTick() {
		return tick;
	}

	//前进一帧: 在 lastFrame + 1 停留一次, 然后停住 (setLoop(0)) 或从第 1 帧继续
	public void nextFrame() {
		tick++;
		if (frame <= lastFrame) {
			frame++;
		} else if (loop != 0) {
			frame = 1;
		}
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void paint(Graphics g) {
		paint(g, x, y);
	}

	public void paint(Graphics g, int x, int y) {
		if (!visible || image == null) {
			return;
		}
		short[] f = frames[action][frame % (lastFrame + 1)];
		int w = f[2];
		int h = f[3];
		if (w <= 0 || h <= 0) {
			return;
		}
		int dx = (transform == TRANS_MIRROR) ? -f[4] - w : f[4];
		g.drawRegion(image, f[0], f[1], w, h, transform, x + dx, y + f[5], Graphics.TOP | Graphics.LEFT);
	}

	public int getWidth() {
		return frames[action][frame % (lastFrame + 1)][2];
	}

	public int getHeight() {
		return frames[action][frame % (lastFrame + 1)][3];
	}

	public void setTransform(int t) {
		transform = t;
	}

	public void setLoop(int n) {
		loop = n;
	}

	//释放本实例对图片的引用 (图片可能被其他实例共享); 动作表保留, 之后画不出但不会出错
	public void release() {
		image = null;
	}
}
