/*
 * Plain stand-in for the Google Mobile Ads banner (ad services are not rebuilt here): loading an
 * ad shows a grey placeholder bar with the word "Advertisement".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the request, which the real banner uses to fetch an ad.
     */
    public void loadAd(AdRequest adRequest) {
        setText("Advertisement");
        setGravity(Gravity.CENTER);
        setMinHeight(60);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setVisibility(View.VISIBLE);
    }
}
