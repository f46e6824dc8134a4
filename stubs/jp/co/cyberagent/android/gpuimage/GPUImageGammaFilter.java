// Stand-in for GPUImage's GPUImageGammaFilter: renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGammaFilter extends GPUImageFilter {
}
