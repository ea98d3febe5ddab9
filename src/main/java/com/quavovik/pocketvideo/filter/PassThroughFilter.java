package com.quavovik.pocketvideo.filter;

/**
 * Passes its input through unchanged.
 */
public class PassThroughFilter extends jp.narr.gpuimage.filter.GPUImageFilter {
}
