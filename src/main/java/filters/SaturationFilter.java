package filters;

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

/**
 * GPUImage's saturation filter in the camera screens' filter group.
 */
public class SaturationFilter extends GPUImageSaturationFilter {

    public SaturationFilter(float saturation) {
        super(saturation);
    }
}
