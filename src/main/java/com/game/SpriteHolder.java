package com.game;

import javax.microedition.lcdui.Graphics;

//Sprite控制类
public final class SpriteHolder
{
	//Sprite类
	private Sprite sprite;
	//是否完成
	private boolean finished;
	//控制类实例
	private static SpriteHolder instance;

	//单例模式,动态加载控制类实例
	public static SpriteHolder getInstance()
	{
		if (instance == null)
		{
			//加载控制类实例.
			instance = new SpriteHolder();
		}
		return instance;
	}

	//绘制Sprite
	public final void draw(Graphics g, int spriteId, int animId, int x, int y)
	{
		// The sprite loads once on the first draw; later spriteId values are ignored until
		// checkFinished releases it.
		if (sprite == null)
		{
			//加载Sprite
			sprite = new Sprite("/spr" + spriteId + ".sprite", "/spr" +
				spriteId + ".png");
		}
		//设置当前动作
		sprite.setAction(animId - 1);
		//设置Sprite绘制位置
		sprite.setPosition(x, y);
		//绘制Sprite
		sprite.paint(g);
		//刷新Sprite
		sprite.nextFrame();
	}

	//检查Sprite是否播放完毕,完毕后释放资源
	public final boolean checkFinished()
	{
		//是否完成
		finished = sprite.getFrame() == sprite.lastFrame + 1;
		// Finished means the current frame reached lastFrame + 1. The sprite is then released and
		// the field cleared so the next draw reloads; calling this before any draw throws.
		if (finished)
		{
			sprite.setLoop(0);
			sprite.release();
			sprite = null;
			System.gc();
		}
		//返回状态
		return finished;
	}
}
