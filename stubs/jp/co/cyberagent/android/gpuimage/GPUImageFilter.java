// Stand-in for GPUImage's GPUImageFilter: the common type of the filters; renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
}
