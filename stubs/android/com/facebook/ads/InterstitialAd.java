/*
 * Stand-in for the Audience Network SDK's interstitial ad, which no registry serves: loading
 * makes a plain ad at once and reports it on the main thread; showing it opens a full-screen
 * dialog that says "Ad", and dismissing that reports the dismissal. No ad network is reached.
 */
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd implements Ad {
    private final Context mContext;
    private InterstitialAdListener mListener;
    private boolean mLoaded;
    private Dialog mDialog;

    public InterstitialAd(Context context, String placementId) {
        mContext = context;
    }

    public void setAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                if (mListener != null) {
                    mListener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    /**
     * False when no ad is loaded; an ad is shown once.
     */
    public boolean show() {
        if (!mLoaded) {
            return false;
        }
        mLoaded = false;
        TextView text = new TextView(mContext);
        text.setText("Ad");
        text.setGravity(Gravity.CENTER);
        mDialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mDialog.setContentView(text);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        mDialog.show();
        if (mListener != null) {
            mListener.onInterstitialDisplayed(this);
        }
        return true;
    }

    @Override
    public void destroy() {
        mListener = null;
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
