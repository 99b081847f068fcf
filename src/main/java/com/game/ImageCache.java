package com.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Per-group image cache. The vectors are parallel: groupNames[i] names the group whose names and
 * images are imageNames[i] and images[i], so entries are added and removed together.
 */
public final class ImageCache {

    private static ImageCache chcahe;
    private Vector groupNames;
    private Vector imageNames;
    private Vector images;

    private ImageCache() {    //构造函数：创建数据结构
        groupNames = new Vector();
        imageNames = new Vector();
        images = new Vector();
    }

    public static ImageCache getInstance() { //单例
        if (chcahe == null) {
            chcahe = new ImageCache();
        }
        return chcahe;
    }

    public Image getImage(String imageGroup, String imageName) {
        /** 图片组名*/
        String imageGroup0 = imageGroup;
        int total = -1;
        int groupIndex = groupNames.size();

        for (int j = 0; j < groupIndex; j++) {
            String groupname = (String) groupNames.elementAt(j);
            // Names match ignoring case, but the case from the first call is what goes into the
            // resource path.
            if (groupname.equalsIgnoreCase(imageGroup0)) {
                total = j;
                break;
            }
        }
        // 未找到该组时新建
        if (total == -1) {
            groupNames.addElement(imageGroup0); //组名
            Vector imageNames = new Vector(); //图片名
            this.imageNames.addElement(imageNames); //添加
            Vector images = new Vector(); //图片
            this.images.addElement(images); //添加
            total = groupNames.size() - 1;
        }
        groupIndex = total;
        Vector imagesList = (Vector) images.elementAt(groupIndex);
        Vector imageName0 = (Vector) imageNames.elementAt(groupIndex);
        int m = imagesList.size();
        for (int l = 0; l < m; l++) {
            String theImageName = (String) imageName0.elementAt(l);
            if (theImageName.equalsIgnoreCase(imageName)) {
                return (Image) imagesList.elementAt(l);
            }
        }

        // A failed load returns null and is not cached, so it is retried on the next call; the
        // group stays registered.
        try {
            Image image = Image.createImage("/" + imageGroup + "/" + imageName);
            imagesList.addElement(image);
            imageName0.addElement(imageName);
            return image;
        } catch (IOException e) {
            return null;
        }
    }

    public void clear() { //清空所有缓存
        images.removeAllElements();
        imageNames.removeAllElements();
        groupNames.removeAllElements();
    }
}
