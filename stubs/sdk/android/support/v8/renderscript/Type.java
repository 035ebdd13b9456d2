// Stand-in for the support library's android.support.v8.renderscript.Type (the renderscript-v8
// support library is not served from Maven Central): the size of an Allocation, handed from
// Allocation.getType to Allocation.createTyped.
package android.support.v8.renderscript;

public class Type {

    final int width;
    final int height;

    Type(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
