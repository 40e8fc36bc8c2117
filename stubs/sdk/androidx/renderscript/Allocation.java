// Stand-in for androidx.renderscript.Allocation (RenderScript support library): a copy of a
// bitmap's pixels that scripts read and write, with only the members the app calls.
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    final int width;
    final int height;
    /** ARGB pixels, row by row, as Bitmap.getPixels gives them. */
    final int[] pixels;

    private Allocation(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /**
     * The rs argument is ignored here; RenderScript ties the allocation to that context.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        int w = b.getWidth();
        int h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        return new Allocation(w, h, px);
    }

    public void copyTo(Bitmap b) {
        b.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
