/*
 * A text view that works like RobotoTextView but falls back to the Roboto Light face instead of
 * Regular when no bold or italic style is set.
 */
package com.norberex.dlttr.views.textview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.norberex.dlttr.views.TypefaceManager;

public class RobotoLightTextView extends RobotoTextView {

    public RobotoLightTextView(Context context) {
        super(context);
    }

    public RobotoLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RobotoLightTextView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * The base class constructors call this, so it runs once per construction before the
     * constructor of this class returns; with no attributes (the one-argument constructor) the
     * light face is used.
     */
    @Override
    protected void setFont(Context context, AttributeSet attrs) {
        String textStyle = null;
        if (attrs != null) {
            textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
        }
        if (textStyle != null) {
            // The raw XML value is compared, so bold and italic arrive as their flag values "0x1"
            // and "0x2". Combined styles fall back to the light face.
            if (textStyle.equals("0x1")) {
                // The style argument is passed along with the bold face so TextView records that
                // bold is requested.
                this.setTypeface(TypefaceManager.getInstance(context).getRobotoBold(), Typeface.BOLD);
            } else if (textStyle.equals("0x2")) {
                this.setTypeface(TypefaceManager.getInstance(context).getRobotoItalic(), Typeface.ITALIC);
            } else {
                this.setTypeface(TypefaceManager.getInstance(context).getRobotoLight());
            }
        } else {
            this.setTypeface(TypefaceManager.getInstance(context).getRobotoLight());
        }
    }
}
