/*
 * Keeps one shared set of Roboto typefaces, loaded from the app's assets the first time an
 * instance is requested, so text views reuse them instead of loading the font files again.
 */
package com.norberex.dlttr.views;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static TypefaceManager mInstance = null;

    private Typeface mRobotoRegular;
    private Typeface mRobotoBold;
    private Typeface mRobotoItalic;
    private Typeface mRobotoBoldItalic;
    private Typeface mRobotoLight;

    /**
     * Loads all five faces at once from fonts/roboto in the assets of the given context.
     */
    private TypefaceManager(Context context) {
        mRobotoRegular = Typeface.createFromAsset(context.getAssets(),
                "fonts/roboto/Roboto-Regular.ttf");
        mRobotoBold = Typeface.createFromAsset(context.getAssets(),
                "fonts/roboto/Roboto-Bold.ttf");
        mRobotoItalic = Typeface.createFromAsset(context.getAssets(),
                "fonts/roboto/Roboto-Italic.ttf");
        mRobotoBoldItalic = Typeface.createFromAsset(context.getAssets(),
                "fonts/roboto/Roboto-BoldItalic.ttf");

        mRobotoLight = Typeface.createFromAsset(context.getAssets(),
                "fonts/roboto/Roboto-Light.ttf");
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static TypefaceManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TypefaceManager(context);
        }
        return mInstance;
    }

    public Typeface getRobotoRegular() {
        return mRobotoRegular;
    }

    /**
     * The setters replace a cached face for every later caller of getInstance, including views
     * created afterwards.
     */
    public void setRobotoRegular(Typeface mRobotoRegular) {
        this.mRobotoRegular = mRobotoRegular;
    }

    public Typeface getRobotoBold() {
        return mRobotoBold;
    }

    public void setRobotoBold(Typeface mRobotoBold) {
        this.mRobotoBold = mRobotoBold;
    }

    public Typeface getRobotoItalic() {
        return mRobotoItalic;
    }

    public void setRobotoItalic(Typeface mRobotoItalic) {
        this.mRobotoItalic = mRobotoItalic;
    }

    public Typeface getRobotoBoldItalic() {
        return mRobotoBoldItalic;
    }

    public void setRobotoBoldItalic(Typeface mRobotoBoldItalic) {
        this.mRobotoBoldItalic = mRobotoBoldItalic;
    }

    public Typeface getRobotoLight() {
        return mRobotoLight;
    }

    public void setRobotoLight(Typeface mRobotoLight) {
        this.mRobotoLight = mRobotoLight;
    }
}
