package filters;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;

/**
 * GPUImage's exposure filter in the camera screens' filter group.
 */
public class ExposureFilter extends GPUImageExposureFilter {

    public ExposureFilter(float exposure) {
        super(exposure);
    }
}
