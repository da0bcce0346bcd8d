/*
 * Crops and scales a bitmap so it fills a view of the given size, keeping the centre. The image is
 * only ever shrunk, never enlarged.
 */
package app.images;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapScaler {

    public static Bitmap centerCrop(Bitmap original, int viewWidth, int viewHeight) {
        float scaleX = Math.min((viewWidth * 1.0f) / original.getWidth(), 1.0f);
        float scaleY = Math.min((viewHeight * 1.0f) / original.getHeight(), 1.0f);
        // Taking the larger factor makes the crop cover the view. For a 1000x500 image and a
        // 200x200 view: 0.2 and 0.4 give 0.4, so the crop is 500x500 at x=250, y=0, then scaled to
        // 200x200.
        float scaleFactor = Math.max(scaleX, scaleY);
        int cropWidth = (int)(viewWidth / scaleFactor + 0.5f);
        int cropHeight = (int)(viewHeight / scaleFactor + 0.5f);
        // When both factors are capped at 1, the view is larger than the image, and the crop
        // shrinks to the whole image.
        cropWidth = Math.min(original.getWidth(), cropWidth);
        cropHeight = Math.min(original.getHeight(), cropHeight);

        int x = (original.getWidth() - cropWidth) / 2;
        int y = (original.getHeight() - cropHeight) / 2;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);

        return Bitmap.createBitmap(original, x, y, cropWidth, cropHeight, matrix, true);
    }
}
