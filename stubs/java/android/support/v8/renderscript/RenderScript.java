package android.support.v8.renderscript;

import android.content.Context;

/**
 * Replacement for the support RenderScript context, which is not served: the scripts of this package
 * run in plain Java on the calling thread.
 */
public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Nothing is held outside the Java heap here, so there is nothing to release. */
    public void destroy() {
    }
}
