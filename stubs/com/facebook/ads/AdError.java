// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): the error
// that the stand-in interstitial reports, since no ad is served.
package com.facebook.ads;

public class AdError {
}
