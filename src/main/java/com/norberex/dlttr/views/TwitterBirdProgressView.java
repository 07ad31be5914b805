/*
 * Draws an SVG outline as an animated stroke, tracing it in and out over and over as a progress
 * indicator. The paths come from the shared BirdProgressHelper instance; when that list is empty,
 * a background thread loads the SVG on the first size change, scaled to the padded view size. An
 * ObjectAnimator drives the "phase" property through setPhase, which rebuilds each path's visible
 * segment under mSvgLock, and onDraw strokes those segments under the same lock. At each animation
 * repeat the direction flips, so the outline alternates between being drawn and being erased.
 * getState and setSavedState carry the paths, phase and direction across to a new instance.
 */
package com.norberex.dlttr.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.norberex.dlttr.R;
import com.norberex.dlttr.entities.ProgressAnimationState;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Custom View with an animation
 */
public class TwitterBirdProgressView extends View {

    private final static String LOG_TAG = "IntroView";

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SvgHelper mSvg = new SvgHelper(mPaint);

    private OnReadyListener mListener;
    private Thread mLoader;
    private ObjectAnimator mSvgAnimator;
    private int mSvgResource = R.raw.bird;

    private int mDuration;
    private int mRadius;

    /**
     * Guards mPaths and every path's renderPath, which the loader thread, setPhase and onDraw all
     * read or rebuild.
     */
    private final Object mSvgLock = new Object();
    /**
     * Longest path by length, found on the first phase update and reused after that; every other
     * path's progress is scaled against it.
     */
    private SvgHelper.SvgPath mMaxPath;
    private float mFadeFactor;
    private DIRECTION mDirection = DIRECTION.FORWARD;
    private float mPhase;
    /**
     * Starts as the shared helper's list, so an instance created after paths exist skips loading
     * the SVG again.
     */
    private List<SvgHelper.SvgPath> mPaths = BirdProgressHelper.getInstance().getPaths();


    public TwitterBirdProgressView(Context context) {
        this(context, null);
    }

