// Stand-in for androidx.renderscript.RenderScript (RenderScript support library, not served by the
// registries): only the members the app calls. There is no native context; the scripts of this
// package run on the Java side.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context ctx) {
        return new RenderScript();
    }

    /**
     * Empty here; RenderScript frees its native context.
     */
    public void destroy() {
    }
}
