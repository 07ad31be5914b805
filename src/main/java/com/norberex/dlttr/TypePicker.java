/*
 * Moves MainActivity's shared view flipper one panel at a time from the current picker index to a
 * requested index. Each step chooses its slide direction from the comparison and keeps
 * mCurrentOperation in step, wrapping it within 0 to 5. Each step also hides the notification,
 * resets the action button text and calls refreshFlipper. For example, with picker 0,
 * switchLayoutStateTo(2) runs two forward steps: showNext twice, and mCurrentOperation rises by 2.
 */
package com.norberex.dlttr;

import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class TypePicker {
	/**
	 * Duration in milliseconds shared by all four slide animations.
	 */
	private static final int DURATION = 380;
	/**
	 * Index of the shown panel. It starts at 0, is not wrapped and changes only inside
	 * switchLayoutStateTo.
	 */
	public int picker = 0;
	public MainActivity mRootView;
	
	public TypePicker(MainActivity context){
		mRootView = context;
	}
    public void switchLayoutStateTo(int layoutState) {
        // Stops once picker equals the target. For example, picker 3 with target 1 takes two
        // backward steps, each calling showPrevious.
        while (picker != layoutState) {
            if (picker > layoutState) {
                --picker;
                // setting animation
                MainActivity.mFlipper.setInAnimation(inFromLeftAnimation());
                MainActivity.mFlipper.setOutAnimation(outToRightAnimation());
                // switching panel
                MainActivity.mFlipper.showPrevious();
                // setting current operation
                mRootView.mCurrentOperation--;
                // For debug
                Log.d("switchLayoutStateTo","operation "+mRootView.mCurrentOperation);

                // Wraps downward: 0 minus 1 gives -1, which becomes 5.
                if(mRootView.mCurrentOperation<0) {
                    mRootView.mCurrentOperation=5;
                }

                Log.d("switchLayoutStateTo","operation after"+mRootView.mCurrentOperation);
                // Hide notification
                MainActivity.hideNotification();
                // Reset the action button text
                MainActivity.mActionButton.setText(MainActivity.getContext().getString(R.string.delete_tweets_button_text));
            } else {
                ++picker;
                // setting animation
                MainActivity.mFlipper.setInAnimation(inFromRightAnimation());
                MainActivity.mFlipper.setOutAnimation(outToLeftAnimation());
                // switching panel
                MainActivity.mFlipper.showNext();
                // setting current operation
                mRootView.mCurrentOperation++;
                // For debug
                Log.d("switchLayoutStateTo","operation "+mRootView.mCurrentOperation);

                // Wraps upward: 5 plus 1 gives 6, which becomes 0.
                if(mRootView.mCurrentOperation>5) {
                    mRootView.mCurrentOperation=0;
                }

                Log.d("switchLayoutStateTo","operation after"+mRootView.mCurrentOperation);
                // Hide notification
                MainActivity.hideNotification();
                // Reset the action button text
                MainActivity.mActionButton.setText(MainActivity.getContext().getString(R.string.delete_tweets_button_text));
            }
            // Runs once per step rather than once per call, so intermediate panels are refreshed
            // as they pass.
            mRootView.refreshFlipper(mRootView.mCurrentOperation);

        }
    }


    /**
     * Slides the incoming view horizontally from one parent width to the right to its normal
     * place, with no vertical movement. The accelerate interpolator starts slowly and speeds up.
     */
    protected Animation inFromRightAnimation() {
        Animation inFromRight = new TranslateAnimation(
        TranslateAnimation.RELATIVE_TO_PARENT, +1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
        TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(DURATION);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    /**
     * Moves the outgoing view from its place to one parent width left.
     */
    protected Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
        TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
        TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(DURATION);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    /**
     * Mirror of inFromRightAnimation, entering from one parent width to the left.
     */
    protected Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
        TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
        TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(DURATION);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    /**
     * Mirror of outToLeftAnimation, leaving toward the right.
     */
    protected Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
        TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, +1.0f,
        TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setDuration(DURATION);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

}
