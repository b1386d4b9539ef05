/*
 * Banner formats that SponsoredBannerSlot can host. The ad zone key and the ad script URL are not
 * part of the source: they are read from the Java system properties "globalflix.ads.zoneKey" and
 * "globalflix.ads.scriptUrl" (environment variables are not available on Android). Both default
 * to an empty string, meaning the ads are unconfigured: the page then carries an empty script
 * source, which the WebView does not fetch, so no ad appears and the slot's poll hides the spinner
 * after its timeout, leaving the empty sponsored card.
 */
package com.example.ads

enum class AdsterraBannerFormat(val widthDp: Int, val heightDp: Int) {
    /** Standard 320 by 50 mobile banner. */
    BANNER_320X50(320, 50);

    val zoneKey: String
        get() = System.getProperty("globalflix.ads.zoneKey", "")

    val scriptUrl: String
        get() = System.getProperty("globalflix.ads.scriptUrl", "")
}
