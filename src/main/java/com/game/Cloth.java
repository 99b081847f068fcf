package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Cloth extends BaseItem {
	//主属性值: 防御、生命、运气或速度, 见 statKind
	public int power,
	//附加属性值: 生命、法力或敏捷, 见 statKind
		bonus,
	//可以使用该装备的人物需要达到的等级
		clothLevel,
	//属性类别, 决定 power 和 bonus 加在哪些属性上
		statKind;
	//可以使用该装备的角色 1-3
	public byte ownerType;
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
				// The read order must match the file exactly: id, two strings, three ints, then
				// four bytes.
				cloths[i] = new Cloth();
				//读取编号
				cloths[i].id = dis.readByte();
				//读取名称
				cloths[i].name = dis.readUTF();
				//读取摘要
				cloths[i].summary = dis.readUTF();
				//读取主属性值
				cloths[i].power = dis.readInt();
				//读取附加属性值
				cloths[i].bonus = dis.readInt();
				//读取数值
				cloths[i].value = dis.readInt();
				//读取属性类别
				cloths[i].statKind = dis.readByte();
				//读取人物使用该装备时需要的最低等级
				cloths[i].clothLevel = dis.readByte();
				//读取装备槽类型
				cloths[i].slotType = dis.readByte();
				//读取可以使用该装备的角色
				cloths[i].ownerType = dis.readByte();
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
