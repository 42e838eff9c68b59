// Stand-in for the Google Mobile Ads SDK's InitializationStatus: carries nothing, the stand-in
// SDK has no adapters to report.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
