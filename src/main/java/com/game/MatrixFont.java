/*
 * Draws text from a bitmap font resource one pixel at a time, without the device font. load reads
 * /name.kdmf into a character table and one flat glyph array. drawString looks each character up,
 * copies its glyph into a shared buffer, plots it and advances by a fixed ASCII or non-ASCII
 * width. getInstance returns a lazily created shared instance, and load must run before drawing or
 * measuring, since the tables and widths are only filled there.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class MatrixFont {

    private static MatrixFont instance;
    /** 字体高度*/
    private int glyphHeight;
    /** 每行字节数*/
    private int rowBytes;
    /** 当前字模缓冲*/
    private int[] glyphBuffer;
    /** 单个字模的字节数*/
    private int glyphSize;
    /** 字符数*/
    private int charCount;
    /** 字符表*/
    private String chars = "";
    /** 字符总大小 Matrix array buffer size*/
    private int dataSize;
    /** ASCII字符宽度 ASCII Width of characters*/
    private int asciiWidth;
    /** 其他字符宽度及高度*/
    private int[] widths;
    /** 底层数据 Font data*/
    private int[] bitmap;

    public MatrixFont() {
        new Random();
    }

    public static MatrixFont getInstance() {
        if (instance == null) {
            instance = new MatrixFont();
        }
        return instance;
    }

    /** 载入字体*/
    public void load(String fontName) {
        try {
            // File layout: glyph height and bytes per row (one byte each), a two-byte big-endian
            // character count, that many two-byte chars, the ASCII width, two more width bytes,
            // then every glyph's bytes in table order. din wraps is without buffering, so reads
            // through either stream keep the same position.
            InputStream is = this.getClass().getResourceAsStream("/" + fontName + ".kdmf");
            DataInputStream din = new DataInputStream(is);

            /* ============ 获取字体高度相关数据 ============ */

            glyphHeight = is.read();
            rowBytes = is.read();
            // E.g. height 12 with 2 bytes per row gives 24-byte glyphs, so 300 characters need
            // 7200 bitmap bytes.
            glyphSize = glyphHeight * rowBytes;
            glyphBuffer = new int[glyphSize];

            /* ============ 获取字符相关数据 ============ */

            // 用两个字节来获取字符数
            charCount = (is.read() << 8) + is.read();
            // 获取所有字符的字模数据数组大小
            dataSize = charCount * glyphHeight * rowBytes;

            // 获取字符数组
            for (int j = 0; j < charCount; j++) {
                char chr = din.readChar();
                chars += chr;
            }

            /* ============ 获取字模宽度相关数据 ============ */

            // 获取ASCII字符字模宽度
            asciiWidth = is.read();
            // 获取其他字符类型的字模宽度
            widths = new int[2];
            for (int i = 0; i < 2; i++) {
                widths[i] = is.read();
            }

            /* ============ 获取字符字模信息 ============ */

            bitmap = new int[dataSize];
            // 获取字模数据
            for (int j = 0; j < dataSize; j++) {
                bitmap[j] = is.read();
            }


            System.out.println("load MatrixFontData Success!");

            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 显示一个字符串*/
    public void drawString(Graphics g, String str, int x, int y, int anchor) {
        int len = str.length();
        int drawnLen = 0;
        // 确定字符串宽度
        int stringWidth = stringWidth(str);

        // 根据锚点位置进行调整
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= widths[1];
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth >> 1;
        }
        if ((anchor & Graphics.VCENTER) != 0 || (anchor & Graphics.BASELINE) != 0) {
            y -= widths[1] >> 1;
        }

        // 显示字符串
        for (int i = 0; i < len; i++) {
            char chr = str.charAt(i);
            int index = chars.indexOf(chr);

            // 当字符未定义时，使用字符表中的最后一个字符
            if (index == -1) {
                System.arraycopy(bitmap, (charCount - 1) * glyphSize, glyphBuffer, 0, glyphSize);
            } else {
                System.arraycopy(bitmap, index * glyphSize, glyphBuffer, 0, glyphSize);
            }

            // 当字符为ASCII 127 以下的字符时
            if (chr < 127) {
                // Characters below 127 advance by asciiWidth and all others by widths[0];
                // stringWidth sums the same advances, so anchoring matches drawing.
                drawGlyph(g, x + drawnLen, y);
                // 增加已绘制宽度
                drawnLen += asciiWidth;
            } else {
                drawGlyph(g, x + drawnLen, y);
                // 增加已绘制宽度
                drawnLen += widths[0];
            }
        }
    }

    /** 以像素的形式显示字符*/
    private void drawGlyph(Graphics g, int x, int y) {
        // Each glyph row is rowBytes bytes with the leftmost pixel in the high bit: bit k of byte
        // j lights column j*8+k, e.g. byte 0xC0 at j=1 lights columns 8 and 9. Set bits are
        // plotted as one-pixel lines in the current colour, and clear bits leave the background
        // untouched.
        for (int i = 0; i < glyphHeight; i++) {
            for (int j = 0; j < rowBytes; j++) {
                for (int k = 0; k < 8; k++) {

                    if ((glyphBuffer[i * rowBytes + j] & (0x80 >> k)) != 0) {
                        g.drawLine(x + (j << 3) + k, y + i, x + (j << 3) + k, y + i); //x1,y1,x2,y2
                    }
                }
            }
        }
    }

    /** 字符串宽度*/
    public int stringWidth(String str) {
        // E.g. "A中" measures asciiWidth + widths[0].
        int len = str.length();
        int totalWidth = 0;
        // 迭代字符串
        for (int i = 0; i < len; i++) {
            char chr = str.charAt(i);
            // 当字符为ASCII 127 以下的字符时
            if (chr < 127) {
                totalWidth += asciiWidth;
            } else {
                totalWidth += widths[0];
            }
        }
        return totalWidth;
    }
}
