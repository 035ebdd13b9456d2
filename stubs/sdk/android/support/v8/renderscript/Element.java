// Stand-in for the support library's android.support.v8.renderscript.Element (the
// renderscript-v8 support library is not served from Maven Central). Only the four-bytes-per-pixel
// element that the app blurs with is offered.
package android.support.v8.renderscript;

public class Element {

    private Element() {
    }

    /**
     * Four unsigned 8-bit channels per pixel, the layout of an ARGB_8888 bitmap.
     */
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
