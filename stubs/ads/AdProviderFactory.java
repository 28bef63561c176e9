package ads;

import android.content.Context;

/**
 * Stands in for the ad layer's factory of the other version of this app, which picked an ad
 * network by name. Every name gives the stand-in AdProvider, which shows no ad.
 */
public class AdProviderFactory {

    public AdProviderFactory(String provider, Context context) {
    }

    public AdProvider create() {
        return new AdProvider();
    }
}
