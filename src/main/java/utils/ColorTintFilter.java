package utils;

import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;

/**
 * The colour tint of the camera screens: GPUImage's monochrome filter, tinted by setColor and
 * switched off with an intensity of 0.
 */
public class ColorTintFilter extends GPUImageMonochromeFilter {
}
