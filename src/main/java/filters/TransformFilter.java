/*
 * A pass-through filter whose vertex shader multiplies each corner of the quad by transformMatrix,
 * so scaling or moving the matrix scales or moves the whole image. The fragment shader copies the
 * texture unchanged. The matrix starts as the identity, which leaves the picture as it is.
 */
package filters;

import android.opengl.GLES20;
import android.opengl.Matrix;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Applies a 4x4 matrix to the quad's vertices; the camera screens scale the preview with it.
 */
public class TransformFilter extends GPUImageFilter {
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 transformMatrix;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = transformMatrix * position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";

    private float[] transform = new float[16];
    private int transformLocation;

    public TransformFilter() {
        super(VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
        Matrix.setIdentityM(transform, 0);
    }

    @Override
    public void onInit() {
        super.onInit();
        transformLocation = GLES20.glGetUniformLocation(getProgram(), "transformMatrix");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // The uniform's location is known only after onInit, so the stored matrix is sent again
        // here. A matrix set before that point was sent with the location held at the time of that
        // call.
        setTransform(transform);
    }

    /**
     * Takes 16 floats in OpenGL's column-major order; the array is kept as given, not copied.
     */
    public void setTransform(float[] transform) {
        this.transform = transform;
        setUniformMatrix4f(transformLocation, transform);
    }
}
