// Stand-in for the Huawei scan kit: com.huawei.hms.ml.scan.HmsScanAnalyzerOptions.
// Own code written from the app's caller: the barcode types a scan looks for.
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    /** Bit mask of HmsScan scan types; 0 looks for all. */
    public final int mode;

    private HmsScanAnalyzerOptions(int mode) {
        this.mode = mode;
    }

    public static class Creator {
        private int mode;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            mode = type;
            for (int t : moreTypes) {
                mode |= t;
            }
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(mode);
        }
    }
}
