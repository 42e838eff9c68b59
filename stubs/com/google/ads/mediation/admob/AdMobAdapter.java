// Stand-in for the AdMob mediation adapter class (com.google.ads.mediation.admob.AdMobAdapter):
// only used as the key under which the app hands network extras ("npa") to an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