    public TwitterBirdProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by position in the IntroView styleable; any that are missing keep
        // the defaults given here (stroke 1, black, phase 1, 4000 ms, fade 10, radius 50 px).
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IntroView,
                defStyle, 0);
        if (typedArray != null) {
            try {
                mPaint.setStrokeWidth(typedArray.getFloat(0, 1.0f));
                mPaint.setColor(typedArray.getColor(1, Color.BLACK));
                mPhase = typedArray.getFloat(2, 1.0f);
                mDuration = typedArray.getInt(3, 4000);
                mFadeFactor = typedArray.getFloat(4, 10.0f);
                mRadius = typedArray.getDimensionPixelSize(5, 50);
            } finally {
                if (typedArray != null) {
                    typedArray.recycle();
                }
            }
        }
        init();
    }

    public TwitterBirdProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mPaint.setStyle(Paint.Style.STROKE);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initAnimator();
    }

    /**
     * Zero is ignored, so the bundled bird resource stays in use; a new resource only takes effect
     * the next time the loader runs with an empty path list.
     */
    public void setSvgResource(int resource) {
        if (resource != 0) {
            mSvgResource = resource;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Holding the lock keeps a frame from drawing a renderPath while it is reset and refilled.
        synchronized (mSvgLock) {
            canvas.save();
            final int count = mPaths.size();
            for (int i = 0; i < count; i++) {
                SvgHelper.SvgPath svgPath = mPaths.get(i);
                canvas.drawPath(svgPath.renderPath, svgPath.paint);
            }
            canvas.restore();
        }
    }

    // onSizeChanged is called whenever the view changes size, including when it is first configured
    // to have a size. The paths are loaded for the new viewport on a background thread.
    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // If there is an old loader thread, wait for it to finish.
        if (mLoader != null) {
            try {
                // Joining before starting a new loader keeps two threads from loading into mPaths
                // at once.
                mLoader.join();
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "Unexpected error", e);
            }
        }

        mLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mSvgLock) {
                    // The SVG is parsed only when the path list is empty; paths that already exist
                    // are kept at their old scale and only get their phase updated.
                    if (mPaths != null && mPaths.isEmpty()) {
                        mSvg.load(getContext(), mSvgResource);
                        mPaths = mSvg.getPathsForViewport(
                                w - getPaddingLeft() - getPaddingRight(),
                                h - getPaddingTop() - getPaddingBottom());
                    }
                    updatePathsPhaseLocked();
                }
                // The listener and the animator are touched on the UI thread, only after the paths
                // have their first segments.
                post(new Runnable() {
                    @Override
                    public void run() {
                        invokeReadyListener();
                        if (mSvgAnimator.isRunning()) {
                            mSvgAnimator.cancel();
                        }
                        mSvgAnimator.start();
                    }
                });
            }
        }, "SVG Loader");
        mLoader.start();
    }

    private void invokeReadyListener() {
        if (mListener != null) {
            mListener.onReady();
        }
    }

    public void setOnReadyListener(OnReadyListener listener) {
        mListener = listener;
    }

    /**
     * Must be called with mSvgLock held; mPaths must not be empty, or Collections.max throws.
     */
    private void updatePathsPhaseLocked() {
        if (mMaxPath == null) {
            mMaxPath = Collections.max(mPaths, new Comparator<SvgHelper.SvgPath>() {
                @Override
                public int compare(SvgHelper.SvgPath svgPath1, SvgHelper.SvgPath svgPath2) {
                    return Float.compare(svgPath1.length, svgPath2.length);
                }
            });
        }
        final int count = mPaths.size();
        for (int i = 0; i < count; i++) {
            SvgHelper.SvgPath svgPath = mPaths.get(i);

            // Calculate expectedLength scalled to max's path length
            // Assume that phase is on the scale of 0-1
            float multiplier;
            if (svgPath.length > 0) {
                multiplier = mMaxPath.length / svgPath.length;
            } else {
                multiplier = 1;
            }
            // For a path with nonzero length this always equals the max path's length times the
            // phase, so every path is measured on the same scale.
            float expectedLength = svgPath.length * multiplier * mPhase;

            if (mDirection == DIRECTION.FORWARD) {
                // Calculate offset from which we need to draw back
                expectedLength -= (mMaxPath.length - svgPath.length);
            }
            svgPath.renderPath.reset();
            svgPath.measure.getSegment(0, expectedLength, svgPath.renderPath, true);
            // HACK: makes the extracted segment render correctly
            svgPath.renderPath.rLineTo(0, 0);
        }
    }

    public float getPhase() {
        return mPhase;
    }

    /**
     * The animator calls this through reflection on the "phase" property at every frame, and
     * redraws follow through invalidate.
     */
    public void setPhase(float phase) {
        mPhase = phase;
        synchronized (mSvgLock) {
            updatePathsPhaseLocked();
        }
        invalidate();
    }

    public ProgressAnimationState getState() {
        return new ProgressAnimationState(mPaths, mPhase, mDirection);
    }

    /**
     * Replaces the paths, direction and phase, then builds a new animator so it resumes from the
     * saved phase in the saved direction.
     */
    public void setSavedState(ProgressAnimationState state) {
        mPaths = state.getPaths();
        mDirection = state.getDirection();
        mPhase = state.getProgressState();
        mSvgAnimator.cancel();
        initAnimator();
        mSvgAnimator.start();
    }

    private void initAnimator() {
        if (mDirection == DIRECTION.FORWARD) {
            // FORWARD animates the phase from its current value down to 0 and REVERSE animates it
            // up to 1, so a restored state continues where it stopped.
            mSvgAnimator = ObjectAnimator.ofFloat(TwitterBirdProgressView.this, "phase", mPhase, 0.0f).setDuration(mDuration);
        } else {
            mSvgAnimator = ObjectAnimator.ofFloat(TwitterBirdProgressView.this, "phase", mPhase, 1.0f).setDuration(mDuration);
        }
        // REVERSE repeat mode with infinite repeats runs the phase back and forth forever; the
        // listener below keeps mDirection in step with each reversal.
        mSvgAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        mSvgAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mSvgAnimator.setInterpolator(new LinearInterpolator());
        mSvgAnimator.setDuration(mDuration);
        mSvgAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // The direction flips at every repeat, which changes how updatePathsPhaseLocked
                // places the segments for the next pass.
                if (mDirection == DIRECTION.FORWARD) {
                    mDirection = DIRECTION.REVERSE;
                } else {
                    mDirection = DIRECTION.FORWARD;
                }
                // The new range begins at the current phase: 1 leads to 0 to 1, anything else
                // leads to 1 to 0.
                if (mPhase == 1) {
                    mSvgAnimator.setFloatValues(0.0f, 1.0f);
                } else {
                    mSvgAnimator.setFloatValues(1.0f, 0.0f);
                }
            }
        });
    }

    public interface OnReadyListener {
        public void onReady();
    }
    public enum DIRECTION {
        FORWARD,
        REVERSE;
    }
}
