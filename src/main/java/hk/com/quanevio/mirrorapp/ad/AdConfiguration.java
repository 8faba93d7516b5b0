/*
 * Supplies the interstitial and banner ad unit IDs. Both getters choose the test ID when isTestAd
 * is set and the published ID otherwise.
 */
package hk.com.quanevio.mirrorapp.ad;

public class AdConfiguration {
    /**
     * Read by both getters, so setting it switches the banner and interstitial IDs together.
     */
    private static boolean isTestAd=false;

    private static final String TEST_INTERSTITIAL_AD_ID =   "ca-app-pub-3940256099942544/1033173712";
    private static String PUBLISHED_INTERSTITIAL_AD_ID =   "YOUR_INTERSTITIAL_AD_UNIT_ID";

    private static String PUBLISHED_BANNER_AD_ID =   "YOUR_BANNER_AD_UNIT_ID";
    private static String TEST_BANNER_AD_ID =   "ca-app-pub-3940256099942544/4177191030";

    public static String getBannerAdId(){
        String id=PUBLISHED_BANNER_AD_ID;
        if(isTestAd){
            id=TEST_BANNER_AD_ID;
        }
        return id;
    }


    public static String getADInterstitialID(){
        String id=PUBLISHED_INTERSTITIAL_AD_ID;
        if(isTestAd){
            id=TEST_INTERSTITIAL_AD_ID;
        }
        return id;
    }

}
