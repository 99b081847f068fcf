/*
 * Draws the shop panel in one of three modes. Mode 0 lists the first six tab names and highlights
 * the row at cursor. Mode 1 shows the description for the cursor tab along with the sent and
 * needed counts. Mode 2 shows a centered success or failure message, chosen by
 * GameScreen.paySuccess. cursor is static, so every instance shares it. sent and needed must be
 * set before mode 1 is drawn. tabDescriptions, costs and counts each have one entry per tab, eight
 * in all.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

//商店面板
public final class ShopPanel
{
	//分类名称
	public String[] tabNames = { "金钱购买", "装备购买", "购买等级", "购买坐骑", "购买大礼包", "购买历练值", "正版验证", "全体复活",},
	//描述
		tabDescriptions = { "人是英雄，钱是胆，英雄无钱，处处难！您囊中羞涩了吗？不用急！只用发送2条短信（为1条免费1条收费，收费短信2元/条），我们立即送您8888元宝，这还不算完，我们还额外赠送你10个极品仙药，让您战斗无忧，轻松游戏！",
		"总是被怪物虐？人物不够肉？不用慌，发送2条短信（为1条免费1条收费，收费短信2元/条）我们即刻送您一件极品神器，并额外再赠送你2000元宝！让您轻松虐怪，暴打BOSS！",
		" 眼看有了好装备却无法佩戴，人生最杯具的事莫过于此。但是您只要发送2条短信（为1条免费1条收费，收费短信2元/条）我们立即提升您队伍中所有人物5级，并再赠送您10颗稀有铂金材料和2000元宝！让您从此变强大！不再杯具！",
		"怪物太烦，行走太慢，一寸光阴一寸金啊！莫急，莫急……只要您 发送2条短信（为1条免费1条收费，收费短信2元/条）我们就送您神速坐骑，上天入地无所不能，让怪物望尘莫及，急血攻心！并且我们还送您3000元宝，经济实惠，快来抢购吧！",
		"可购买的东西太多看不明白？只要您发送2条短信（为1条免费1条收费，收费短信2元/条）我们马上就送您9999元宝！这还不算完，我们还额外再送您20颗极品仙药！20个稀有铂金和所有人物4000点历练值！如此心动的价格！",
		"想学高等心法却发现历练值不够，又不想去打怪。不须为此烦心，只要您发送2条短信（为1条免费1条收费，收费短信2元/条）我们即可送您所有人物3000历练值，并且再赠送您10颗极品仙药和2000元宝！让您在任何地方都畅通无阻！",
		" 门外传来了沉重的脚步声，到底又会有什么高人降临呢？他们两人的命运又会如何呢？一切好戏尽在之后！只要发送2条短信（为1条免费1条收费，收费短信2元/条），我们马上为您揭晓答案。",
		"一失手成千古恨！英雄岂能在此末路？发送2条短信（为1条免费1条收费，收费短信2元/条）不光让您原地满血满状态复活，我们还立即赠送你10颗极品仙药，包您永生不死！",};
	//选中的分类
	public static byte cursor;
	//模式
	public byte mode,
	//费用列表
		costs[] = { 2, 2, 2, 2, 2, 2, 2, 2},
	//计数器
		counts[] = new byte[8];
	//需发和已发数量
	public String needed,
		sent;

	//构造函数
	public ShopPanel() {
		// Starts on the tab list; the later modes reuse whatever tab cursor holds.
		mode = 0;
	}

	//绘制商店面板
	public final void paint(Graphics g) {
		//设置背景色
		g.setColor(0x5939a8);
		//填充矩形
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		//绘制边框
		GameScreen.menuScreen.drawFrame(g);
		//绘制图片及其镜像
		g.drawImage(
			GameScreen.menuScreen.images[9],
			GameData.panelX + 8,
			GameData.panelY + 185,
			20);
		// TRANS_MIRROR mirrors image 9 horizontally, and anchor 20 is TOP|LEFT; the mirrored copy
		// sits 16 px right of the plain one to form a pair.
		g.drawRegion(
			GameScreen.menuScreen.images[9],
			0,
			0,
			GameScreen.menuScreen.images[9].getWidth(),
			GameScreen.menuScreen.images[9].getHeight(),
			Sprite.TRANS_MIRROR,
			GameData.panelX + 8 + 16,
			GameData.panelY + 185,
			20);
		//设置字体
		g.setFont(GameData.font);
		//设置字体颜色
		g.setColor(0xffd800);
		// Any mode other than 0, 1 or 2 draws only the background, the frame and the two copies of
		// image 9.
		switch (mode)
		{
			//购买主界面
			case 0 :
				// The highlight starts 25 px below panelY and steps 18 px per row, matching the
				// text rows below.
				g.setColor(0x3d2579);
				//绘制选中的的背景
				g.fillRect(GameData.panelX + 8,
					GameData.panelY + 25 + cursor*18,
					160,
						15);
				//绘制图片
				g.drawImage(
					GameScreen.menuScreen.images[37],
					GameData.panelX + 6,
					GameData.panelY + 188,
					0);
				//绘制文字
				for (int i = 0; i < 6; i++)
				{
					// Only tabs 0 to 5 are listed; row i sits at panelY + 25 + i*18, so row 5 is
					// at panelY + 115.
					if (cursor != i)
					{
						g.setColor(0xffd800);
						// Centers each name: on a 240 px screen, a 64 px wide name gives x = (240
						// - 64) >> 1 = 88.
						g.drawString(tabNames[i],
							(GameData.screenWidth - GameData.font.
								stringWidth(tabNames[i])) >> 1,
							GameData.panelY + 25 + i*18,
							0);
					}
					else
					{
						g.setColor(0xffffff);
						g.drawString(tabNames[i],
							(GameData.screenWidth - GameData.font.
								stringWidth(tabNames[i])) >> 1,
							GameData.panelY + 25 + i*18,
							0);
					}
				}
				break;
			//消费界面
			case 1 :
				//绘制图片
				g.drawImage(
					GameScreen.menuScreen.images[37],
					GameData.panelX + 6,
					GameData.panelY + 188,
					0);
				//绘制分类描述
				DrawUtil.drawWrappedText(
					g,
					tabDescriptions[cursor],
					GameData.panelX + 8,
					GameData.panelY + 25,
					180,
					120);
				//绘制已发数量
				g.drawString("已发:",
					GameData.panelX + 6,
					GameData.panelY + 150,
					0);
				// sent must not be null here, since Graphics.drawString throws
				// NullPointerException for a null string.
				g.drawString(sent,
					GameData.panelX + 6 + GameData.font.stringWidth("已发:"),
					GameData.panelY + 150,
					0);
				//绘制需发数量
				g.drawString("需发:",
					GameData.panelX + 80,
					GameData.panelY + 150,
					0);
				// The value starts at panelX + 90 plus the label width, 10 px beyond where the
				// label at panelX + 80 ends.
				g.drawString(needed,
					GameData.panelX + 90 + GameData.font.stringWidth("需发:"),
					GameData.panelY + 150,
					0);
				break;
			//结果界面
			case 2 :
				//绘制图片
				g.drawImage(
					GameScreen.menuScreen.images[37],
					GameData.panelX + 6,
					GameData.panelY + 188,
					0);
				//绘制边框
				GameScreen.menuScreen.drawBox(g,
					(GameData.screenWidth - 80) >> 1,
					(GameData.screenHeight - GameData.font.getHeight()) >> 1,
					80,
					20);
				//绘制消费是否成功
				if (GameScreen.paySuccess)
					g.drawString("操作成功",
						GameData.screenWidth >> 1,
						(GameData.screenHeight - GameData.font.getHeight() + 2) >> 1,
						Graphics.TOP | Graphics.HCENTER);
				else
					g.drawString(
						"操作失败",
						GameData.screenWidth >> 1,
						(GameData.screenHeight - GameData.font.getHeight() + 2) >> 1,
						Graphics.TOP | Graphics.HCENTER);
				// The text y is (H - fh + 2) >> 1 against the box top (H - fh) >> 1, which puts
				// the text 1 px lower when H - fh is even.
				break;
		}
	}
}
