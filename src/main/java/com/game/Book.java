/*
 * Reads fifteen book records from the /books.bin resource into an array and looks them up by
 * 1-based id, so loadBooks must run before getBook.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

//书籍
public final class Book
{
	//书的编号
	public int bookId,
	//等级
		level,
	//金钱
		price;
	//名字
	public String name,
	//描述
		description;
	//书籍集合
	private Book[] books;

	//从文件中加载本地数据
	public final void loadBooks()
	{
		// The array is created only once; a later call refills its slots with new objects read
		// from the start of the file.
		if (books == null)
		{
			//按照实际书籍类型分配内存
			books = new Book[15];
		}
		//打开文件,将流指针定位到文件头
		InputStream is = getClass().getResourceAsStream("/books.bin");
		DataInputStream dis = new DataInputStream(is);
		try
		{
			//读取书籍
			for (int i = 0; i < books.length; i++)
			{
				books[i] = new Book();
				//书籍编号
				books[i].bookId = dis.readByte();
				//名字
				books[i].name = dis.readUTF();
				//描述
				books[i].description = dis.readUTF();
				//等级
				books[i].level = dis.readByte();
				// These two bytes, and the two ints below, are read and dropped only to keep the
				// stream lined up with the next record.
				dis.readByte();
				dis.readByte();
				//金钱
				books[i].price = dis.readInt();
				dis.readInt();
				dis.readInt();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			//关闭流
			dis.close();
			is.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//按照编号查找书籍
	public final Book getBook(int id)
	{
		// Ids start at 1: id 1 gives index 0 and id 15 gives index 14; 0 or 16 throws
		// ArrayIndexOutOfBoundsException.
		return books[id - 1];
	}
}
