// Stand-in for the support library's android.support.v8.renderscript.RenderScript (the
// renderscript-v8 support library is not served from Maven Central). The scripts of this
// stand-in run in plain Java on the calling thread, so the context holds no resources.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
