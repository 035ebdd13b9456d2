// Stand-in for the support library's android.support.v8.renderscript.ScriptIntrinsicBlur (the
// renderscript-v8 support library is not served from Maven Central). forEach runs a plain
// Gaussian blur in Java: one horizontal and one vertical pass over the input pixels, with the
// colour channels weighted by alpha and the edge pixels repeated past the border.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * The blur reaches radius pixels to each side.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /**
     * Writes the blurred input into output, which must have the size of the input.
     */
    public void forEach(Allocation output) {
        int width = input.getType().width;
        int height = input.getType().height;
        float[] kernel = makeKernel(radius);

        // Four premultiplied channels per pixel: alpha, red, green, blue.
        float[] source = new float[width * height * 4];
        for (int i = 0; i < width * height; i++) {
            int pixel = input.pixels[i];
            float alpha = (pixel >>> 24) / 255f;
            source[i * 4] = pixel >>> 24;
            source[i * 4 + 1] = ((pixel >> 16) & 0xff) * alpha;
            source[i * 4 + 2] = ((pixel >> 8) & 0xff) * alpha;
            source[i * 4 + 3] = (pixel & 0xff) * alpha;
        }

        float[] horizontal = new float[source.length];
        blurPass(source, horizontal, width, height, kernel, 1, width);
        float[] blurred = new float[source.length];
        blurPass(horizontal, blurred, width, height, kernel, width, 1);

        for (int i = 0; i < width * height; i++) {
            int alpha = clamp(blurred[i * 4]);
            float unpremultiply = alpha == 0 ? 0f : 255f / alpha;
            int red = clamp(blurred[i * 4 + 1] * unpremultiply);
            int green = clamp(blurred[i * 4 + 2] * unpremultiply);
            int blue = clamp(blurred[i * 4 + 3] * unpremultiply);
            output.pixels[i] = (alpha << 24) | (red << 16) | (green << 8) | blue;
        }
    }

    /**
     * Normalised weights from the centre outwards; kernel[k] is the weight k pixels away.
     */
    private static float[] makeKernel(float radius) {
        int reach = Math.max(1, (int) Math.ceil(radius));
        // Nearly all of a Gaussian's weight lies within three standard deviations.
        double sigma = Math.max(radius / 3.0, 0.5);
        float[] kernel = new float[reach + 1];
        float sum = 0f;
        for (int k = 0; k <= reach; k++) {
            kernel[k] = (float) Math.exp(-(k * k) / (2 * sigma * sigma));
            sum += k == 0 ? kernel[k] : 2 * kernel[k];
        }
        for (int k = 0; k <= reach; k++) {
            kernel[k] /= sum;
        }
        return kernel;
    }

    /**
     * One pass along lines: step is the pixel distance between neighbours on a line (1 across a
     * row, width down a column), lineStep the distance between the starts of two lines.
     */
    private static void blurPass(float[] from, float[] to, int width, int height, float[] kernel,
                                 int step, int lineStep) {
        int lines = step == 1 ? height : width;
        int length = step == 1 ? width : height;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int position = 0; position < length; position++) {
                for (int channel = 0; channel < 4; channel++) {
                    float value = 0f;
                    for (int k = -kernel.length + 1; k < kernel.length; k++) {
                        int neighbour = Math.min(length - 1, Math.max(0, position + k));
                        value += kernel[Math.abs(k)] * from[(start + neighbour * step) * 4 + channel];
                    }
                    to[(start + position * step) * 4 + channel] = value;
                }
            }
        }
    }

    private static int clamp(float value) {
        return Math.min(255, Math.max(0, Math.round(value)));
    }
}
