/*
 * Static drawing and text helpers for a MIDP LCDUI game: resource image loading, shadowed,
 * bitmap-font and digit-strip text, width-based line wrapping, string splitting, rectangle
 * overlap, random helpers and a framed panel. drawMarquee, drawWrappedText and drawScrollLines all
 * move the one static scrollX, horizontally in the first and vertically in the other two. The last
 * two also share lastLines, so calling them in the same frame resets or shifts each other's
 * position. Each scrolling method advances one step per call, so scroll speed follows the caller's
 * repaint rate.
 */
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
    
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Random random = new Random();
    /**
     * Scratch buffer for drawDigits, allocated on first use; ten slots hold every digit of any
     * non-negative int, the most being ten for Integer.MAX_VALUE.
     */
    private static byte[] digits;
	/**
	 * Scroll position shared by drawMarquee, as an x coordinate, and by drawWrappedText and
	 * drawScrollLines, as a y coordinate; each resets it when its text changes.
	 */
	private static int scrollX = 245;
	/**
	 * Pixels the two vertical scrollers move their text up per call.
	 */
	private static int scrollStep = 1;

    static {
        font.getHeight();
    }

     /**
      * Returns null for a null or empty name, for .ps or any unlisted extension, and when the
      * resource cannot be read, so callers must check for null before drawing.
      */
     public static Image loadImage(String fileName) {
            if(fileName == null || fileName.equals("")) 
                return null;
            Image image = null;
            String imageName = fileName;
            // Image.createImage(String) looks the name up as a resource from the root, so a
            // missing leading slash is added: "ui/a.png" becomes "/ui/a.png".
            if(fileName.startsWith("/") == false) {
	            StringBuffer filePathName = new StringBuffer();	
	            filePathName.append("/").append(fileName);
				imageName = filePathName.toString();
            }
            try {
                // The extension test is case-insensitive and uses the name as given, which has the
                // same suffix as the slashed path.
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
        // Text is drawn 2 px lower than asked, with the anchor passed straight to MatrixFont.
        MatrixFont.getInstance().drawString(g, s, x, y+2, anchor);
    }

    /**
     * 带阴影效果描边的文本
     **/
    public static final void drawShadowText(String str, int x, int y,
            int mode, int textFillColor, Graphics g) {

        // The black copy goes first, one pixel right and down, so the colored pass covers it and
        // only the offset edge shows as shadow; both passes anchor at LEFT|TOP whatever the other
        // arguments are.
        g.setColor(0x000000);
        g.drawString(str, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(textFillColor);
        g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
    }
    
    public static void drawMirroredImage(Graphics g, Image img, int x, int y) {
        if (img == null)
            return;
        int width = img.getWidth();
        int height = img.getHeight();
        // Each pass clips to the single screen column x+i and shifts the image by rx so that
        // column shows the image from the opposite side; for width 4 and i = 1, rx is x-2 and
        // screen column x+1 shows image column 3. The clip is left at the last column on return.
        for (int i=0; i<width; i++) {
            int rx = x - width + i * 2;
            g.setClip(x + i, y, 1, height);
            g.drawImage(img, rx, y, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    /**
     * randomInt(100) gives 0 to 99, and 0 to n-1 pass, so the odds are n/100.
     */
    public static boolean chance(int n) {
        return randomInt(100) < n;
    } 

    /*字符串打包*/
    public static final String[] wrapText(String content, int textWidth,
            Font textFont) {
        try {
            if (content == null || content.equals("")) {
                return null;
            }
            // Trimming first means a leading or trailing newline adds no empty line.
            content = content.trim();
            int lineStart = 0;
            Vector lineList = new Vector();

            // A newline ends the line and is dropped; otherwise, once the trimmed text from
            // lineStart through char i is wider than textWidth, the text before i becomes a line
            // and char i starts the next. With a limit that fits three equal chars, "abcde" gives
            // "abc" then "de".
            for (int i = 0; i < content.length(); i++) {
                if (content.substring(i, i + 1).equals("\n")) {
                    lineList.addElement(content.substring(lineStart, i).trim());
                    lineStart = i + 1;
                } else if (textFont.stringWidth(content.substring(lineStart, i + 1).trim()) > textWidth) {
                    lineList.addElement(content.substring(lineStart, i).trim());
                    lineStart = i;
                }
            }
            // The text after the last break becomes the final line.
            if (lineStart != content.length()) {
                lineList.addElement(content.substring(lineStart).trim());
            }
            if (lineList.size() == 0) {
                return null;
            }
            String[] lines = new String[lineList.size()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = (String) lineList.elementAt(i);
            }
            return lines;
        } catch (Exception ex) {
            // Any exception while measuring or cutting is printed and gives null, the same result
            // as empty input.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 将文本根据长度进行换行
     */
    public static final String[] wrapText(String content, int textWidth) {
        // Same line-breaking as the overload above, but widths come from the MatrixFont singleton
        // instead of a Font argument, matching text drawn by drawText.
        try {
            if (content == null || content.equals("")) {
                return null;
            }
            content = content.trim();
            int lineStart = 0;
            Vector lineList = new Vector();

            for (int i = 0; i < content.length(); i++) {
                if (content.substring(i, i + 1).equals("\n")) {
                    lineList.addElement(content.substring(lineStart, i).trim());
                    lineStart = i + 1;
                } else if (MatrixFont.getInstance().stringWidth(content.substring(
                        lineStart, i + 1).trim()) > textWidth) {
                    lineList.addElement(content.substring(lineStart, i).trim());
                    lineStart = i;
                }
            }
            if (lineStart != content.length()) {
                lineList.addElement(content.substring(lineStart).trim());
            }
            if (lineList.size() == 0) {
                return null;
            }
            String[] lines = new String[lineList.size()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = (String) lineList.elementAt(i);
            }
            return lines;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public final static void drawArcMask(int cx, int cy, int cw, int ch,
            int startAngle, int arcAngle, boolean edge, int mode, Graphics g) {

        // The clip is reset to the whole screen first so a clip left by earlier drawing cannot cut
        // the arc.
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

        // Angles follow Graphics.fillArc: degrees, counterclockwise from three o'clock, within the
        // box whose top-left is (cx, cy-500).
        int y = cy - 500;

        g.setColor(0x000000);
        // The 500x500 box ends at cy.
        g.fillArc(cx, y, 500, 500, startAngle, arcAngle);

    }

    /**
     * 随机返回一个数
     */
    public static int randomInt(int bound) {
        // bound must not be zero, or the remainder throws ArithmeticException. Otherwise the
        // result lies in 0 to |bound|-1.
        return Math.abs(random.nextInt() % bound);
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
        // Counts decimal digits by dividing down: 305 gives 30, then 3, so count is 3. Values 0 to
        // 9 and negatives count as one digit.
        int count = 1;
        int remaining = value;
        while (remaining > 9) {
            remaining /= 10;
            count++;
        }

        int drawX;
        if (digits == null) {
            digits = new byte[10];
        }
        remaining = value;
        // Fills slots from the last backwards so digits[0] is the most significant: 305 stores {3,
        // 0, 5}. A negative value leaves a negative remainder in slot 0, which the range check
        // below skips, so nothing is drawn.
        byte slot = (byte)(count - 1);
        for (int i=0; i<count; i++, slot--) {
            digits[slot] = (byte)(remaining % 10);
            remaining /= 10;
        }

        for (int i=0; i<count; i++) {
            int digit = digits[i];
            if (digit < 0 || digit > 9) {
                continue;
            }
            // Align bits are tested in the order LEFT, RIGHT, HCENTER. With none of them set,
            // nothing is drawn.
            if ((align & Graphics.LEFT) == Graphics.LEFT) {
                drawX = x + i * w;
            } else if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
                // The last glyph ends at x; with count 3, w 8 and x 100 the glyphs start at 76, 84
                // and 92.
                drawX = x - (count - i) * w;
            } else if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
                // centerX is the middle of glyph i with the whole number centered on x; for count
                // 3, w 8, x 100 the centers are 92, 100 and 108, and anchor 17 (HCENTER|TOP) draws
                // each glyph around its center.
                int centerX = x - (count - i) * w;
                centerX += count * w / 2;
                centerX += w / 2;
                drawX = centerX;
                g.drawRegion(img, digit * w, 0, w, h, 0, drawX, y, 17);
                continue;
            } else {
                continue;
            }
            // Anchor 20 is LEFT|TOP, so drawX is the glyph's left edge. The strip holds glyphs 0
            // to 9 side by side, each w wide, so digit d is cut from d*w.
            g.drawRegion(img, digit * w, 0, w, h, 0, drawX, y, 20);
        }
    }
    
    /**
     * 分割字符串
     */
    public static String[] split(String src, String separator){
    	// Also returns null when no non-empty piece exists, including for an empty src.
    	if(src==null){
    		return null;
    	}
    	String[] dest=null;
	    int start=0,end=0;
	    // Empty pieces between adjacent separators or at either end are dropped: split("a,,b,",
	    // ",") gives {"a", "b"}. The array grows by one, with a copy, for each piece kept.
	    while(start<src.length()){
	    	end=src.indexOf(separator, start);
	    	if(end!=-1){
	    		if(src.substring(start, end).equals("")==false){
	    			if(dest==null){
	    				dest=new String[1];
	    			}else{
	    				String[] previous=dest;
	    				dest=new String[previous.length + 1];
						System.arraycopy(previous, 0, dest, 0, previous.length);
	    			}
		    		dest[dest.length-1]=src.substring(start, end);
	    		}
	    		// Resumes after the whole separator, so multi-character separators are skipped in
	    		// full.
	    		start = end + separator.length();
	    	}else{
	    		//将最后的一个存入数组
	    		if(src.substring(start).equals("")==false){
	    			if(dest==null){
	    				dest=new String[1];
	    			}else{
	    				String[] previous=dest;
	    				dest=new String[previous.length + 1];
						System.arraycopy(previous, 0, dest, 0, previous.length);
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
     * @param containerWidth :容器宽度
     * @param h :容器高度
     */   
    public static void drawMarquee(Graphics g, String text, int step, int posX, int posY, int containerWidth, int h) {
	 	Font f = g.getFont();
	 	// Width comes from the current Graphics font, while vertical centering uses
	 	// GameData.font's height.
	 	int textWidth = f.stringWidth(text);
	 	int textHeight = GameData.font.getHeight();
	 	// The scroll resets only when there was no earlier text or the first character differs, so
	 	// a new text starting with the same character keeps the old position; text must be
	 	// non-empty.
	 	if(lastText == null || text.charAt(0) != lastText.charAt(0)){
	 		scrollX = posX+10;
	 	}
	 	lastText = text;
	 	if(textWidth > containerWidth)
	 	{
	        // Wider text moves left by step each call and restarts at the right edge once its
	        // right end passes posX; with posX 0 and text 150 wide, it wraps when scrollX drops
	        // below -150.
	        if ((scrollX -= step) + textWidth < posX)
	            scrollX = posX+containerWidth;
	 	}else{
	 		// Narrower text is centered on every call, ignoring step.
	 		scrollX = posX+((containerWidth-textWidth)>>1);
	 	}
        // The caller's clip is saved and restored around the clipped draw.
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setClip(posX, posY, containerWidth, h);
        g.drawString(text, scrollX, posY+((h-textHeight) >> 1), Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);
  	}
  	
	public static boolean rectsIntersect(final int rSrcX, final int rSrcY,
			final int rSrcW, final int rSrcH, final int rDestX, final int rDestY,
			final int rDestW, final int rDestH) {
		// Comparisons are strict, so rectangles that only share an edge do not intersect:
		// (0,0,10,10) and (10,0,5,5) give false.
		return rDestX < rSrcX + rSrcW && rDestY < rSrcY + rSrcH
				&& rDestX + rDestW > rSrcX && rDestY + rDestH > rSrcY;
	}//end rectsIntersect
	// 自动换行字符串
	private static String[] lastLines;
	public static void drawWrappedText(Graphics g, String text, int x, int y,int containerWidth, int h) { 
	 	int textHeight = GameData.font.getHeight();
	 	// Restarts one line below y when there is no previous text or the first character differs;
	 	// lastLines may still hold lines set by drawScrollLines.
	 	if(lastLines == null || text.trim().charAt(0) != lastLines[0].charAt(0)){
	 		scrollX = y+textHeight;
	 	}
	 	// Lines are wrapped to containerWidth - x, measured with GameData.font.
	 	lastLines = DrawUtil.wrapText(text, containerWidth-x,GameData.font);
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setClip(x, y, containerWidth, h);
        // Up to two lines stay still at y; more scroll up scrollStep px per call and restart at
        // y+h once the last line passes above y. Five 12 px lines at y 0 wrap once scrollX is
        // below -60.
        if(lastLines.length > 2){
	        if ((scrollX -= scrollStep) + textHeight * lastLines.length <y)
	            scrollX = y+h;
        }else{
        	scrollX = y;
	    }
        g.setColor(0xffd800);
        for(int i = 0; i < lastLines.length; i ++){
        	// drawString treats anchor 0 as TOP|LEFT.
        	g.drawString(lastLines[i], x, scrollX + (i*textHeight), 0);
        }

        g.setClip(clipX, clipY, clipW, clipH);
	}

    public static void drawScrollLines(Graphics g, String[] lines, int x, int y, int width, int height){
	 	int textHeight = GameData.font.getHeight();

        // A new text is detected by array identity, not content, so an equal but different array
        // restarts the scroll at 140.
        if(lastLines != lines){
            scrollX = 140;
        }
        lastLines = lines;
        // The clip is widened to the full screen before being saved, so the clip restored at the
        // end is the full screen, not the caller's.
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setClip(x, y, width, height);
        if(lastLines.length > 2){
            if ((scrollX -= scrollStep) + textHeight * lastLines.length < y)
                scrollX = y + height;
        }else{
            scrollX = y;
        }
        g.setColor(0xffffff);
        for(int i = 0; i < lastLines.length; i ++){
            g.drawString(lastLines[i], x, scrollX + (i*textHeight), 0);
        }

        g.setClip(clipX, clipY, clipW, clipH);
        // scrollX only goes above 150 after the text has scrolled off and wrapped below the box
        // (230 for the council's), so reaching it clears the dialog.
        if(scrollX > 150){
            DialogBox.clear();
        }

    }

	public static void drawImageTimed(Graphics g,Image image,int x,int y,long startTime){ 
		// startTime must come from System.currentTimeMillis and be kept by the caller across
		// frames; anchor 0 is TOP|LEFT.
		long now = System.currentTimeMillis();
		// Draws only within 1700 ms after startTime.
		if(now - startTime > 1700){
			return;
		}
        g.drawImage(image,x, y, 0);
	}
    
    
	/**
	 * Bubble-sorts values in place into descending order and returns the original index of each
	 * sorted slot. For example, values = {5, 9, 7} becomes {9, 7, 5} and the result is {1, 2, 0}.
	 * The index table holds three entries, so values must have at most three elements. Equal
	 * values keep their original order because the swap test is strict.
	 */
	public static byte[] sortIndices(int[] values){
		int swapIndex,swapValue;
	    int j;
	    int i;
	    int count = values.length;
		byte[] corresponding = {0, 1, 2};
	    
	    // Each pass i moves the smallest value of the unsorted prefix to position count-1-i,
	    // carrying its original index along.
	    for(i=0;i<count-1;i++)//下标从0开始
	        for(j=0;j<count-1-i;j++)
	            if(values[j]<values[j+1])
	            { 
	            	swapValue=values[j];
	            	swapIndex=corresponding[j];
	            	values[j]=values[j+1];
	            	corresponding[j]=corresponding[j+1];
	            	values[j+1]=swapValue;
	            	corresponding[j+1]=(byte)swapIndex;
	            }
	    return corresponding;
	}

    /**
     * 绘制边框：四角用角图翻转绘制，四边用边图平铺
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        // The corners are assumed to be 10 px. Transforms 2 (TRANS_MIRROR), 1 and 3 mirror,
        // mirror-rotate 180 and rotate 180 the top-left corner into the other corners.
        g.drawImage(UiImages.frameCorner, x, y, Graphics.LEFT | Graphics.TOP);
        g.drawRegion(UiImages.frameCorner, 0, 0, UiImages.frameCorner.getWidth(), UiImages.frameCorner.getHeight(), Sprite.TRANS_MIRROR, x + w - 10, y, Graphics.LEFT | Graphics.TOP);
        g.drawRegion(UiImages.frameCorner, 0, 0, UiImages.frameCorner.getWidth(), UiImages.frameCorner.getHeight(), 1, x, y + h - 10, Graphics.LEFT | Graphics.TOP);
        g.drawRegion(UiImages.frameCorner, 0, 0, UiImages.frameCorner.getWidth(), UiImages.frameCorner.getHeight(), 3, x + w - 10, y + h - 10, Graphics.LEFT | Graphics.TOP);
        // Side edges get (h-20)/5 tiles at 5 px steps between the corners: the right one at x+w-3
        // with transform 7 (TRANS_MIRROR_ROT90), the left one with 6 (TRANS_ROT270). For h 100
        // that is 16 tiles, from y+10 to y+85.
        for (int i = 0; i < (h - 20) / 5; i++) {
            g.drawRegion(UiImages.frameEdge, 0, 0, UiImages.frameEdge.getWidth(), UiImages.frameEdge.getHeight(), 7, x + w - 3, y + 10 + i * 5, Graphics.LEFT | Graphics.TOP);
            g.drawRegion(UiImages.frameEdge, 0, 0, UiImages.frameEdge.getWidth(), UiImages.frameEdge.getHeight(), 6, x, y + 10 + i * 5, Graphics.LEFT | Graphics.TOP);
        }
        // The top tiles are anchored by their bottom 3 px below y; the bottom tiles are turned by
        // transform 3 (TRANS_ROT180) and placed from y+h-3.
        for (int i = 0; i < (w - 20) / 5; i++) {
            g.drawImage(UiImages.frameEdge, x + 10 + i * 5, y + 3, Graphics.LEFT | Graphics.BOTTOM);
            g.drawRegion(UiImages.frameEdge, 0, 0, UiImages.frameEdge.getWidth(), UiImages.frameEdge.getHeight(), 3, x + 10 + i * 5, y + h - 3, Graphics.LEFT | Graphics.TOP);
        }
    }

}
