// Stand-in for the Huawei scan kit: com.huawei.hms.hmsscankit.ScanUtil. The kit's scanning
// screen is a device camera that this machine lacks, so startScan opens nothing; a result reaches
// the caller's onActivityResult the way the kit delivers it: an HmsScan under "SCAN_RESULT".
package com.huawei.hms.hmsscankit;

import android.app.Activity;

import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

public class ScanUtil {
    /**
     * Does nothing here, unlike the kit, which opens its scanning screen.
     */
    public static void startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
    }
}
