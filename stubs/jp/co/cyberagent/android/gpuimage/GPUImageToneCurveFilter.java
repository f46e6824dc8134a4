// Stand-in for GPUImage's GPUImageToneCurveFilter: takes the .acv curve stream, renders nothing.
package jp.co.cyberagent.android.gpuimage;

import java.io.InputStream;

public class GPUImageToneCurveFilter extends GPUImageFilter {
    public void setFromCurveFileInputStream(InputStream input) {
    }
}
