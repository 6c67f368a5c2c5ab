package android.support.v8.renderscript;

/**
 * Replacement for the support RenderScript Gaussian blur: a separable Gaussian kernel (sigma = radius / 3)
 * run over each channel, horizontally then vertically, with the edge pixels repeated.
 */
public class ScriptIntrinsicBlur {

    private float mRadius = 5f;
    private Allocation mInput;

    /**
     * The element is ignored here, whereas the library throws unless it is an 8-bit one- or
     * four-channel element.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        mRadius = radius;
    }

    public void setInput(Allocation input) {
        mInput = input;
    }

    /**
     * Blurs at once on the calling thread, while the library only queues the kernel on its
     * context.
     */
    public void forEach(Allocation output) {
        int width = mInput.mType.mWidth;
        int height = mInput.mType.mHeight;
        int r = (int) Math.ceil(mRadius);
        float sigma = mRadius / 3f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int[] pass = new int[width * height];
        blur(mInput.mPixels, pass, width, height, kernel, r, 1, width);
        blur(pass, output.mPixels, height, width, kernel, r, width, 1);
    }

    // Blurs along lines of the given length; step moves along a line, lineStep from one line to the next.
    private static void blur(int[] in, int[] out, int length, int lines, float[] kernel, int r, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                float a = 0, red = 0, g = 0, b = 0;
                for (int k = -r; k <= r; k++) {
                    int p = in[base + Math.min(length - 1, Math.max(0, i + k)) * step];
                    float w = kernel[k + r];
                    a += w * (p >>> 24);
                    red += w * ((p >> 16) & 0xff);
                    g += w * ((p >> 8) & 0xff);
                    b += w * (p & 0xff);
                }
                out[base + i * step] = (Math.round(a) << 24) | (Math.round(red) << 16) | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
