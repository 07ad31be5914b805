package com.norberex.dlttr.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads an SVG resource and turns its drawn paths into SvgPaths scaled to a viewport, each with
 * its length and measure, so that views can draw them piece by piece.
 */
public class SvgHelper {

    private static final String LOG_TAG = "SvgHelper";

    private final Paint mSourcePaint;
    private SVG mSvg;

    public SvgHelper(Paint sourcePaint) {
        mSourcePaint = sourcePaint;
    }

    /**
     * Only the first successful load is kept; later calls do nothing.
     */
    public void load(Context context, int svgResource) {
        if (mSvg != null) {
            return;
        }
        try {
            mSvg = SVG.getFromResource(context, svgResource);
        } catch (SVGParseException e) {
            Log.e(LOG_TAG, "Could not load the SVG resource", e);
        }
    }

    /**
     * The document is fitted into a width x height viewport; every path it draws is kept in
     * viewport coordinates instead of being painted. Empty when nothing was loaded.
     */
    public List<SvgPath> getPathsForViewport(final int width, final int height) {
        final List<SvgPath> paths = new ArrayList<>();
        if (mSvg == null) {
            return paths;
        }
        Canvas canvas = new Canvas() {
            private final Matrix mMatrix = new Matrix();

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                Path dst = new Path();
                getMatrix(mMatrix);
                path.transform(mMatrix, dst);
                paths.add(new SvgPath(dst, new Paint(mSourcePaint)));
            }
        };
        mSvg.renderToCanvas(canvas, new RectF(0, 0, width, height));
        return paths;
    }

    public static class SvgPath {
        public final Path renderPath = new Path();
        public final Paint paint;
        public final PathMeasure measure;
        public final float length;

        SvgPath(Path path, Paint paint) {
            this.paint = paint;
            measure = new PathMeasure(path, false);
            length = measure.getLength();
        }
    }
}
