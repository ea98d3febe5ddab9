// Stand-in for the AppLovin banner (ads are not rebuilt here): a solid placeholder with the word "Ad".
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.sdk.AppLovinAdSize;

public class AppLovinAdView extends TextView {
    public AppLovinAdView(AppLovinAdSize size, Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F));
    }

    /**
     * Loads nothing in this stub; AppLovin's loadNextAd fetches a new ad.
     */
    public void loadNextAd() {
    }
}
