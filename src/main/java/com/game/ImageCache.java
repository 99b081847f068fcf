/*
 * Loads images from the JAR once and keeps them by group and file name for reuse. Its three
 * vectors run in parallel: groupNames[i] owns the name list imageNames[i] and the image list
 * images[i], whose entries line up by index. getInstance returns one shared cache, and clear
 * empties all three together so the indices stay aligned.
 */
package com.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {

    private static ImageCache instance;
    private Vector groupNames;
    private Vector imageNames;
    private Vector images;

    private ImageCache() {    //构造函数：创建数据结构
        groupNames = new Vector();
        imageNames = new Vector();
        images = new Vector();
    }

    public static ImageCache getInstance() { //单例
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * Names match without regard to case, so Ui and ui share an entry; a miss loads /group/name
     * and appends the name and the image at the same index.
     */
    public Image getImage(String imageGroup, String imageName) {
        int groupIndex = -1;
        int groupCount = groupNames.size();

        for (int j = 0; j < groupCount; j++) {
            String groupName = (String) groupNames.elementAt(j);
            if (groupName.equalsIgnoreCase(imageGroup)) {
                groupIndex = j;
                break;
            }
        }
        // 未找到该组时新建
        if (groupIndex == -1) {
            groupNames.addElement(imageGroup); //组名
            Vector newImageNames = new Vector(); //图片名
            this.imageNames.addElement(newImageNames); //添加
            Vector newImages = new Vector(); //图片
            this.images.addElement(newImages); //添加
            groupIndex = groupNames.size() - 1;
        }
        Vector groupImages = (Vector) images.elementAt(groupIndex);
        Vector groupImageNames = (Vector) imageNames.elementAt(groupIndex);
        int imageCount = groupImages.size();
        for (int l = 0; l < imageCount; l++) {
            String cachedName = (String) groupImageNames.elementAt(l);
            if (cachedName.equalsIgnoreCase(imageName)) {
                return (Image) groupImages.elementAt(l);
            }
        }

        try {
            Image image = Image.createImage("/" + imageGroup + "/" + imageName);
            groupImages.addElement(image);
            groupImageNames.addElement(imageName);
            return image;
        } catch (IOException e) {
            // A failed load stores nothing, so the next call tries the file again; the group entry
            // still exists.
            return null;
        }
    }

    public void clear() { //清空所有缓存
        images.removeAllElements();
        imageNames.removeAllElements();
        groupNames.removeAllElements();
    }
}
