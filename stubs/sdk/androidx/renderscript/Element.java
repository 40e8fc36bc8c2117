// Stand-in for androidx.renderscript.Element (RenderScript support library): only U8_4, the
// 4 x 8-bit RGBA element that bitmaps use.
package androidx.renderscript;

public class Element {

    private static final Element U8_4 = new Element();

    private Element() {
    }

    /**
     * rs is ignored here.
     */
    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}
