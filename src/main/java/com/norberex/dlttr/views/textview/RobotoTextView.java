/*
 * A TextView that picks a Roboto face from the shared TypefaceManager when it is built, based on
 * the raw android:textStyle value in its XML attributes.
 */
package com.norberex.dlttr.views.textview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norberex.dlttr.views.TypefaceManager;

public class RobotoTextView  extends TextView {
    public RobotoTextView(Context context) {
        super(context);
        // There are no attributes here, so setFont always falls through to the regular face.
        setFont(context, null);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context, attrs);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        setFont(context, attrs);
    }

    /**
     * Subclasses override this to change the default face; it is called from every constructor
     * right after the TextView is set up.
     */
    protected void setFont(Context context, AttributeSet attrs) {
        String textStyle = null;
        if (attrs != null) {
            textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
        }
        if (textStyle != null) {
            // Only a single bold or italic flag is matched; any other value, combined styles
            // included, ends in the regular face.
            if (textStyle.equals("0x1")) {
                this.setTypeface(TypefaceManager.getInstance(context).getRobotoBold(), Typeface.BOLD);
            } else if (textStyle.equals("0x2")) {
                this.setTypeface(TypefaceManager.getInstance(context).getRobotoItalic(), Typeface.ITALIC);
            } else {
                this.setTypeface(TypefaceManager.getInstance(context).getRobotoRegular());
            }
        } else {
            this.setTypeface(TypefaceManager.getInstance(context).getRobotoRegular());
        }
    }
}
