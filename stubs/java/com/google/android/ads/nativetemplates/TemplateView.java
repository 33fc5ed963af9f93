// Stand-in for Google's native ad templates (shipped as source, not served): shows one native ad (icon, headline, body, call to action).
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public class TemplateView extends FrameLayout {

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
        // Only the main background colour is used, and it is set on the whole view; Google's
        // template also applies the text, button and background styles.
        setBackground(styles.mainBackgroundColor);
    }

    public void setNativeAd(UnifiedNativeAd ad) {
        Context context = getContext();
        // The ad view is built in code with only icon, headline, body and call to action, unlike
        // Google's template, which inflates its small or medium layout with more fields.
        UnifiedNativeAdView adView = new UnifiedNativeAdView(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        ImageView icon = new ImageView(context);
        if (ad.getIcon() != null) icon.setImageDrawable(ad.getIcon().getDrawable());
        TextView headline = new TextView(context);
        headline.setText(ad.getHeadline());
        TextView body = new TextView(context);
        body.setText(ad.getBody());
        Button action = new Button(context);
        action.setText(ad.getCallToAction());
        column.addView(icon);
        column.addView(headline);
        column.addView(body);
        column.addView(action);
        adView.addView(column);
        adView.setIconView(icon);
        adView.setHeadlineView(headline);
        adView.setBodyView(body);
        adView.setCallToActionView(action);
        adView.setNativeAd(ad);
        removeAllViews();
        addView(adView);
    }
}
