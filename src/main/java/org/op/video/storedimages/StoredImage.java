/*
 * One stored image with its id, name, type and pixels. StoredImageLibrary fills it when adding a
 * file and sets saved when its writer returns an id above 0.
 */
package org.op.video.storedimages;

import org.opencv.core.Mat;

public class StoredImage {
    /**
     * Type value for watermark images, used to pick them out of the library.
     */
    public static final int TYPE_WATERMARK = 1;

    /**
     * Stays 0 until a writer assigns an id.
     */
    private int id;
    private String name;
    private int type;
    private Mat img;
    private boolean saved;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Mat getImg() {
        return img;
    }

    public void setImg(Mat img) {
        this.img = img;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}
