// Stand-in for GPUImage's GPUImageSphereRefractionFilter: renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSphereRefractionFilter extends GPUImageFilter {
}
