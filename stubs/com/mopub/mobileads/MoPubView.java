// Stand-in for the MoPub banner (ads are not rebuilt here): a solid placeholder with the word "Ad".
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MoPubView extends TextView {
    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x3F, 0x51, 0xB5));
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Does nothing here; MoPub's loadAd requests a banner for the ad unit.
     */
    public void loadAd() {
    }

    public void destroy() {
    }
}
