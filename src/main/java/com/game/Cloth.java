package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Cloth extends BaseItem {
	//使用该装备时可以获得的经验值
	public int value2,
	//装备的耐久度
		durability,
	//可以使用该装备的人物需要达到的等级
		clothLevel,
	//该装备可以穿插的槽的数量
		slot;
	//颜色级别的第二个等级
	public byte grade2;
	//装备集合
	private Cloth cloths[];

	//加载本地数据
	public final void loadCloths() {
		// Allocated once with 39 slots; every call overwrites all of them from cloth.bin in order.
		if (cloths == null) {
			cloths = new Cloth[39];
		}
		//打开文件,将流指针定位到头
		InputStream is = this.getClass().getResourceAsStream("/cloth.bin");
		DataInputStream dis = new DataInputStream(is);
		try {
			//逐个读取装备信息
			for (int i = 0; i < cloths.length; i++) {
				// The read order must match the file exactly: grade, two strings, three ints, then
				// four bytes.
				cloths[i] = new Cloth();
				//读取颜色级别
				cloths[i].grade = dis.readByte();
				//读取名称
				cloths[i].name = dis.readUTF();
				//读取摘要
				cloths[i].summary = dis.readUTF();
				//使用该装备后可以获取的经验值
				cloths[i].value2 = dis.readInt();
				//读取耐久度
				cloths[i].durability = dis.readInt();
				//读取数值
				cloths[i].value = dis.readInt();
				//读取可以在该装备上开的孔数
				cloths[i].slot = dis.readByte();
				//读取人物使用该装备时需要的最低等级
				cloths[i].clothLevel = dis.readByte();
				//读取该装备的重量
				cloths[i].weight = dis.readByte();
				//第二个颜色级别
				cloths[i].grade2 = dis.readByte();
			}
		} catch (Exception e) {
			// A short or broken file stops the loop; the failing slot is partly filled and later
			// slots keep earlier contents.
			e.printStackTrace();
		}
		//关闭流
		try {
			dis.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//按照编号查找该装备
	public final Cloth getCloth(int id) {
		// Ids start at 1, so id 1 returns cloths[0] and id 0 throws.
		return cloths[id - 1];
	}
}
