/*
 * Keeps one shared instance that loads the bird SVG resource on a background thread, fits its
 * paths to a viewport sized from the bird width and height dimensions, and rebuilds each path's
 * render path for drawing. `initInstance` must run before `getInstance` returns anything but null.
 * `getPaths` returns an empty list until the loader thread replaces it with the parsed paths. The
 * instance also keeps a map from user id to each user's saved progress animation state.
 */
package com.norberex.dlttr.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import com.norberex.dlttr.R;
import com.norberex.dlttr.entities.ProgressAnimationState;
import com.norberex.dlttr.entities.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class BirdProgressHelper {

    /**
     * Null until `initInstance` runs; every later caller shares this object.
     */
    private static BirdProgressHelper ourInstance;

    /**
     * Replaced as a whole by the loader thread once the SVG is parsed, so callers that read it
     * earlier get an empty list, not a partial one.
     */
    private List<SvgHelper.SvgPath> mPaths = new ArrayList<>(0);

    private Thread mLoader = null;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SvgHelper mSvg = new SvgHelper(mPaint);
    private SvgHelper.SvgPath maxPath;
    /**
     * Keyed by user id; filled only through `save`.
     */
    public HashMap<String,ProgressAnimationState> mAnimationStates = new HashMap<>();

    public static BirdProgressHelper getInstance() {
        return ourInstance;
    }

    /**
     * Only the first call builds the instance and starts the loader; later calls ignore their
     * context.
     */
    public static void initInstance(Context context){
        if(ourInstance==null){
            ourInstance = new BirdProgressHelper(context);
        }
    }

    public List<SvgHelper.SvgPath> getPaths() {
        return mPaths;
    }

    private BirdProgressHelper(final Context context) {
        final int w = context.getResources().getDimensionPixelSize(R.dimen.bird_width);
        final int h = context.getResources().getDimensionPixelSize(R.dimen.bird_height);
        mPaint.setStrokeWidth(2.0f);
        mPaint.setColor(context.getResources().getColor(R.color.red));
        mPaint.setStyle(Paint.Style.STROKE);

        if (mLoader != null) {
            try {
                mLoader.join();
            } catch (InterruptedException e) {
                Log.e("BirdProgressHelper","Unexpected error",e);
            }
        }

        // The loader runs load, then viewport fitting, then trimming in this order, because
        // trimming reads lengths and measures that exist only after the paths are fitted to w by
        // h.
        mLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                mSvg.load(context, R.raw.bird);
                mPaths = mSvg.getPathsForViewport(w,h);
                updatePathsPhaseLocked();
            }
        }, "SVG Loader");
        mLoader.start();
    }

    // Rebuilds each path's render path from its measured outline, scaled against the longest path
    private void updatePathsPhaseLocked() {
        // `maxPath` is computed once, on the first pass. `Collections.max` throws
        // `NoSuchElementException` if the SVG gave no paths.
        if(maxPath==null) {
            maxPath = Collections.max(mPaths, new Comparator<SvgHelper.SvgPath>() {
                @Override
                public int compare(SvgHelper.SvgPath lhs, SvgHelper.SvgPath rhs) {
                    return Float.compare(lhs.length, rhs.length);
                }
            });
        }
        final int count = mPaths.size();
        for (int i = 0; i < count; i++) {
            SvgHelper.SvgPath svgPath = mPaths.get(i);
            // For a path of positive length the scaling cancels out. With longest 100 and path 40,
            // the multiplier is 2.5, 40 × 2.5 = 100, and 100 − 60 = 40, so the whole path is
            // copied. A zero-length path gets 0 − 100, and `getSegment` copies nothing for a stop
            // at or before the start.
            float multiplier = svgPath.length > 0 ? maxPath.length / svgPath.length : 1f;
            float len = (1f * svgPath.length) * multiplier;
            len = len - (maxPath.length - svgPath.length);
            svgPath.renderPath.reset();
            svgPath.measure.getSegment(0, len, svgPath.renderPath, true);
            svgPath.renderPath.rLineTo(0.0f, 0.0f);
        }
    }

    /**
     * Returns null for an id that was never saved.
     */
    public ProgressAnimationState getProgressAnimationState(String userId){
        return mAnimationStates.get(userId);
    }

    /**
     * Calls with a null user or a null id are ignored. A second save for the same id replaces the
     * earlier state.
     */
    public void save(User currentUser,ProgressAnimationState animationState){
        if(currentUser!=null&&currentUser.getUserId()!=null){
            mAnimationStates.put(currentUser.getUserId(),animationState);
        }
    }

}
