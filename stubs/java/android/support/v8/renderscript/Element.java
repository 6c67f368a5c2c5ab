package android.support.v8.renderscript;

/**
 * Replacement for the support RenderScript element: every allocation here holds ARGB_8888 pixels.
 */
public class Element {
}
