package com.game;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘画帮助类
 */
public final class DrawUtil {
    
    private static Font font = Font.getFont(0, 0, 8);
    private static Random random = new Random();
    private static byte[] digits;
	private static int scrollX = 245;
	private static int scrollStep = 1;

    static {
        font.getHeight();
    }

     public static Image loadImage(String fileName) {
            if(fileName == null || fileName.equals("")) 
                return null;
            Image image = null;
            String imageName = fileName;
            // Resource names are absolute, so a leading slash is added. The extension check below
            // uses the original name, ignoring case.
            if(fileName.startsWith("/") == false) {
	            StringBuffer filePathName = new StringBuffer();	
	            filePathName.append("/").append(fileName);
				imageName = filePathName.toString();
            }
            try {
                if(fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".gif")) {
                    image = Image.createImage(imageName);
                } else if(fileName.toLowerCase().endsWith(".ps")) {
                    // .ps 格式不加载，返回 null
                } else {
                    System.out.println("不支持读取的文件格式" + fileName);
                }
            } catch(IOException e) {
                System.out.println("图片" + fileName + "未取到");
                image = null;
            }
            return image;
        }
    /**
     * 绘制文本信息
     */
    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        MatrixFont.getInstance().drawString(g, s, x, y+2, anchor);
    }

    /**
     * 带阴影效果描边的文本
     **/
    public static final void drawShadowText(String str, int x, int y,
            int mode, int textFillColor, Graphics g) {

        // The black copy is drawn 1 px down and right first, so the fill colour covers it and only
        // the offset shows as shadow.
        g.setColor(0x000000);
        g.drawString(str, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(textFillColor);
        g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
    }
    
    public static void drawRepeatedImage(Graphics g, Image img, int x, int y) {
        if (img == null)
            return;
        int width = img.getWidth();
        int height = img.getHeight();
        for (int i=0; i<width; i++) {
            // The one-pixel clip at x+i shows source column width-i, so the image comes out
            // mirrored left to right. The clip is left changed afterwards.
            int rx = x - width + i * (2);
            g.setClip(x + i, y, 1, height);
            g.drawImage(img, rx, y, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    /**
     * randomInt(100) gives 0 to 99, and 0 to n-1 pass, so the odds are n/100.
     */
    public static boolean chance(int n) {
        int r = randomInt(100);
        return (r < n);
    } 

    /*字符串打包*/
    public static final String[] wrapText(String content, int textWidth,
            Font textFont) {
        try {
            if (content == null || content.equals("")) {
                return null;
            }
            content = content.trim();
            int oldIndex = 0;
            Vector vector = new Vector();

            for (int i = 0; i < content.length(); i++) {
                if (content.substring(i, i + 1).equals("\n")) {
                    vector.addElement(content.substring(oldIndex, i).trim());
                    oldIndex = i + 1;
                } else if (textFont.stringWidth(content.substring(oldIndex, i + 1).trim()) > textWidth) {
                    vector.addElement(content.substring(oldIndex, i).trim());
                    oldIndex = i;
                }
            }
            // An input that trims to empty adds no line, so the method returns null.
            if (oldIndex != content.length()) {
                vector.addElement(content.substring(oldIndex).trim());
            }
            if (vector.size() == 0) {
                return null;
            }
            String[] strValue = new String[vector.size()];
            for (int i = 0; i < strValue.length; i++) {
                strValue[i] = (String) vector.elementAt(i);
            }
            return strValue;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 将文本根据长度进行换行
     */
    public static final String[] wrapText(String content, int textWidth) {
        try {
            if (content == null || content.equals("")) {
                return null;
            }
            content = content.trim();
            int oldIndex = 0;
            Vector vector = new Vector();

            for (int i = 0; i < content.length(); i++) {
                if (content.substring(i, i + 1).equals("\n")) {
                    vector.addElement(content.substring(oldIndex, i).trim());
                    oldIndex = i + 1;
                } else if (MatrixFont.getInstance().stringWidth(content.substring(
                        oldIndex, i + 1).trim()) > textWidth) {
                    vector.addElement(content.substring(oldIndex, i).trim());
                    oldIndex = i;
                }
            }
            if (oldIndex != content.length()) {
                vector.addElement(content.substring(oldIndex).trim());
            }
            if (vector.size() == 0) {
                return null;
            }
            String[] strValue = new String[vector.size()];
            for (int i = 0; i < strValue.length; i++) {
                strValue[i] = (String) vector.elementAt(i);
            }
            return strValue;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public final static void drawArcMask(int cx, int cy, int cw, int ch,
            int midAngle, int startAngle, boolean edge, int mode, Graphics g) {

        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

        int y = cy - 500;

        g.setColor(0x000000);
        // The 500x500 box ends at cy. midAngle is passed as the start angle and startAngle as the
        // arc extent.
        g.fillArc(cx, y, 500, 500, midAngle, startAngle);

    }

    /**
     * 随机返回一个数
     */
    public static int randomInt(int key) {
        // key must not be zero, or the remainder throws ArithmeticException. Otherwise the result
        // lies in 0 to |key|-1.
        int value = Math.abs(random.nextInt() % key);
        return value;
    }

    /**
     * 绘制数字
     *
     * @param g 画图对象
     * @param value 需要绘制的数字
     * @param x 起始坐标
     * @param y 起始坐标
     * @param img 数字图片源
     * @param w 单个数字宽度
     * @param h 单个数字高度
     * @param align 对其方式
     */
    public static void drawDigits(Graphics g, int value, int x, int y,
            Image img, int w, int h, int align) {
        // A negative value counts as one digit, and its remainder is negative, so the skip below
        // draws nothing for it.
        int count = 1;
        int temp = value;
        while (temp > 9) {
            temp /= 10;
            count++;
        }

        int pos_x;
        // The shared 10-byte buffer is enough for any int, since the largest int has ten digits.
        if (digits == null) {
            digits = new byte[10];
        }
        temp = value;
        byte pos = (byte)(count - 1);
        for (int i=0; i<count; i++, pos--) {
            digits[pos] = (byte)(temp % 10);
            temp /= 10;
        }

        for (int i=0; i<count; i++) {
            int v = digits[i];
            if (v < 0 || v > 9) {
                continue;
            }
            // Align bits follow Graphics: 4 LEFT, 8 RIGHT, 1 HCENTER, tested in that order. With
            // none of them set, nothing is drawn.
            if ((align & 4) == 4) {
                pos_x = x + i * w;
            } else if ((align & 8) == 8) {
                pos_x = x - (count - i) * w;
            } else if ((align & 1) == 1) {
                // The anchor here is HCENTER, so each digit is placed by its centre. With x=100,
                // count=3 and w=10, the centres are 90, 100 and 110, so the whole number spans 85
                // to 115.
                int tmp = x - (count - i) * w;
                tmp += count * w / 2;
                tmp += w / 2;
                pos_x = tmp;
                g.drawRegion(img, v * w, 0, w, h, 0, pos_x, y, 17);
                continue;
            } else {
                continue;
            }
            g.drawRegion(img, v * w, 0, w, h, 0, pos_x, y, 20);
        }
    }
    
    /**
     * 分割字符串
     */
    public static String[] split(String src, String separator){
    	if(src==null){
    		return null;
    	}
    	String[] dest=null;
	    int start=0,end=0;
	    // Empty pieces are skipped, so "a,,b" gives {a, b}. If no piece is left, the result is
	    // null. The array grows by one slot per piece.
	    while(start<src.length()){
	    	end=src.indexOf(separator, start);
	    	if(end!=-1){
	    		if(src.substring(start, end).equals("")==false){
	    			if(dest==null){
	    				dest=new String[1];
	    			}else{
	    				String[] temp=dest;
	    				dest=new String[temp.length + 1];
						System.arraycopy(temp, 0, dest, 0, temp.length);
	    			}
		    		dest[dest.length-1]=src.substring(start, end);
	    		}
	    		start = end + separator.length();
	    	}else{
	    		//将最后的一个存入数组
	    		if(src.substring(start).equals("")==false){
	    			if(dest==null){
	    				dest=new String[1];
	    			}else{
	    				String[] temp=dest;
	    				dest=new String[temp.length + 1];
						System.arraycopy(temp, 0, dest, 0, temp.length);
	    			}
		    		dest[dest.length-1]=src.substring(start);
	    		}
	    		break;
	    	}
	    }
	    return dest;
    }
    
	private static String lastText;

    /**
     * 最新绘制对应文本
     * @param g :画图对象
     * @param text :绘制文本
     * @param step :移动步长
     * @param posX :起始x坐标
     * @param posY :起始y坐标
     * @param contianerWidth :容器宽度
     * @param h :容器高度
     */   
    public static void drawMarquee(Graphics g, String text, int step, int posX, int posY, int contianerWidth, int h) {
	 	Font f = g.getFont();
	 	int textWidth = f.stringWidth(text);
	 	int textHeigth = GameData.font.getHeight();
	 	// Scroll state is shared with the other scrolling methods. It restarts only when the first
	 	// character of the text changes, and an empty text throws.
	 	if(lastText == null || text.charAt(0) != lastText.charAt(0)){
	 		scrollX = posX+10;
	 	}
	 	lastText = text;
	 	if(textWidth > contianerWidth)
	 	{
	        if ((scrollX -= step) + textWidth < posX)
	            scrollX = posX+contianerWidth;
	 	}else{
	 		scrollX = posX+((contianerWidth-textWidth)>>1);
	 	}
        // The caller's clip is saved and restored so the marquee clip does not leak.
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setClip(posX, posY, contianerWidth, h);
        g.drawString(text, scrollX, posY+((h-textHeigth) >> 1), Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);
  	}
  	
	public static boolean rectsIntersect(final int rSrcX, final int rSrcY,
			final int rSrcW, final int rSrcH, final int rDestX, final int rDestY,
			final int rDestW, final int rDestH) {
		// Strict comparisons, so rectangles that only share an edge do not intersect. For example,
		// (0,0,10,10) and (10,0,5,5) give false.
		return rDestX < rSrcX + rSrcW && rDestY < rSrcY + rSrcH
				&& rDestX + rDestW > rSrcX && rDestY + rDestH > rSrcY;
	}//end rectsIntersect
	// 自动换行字符串
	private static String[] lastLines;
	public static void drawWrappedText(Graphics g, String text, int x, int y,int contianerWidth, int h) { 
	 	int textHeigth = GameData.font.getHeight();
	 	if(lastLines == null || text.trim().charAt(0) != lastLines[0].charAt(0)){
	 		scrollX = y+textHeigth;
	 	}
	 	lastLines = DrawUtil.wrapText(text, contianerWidth-x,GameData.font);
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setClip(x, y, contianerWidth, h);
        // Only text of more than two lines scrolls. Once the last line passes the top, it wraps to
        // start below the box.
        if(lastLines.length > 2){
	        if ((scrollX -= scrollStep) + textHeigth * lastLines.length <y)
	            scrollX = y+h;
        }else{
        	scrollX = y;
	    }
        g.setColor(0xffd800);
        for(int i = 0; i < lastLines.length; i ++){
        	g.drawString(lastLines[i], x, scrollX + (i*textHeigth), 0);
        }

        g.setClip(clipX, clipY, clipW, clipH);
	}

    public static void drawScrollLines(Graphics g, String[] mark, int left, int top, int width, int height){
	 	int textHeigth = GameData.font.getHeight();
        int x = left;
        int y = top;

        if(lastLines != mark){
            scrollX = 140;
        }
        lastLines = (mark);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setClip(x, y, width, height);
        if(lastLines.length > 2){
            if ((scrollX -= scrollStep) + textHeigth * lastLines.length < y)
                scrollX = y + height;
        }else{
            scrollX = y;
        }
        g.setColor(0xffffff);
        for(int i = 0; i < lastLines.length; i ++){
            g.drawString(lastLines[i], x, scrollX + (i*textHeigth), 0);
        }

        g.setClip(clipX, clipY, clipW, clipH);
        // scrollX only goes above 150 after the text has scrolled off and wrapped below the box
        // (230 for the council's), so reaching it clears the dialog.
        if(scrollX > 150){
            DialogBox.clear();
        }

    }

	public static void drawImageTimed(Graphics g,Image radio,int x,int y,long timer){ 
		long ct = System.currentTimeMillis();
		// Draws only within 1700 ms after timer.
		if(ct - timer > 1700){
			return;
		}
        g.drawImage(radio,x, y, 0);
	}
    
    
	/**
	 * Bubble-sorts d in place into descending order and returns the original index of each sorted
	 * slot. For example, d = {5, 9, 7} becomes {9, 7, 5} and the result is {1, 2, 0}. The index
	 * table holds three entries, so d must have at most three elements. Equal values keep their
	 * original order because the swap test is strict.
	 */
	public static byte[] sortIndices(int[] d){
		int m,n;
	    int j;
	    int i;
	    int l = d.length;
		byte[] corresponding = {0, 1, 2};
	    
	    for(i=0;i<l-1;i++)//下标从0开始
	        for(j=0;j<l-1-i;j++)
	            if(d[j]<d[j+1])
	            { 
	            	n=d[j];
	            	m=corresponding[j];
	            	d[j]=d[j+1];
	            	corresponding[j]=corresponding[j+1];
	            	d[j+1]=n;
	            	corresponding[j+1]=(byte)m;
	            }
	    return corresponding;
	}

    /**
     * 绘制边框：四角用角图翻转绘制，四边用边图平铺
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        // The corners are assumed to be 10 px. Transforms 2, 1 and 3 mirror, mirror-rotate 180 and
        // rotate 180 the top-left corner into the other corners.
        g.drawImage(UiImages.frameCorner, x, y, Graphics.LEFT | Graphics.TOP);
        g.drawRegion(UiImages.frameCorner, 0, 0, UiImages.frameCorner.getWidth(), UiImages.frameCorner.getHeight(), 2, x + w - 10, y, Graphics.LEFT | Graphics.TOP);
        g.drawRegion(UiImages.frameCorner, 0, 0, UiImages.frameCorner.getWidth(), UiImages.frameCorner.getHeight(), 1, x, y + h - 10, Graphics.LEFT | Graphics.TOP);
        g.drawRegion(UiImages.frameCorner, 0, 0, UiImages.frameCorner.getWidth(), UiImages.frameCorner.getHeight(), 3, x + w - 10, y + h - 10, Graphics.LEFT | Graphics.TOP);
        // Edge tiles step 5 px, and the count truncates. With h=47, five tiles cover 25 px and
        // leave a 2 px gap above the bottom corner.
        for (int i = 0; i < (h - 20) / 5; i++) {
            g.drawRegion(UiImages.frameEdge, 0, 0, UiImages.frameEdge.getWidth(), UiImages.frameEdge.getHeight(), 7, x + w - 3, y + 10 + i * 5, Graphics.LEFT | Graphics.TOP);
            g.drawRegion(UiImages.frameEdge, 0, 0, UiImages.frameEdge.getWidth(), UiImages.frameEdge.getHeight(), 6, x, y + 10 + i * 5, Graphics.LEFT | Graphics.TOP);
        }
        for (int i = 0; i < (w - 20) / 5; i++) {
            g.drawImage(UiImages.frameEdge, x + 10 + i * 5, y + 3, Graphics.LEFT | Graphics.BOTTOM);
            g.drawRegion(UiImages.frameEdge, 0, 0, UiImages.frameEdge.getWidth(), UiImages.frameEdge.getHeight(), 3, x + 10 + i * 5, y + h - 3, Graphics.LEFT | Graphics.TOP);
        }
    }

}
