// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage 1.x): no OpenGL renderer; a filtered bitmap is a new copy of the input.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap image;

    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public Bitmap getBitmapWithFilterApplied() {
        return getBitmapWithFilterApplied(image);
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
