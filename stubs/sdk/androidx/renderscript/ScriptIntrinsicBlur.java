// Stand-in for androidx.renderscript.ScriptIntrinsicBlur (RenderScript support library): a
// Gaussian blur of an allocation's pixels, done in Java, with only the members the app calls.
package androidx.renderscript;

public final class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    /**
     * The element e is ignored here; RenderScript's create accepts only 8-bit one- or four-channel
     * elements and throws otherwise.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    /** Blur radius in pixels, from 0 (exclusive) to 25, as in RenderScript. */
    public void setRadius(float radius) {
        // A plain IllegalArgumentException here; RenderScript throws its own
        // RSIllegalArgumentException, a RuntimeException but not an IllegalArgumentException.
        if (radius <= 0f || radius > 25f) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation ain) {
        input = ain;
    }

    /** Writes the blurred input into aout, which may be the input allocation itself. */
    public void forEach(Allocation aout) {
        if (input == null || input.width != aout.width || input.height != aout.height) {
            throw new IllegalArgumentException("Input and output allocations must have the same size.");
        }
        int[] result = blur(input.pixels, input.width, input.height, radius);
        System.arraycopy(result, 0, aout.pixels, 0, result.length);
    }

    /**
     * Separable Gaussian blur of ARGB pixels: sigma = 0.4 * radius + 0.6 over ceil(radius)
     * pixels each side, edges clamped, each channel blurred on its own.
     */
    static int[] blur(int[] src, int w, int h, float radius) {
        int r = (int) Math.ceil(radius);
        double sigma = 0.4 * radius + 0.6;
        float[] weights = new float[2 * r + 1];
        float sum = 0f;
        for (int i = -r; i <= r; i++) {
            float wgt = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            weights[i + r] = wgt;
            sum += wgt;
        }
        for (int i = 0; i < weights.length; i++) {
            weights[i] /= sum;
        }
        int[] tmp = new int[w * h];
        int[] out = new int[w * h];
        // Horizontal pass into tmp, then vertical pass into out.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float a = 0f, red = 0f, g = 0f, b = 0f;
                for (int k = -r; k <= r; k++) {
                    int xx = Math.min(w - 1, Math.max(0, x + k));
                    int p = src[y * w + xx];
                    float wgt = weights[k + r];
                    a += wgt * (p >>> 24);
                    red += wgt * ((p >> 16) & 0xFF);
                    g += wgt * ((p >> 8) & 0xFF);
                    b += wgt * (p & 0xFF);
                }
                tmp[y * w + x] = pack(a, red, g, b);
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float a = 0f, red = 0f, g = 0f, b = 0f;
                for (int k = -r; k <= r; k++) {
                    int yy = Math.min(h - 1, Math.max(0, y + k));
                    int p = tmp[yy * w + x];
                    float wgt = weights[k + r];
                    a += wgt * (p >>> 24);
                    red += wgt * ((p >> 16) & 0xFF);
                    g += wgt * ((p >> 8) & 0xFF);
                    b += wgt * (p & 0xFF);
                }
                out[y * w + x] = pack(a, red, g, b);
            }
        }
        return out;
    }

    private static int pack(float a, float r, float g, float b) {
        return (channel(a) << 24) | (channel(r) << 16) | (channel(g) << 8) | channel(b);
    }

    private static int channel(float v) {
        return Math.min(255, Math.max(0, Math.round(v)));
    }
}
