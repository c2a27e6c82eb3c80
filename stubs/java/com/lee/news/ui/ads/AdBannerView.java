// Stand-in for the ad network's banner view (no ad service is built here): shows a plain labelled box.
package com.lee.news.ui.ads;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.lee.news.R;

public class AdBannerView extends TextView {

    private static final int HEIGHT_DP = 50;

    private String state = "created";

    public AdBannerView(Context context, String label) {
        super(context);
        setId(R.id.blox_ad_view);
        setText(TextUtils.isEmpty(label) ? "Advertisement" : "Advertisement · " + label);
        setBackgroundColor(Color.parseColor("#FFE082"));
        setTextColor(Color.parseColor("#212121"));
        setGravity(Gravity.CENTER);
        setHeight((int) (HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f));
    }

    public void resume() {
        state = "resumed";
    }

    public void pause() {
        state = "paused";
    }

    public void destroy() {
        state = "destroyed";
    }

    public String getState() {
        return state;
    }
}
