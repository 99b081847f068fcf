package com.game;

//短信购买确认框 (游戏状态 11, GameScreen 用 payMenu 画出说明页或结果页): 确定后发短信
public final class PurchaseDialog {
	//商品名称
	private String title;
	//商品说明
	private String text;
	//短信条数
	private byte count;
	//打开前的游戏状态
	private int lastState;

	//打开确认框, 调用者随后把 gameState 设为 11
	public void show(String title, String text, byte count) {
		this.title = title;
		this.text = text;
		this.count = count;
		lastState = GameScreen.gameState;
		GameScreen.payMenu.mode = 1;
	}

	//确定: 发短信, 然后显示结果; 返回: 不购买; 结果页任意键回到原来的状态
	public void handleKey(int keyCode) {
		if (GameScreen.payMenu.mode == 1) {
			switch (keyCode) {
				case 53 :
				case -5 :
				case -6 :
					GameScreen.payMenu.mode = 2;
					GameScreen.midlet.enterLevel(title, text, count);
					break;
				case -7 :
					GameScreen.paySuccess = false;
					close();
					break;
			}
		}
		else {
			close();
		}
	}

	//回到打开前的状态, 短信商店显示结果
	private void close() {
		GameScreen.payMenu.mode = 2;
		GameScreen.gameState = lastState;
	}
}
