// Stand-in for the support library's android.support.v8.renderscript.Allocation (the
// renderscript-v8 support library is not served from Maven Central). An allocation holds the
// pixels of a bitmap as ARGB ints in row order.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    private final Type type;
    final int[] pixels;

    private Allocation(Type type) {
        this.type = type;
        this.pixels = new int[type.width * type.height];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
        bitmap.getPixels(allocation.pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return allocation;
    }

    /**
     * A new allocation of the given size; its pixels are all 0 until a script writes them.
     */
    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    /**
     * The bitmap must have the size of this allocation.
     */
    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, type.width, 0, 0, type.width, type.height);
    }
}
