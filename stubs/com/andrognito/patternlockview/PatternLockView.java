// Stands in for com.andrognito.patternlockview.PatternLockView (library not served): a small
// working 3x3 pattern view with only the members the app calls.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots on which a pattern is drawn by touch. Dot (row, column) is centred in the
 * cell ((column + 0.5) * width / 3, (row + 0.5) * height / 3). View modes: 0 correct (shown in
 * the correct colour), 1 being drawn (normal colour), 2 wrong (wrong colour).
 */
public class PatternLockView extends View {

    private static final int CORRECT = 0;
    private static final int AUTO_DRAW = 1;
    private static final int WRONG = 2;

    private final List<Dot> pattern = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int viewMode = AUTO_DRAW;
    private int normalColor = Color.WHITE;
    private int correctColor = Color.GREEN;
    private int wrongColor = Color.RED;
    private float dotNormalSize;
    private float dotSelectedSize;
    private float pathWidth;
    private boolean aspectRatioEnabled;
    private int aspectRatio;
    private boolean inStealthMode;
    private boolean tactileFeedbackEnabled;
    private boolean inputEnabled = true;
    private boolean drawing;
    private float touchX;
    private float touchY;

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotNormalSize = 10 * density;
        dotSelectedSize = 24 * density;
        pathWidth = 3 * density;
    }

    /**
     * The count is ignored here, unlike the library, where it sets how many dots make up each side
     * of the grid.
     */
    public void setDotCount(int dotCount) {
        // The grid is always 3x3: codes hold one digit per dot.
    }

    public void setDotNormalSize(int size) {
        dotNormalSize = size;
        invalidate();
    }

    public void setDotSelectedSize(int size) {
        dotSelectedSize = size;
        invalidate();
    }

    public void setPathWidth(int width) {
        pathWidth = width;
        invalidate();
    }

    public void setAspectRatioEnabled(boolean enabled) {
        aspectRatioEnabled = enabled;
        requestLayout();
    }

    /** Makes the view square: 0 the smaller side, 1 the width, 2 the height decides (within the space given). */
    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    public void setDotAnimationDuration(int duration) {
        // The stand-in draws without animation.
    }

    public void setPathEndAnimationDuration(int duration) {
        // The stand-in draws without animation.
    }

    public void setCorrectStateColor(int color) {
        correctColor = color;
        invalidate();
    }

    public void setWrongStateColor(int color) {
        wrongColor = color;
        invalidate();
    }

    public void setNormalStateColor(int color) {
        normalColor = color;
        invalidate();
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedbackEnabled = enabled;
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    /** Shows the given pattern in the given view mode. */
    public void setPattern(int viewMode, List<Dot> pattern) {
        this.pattern.clear();
        this.pattern.addAll(pattern);
        drawing = false;
        setViewMode(viewMode);
    }

    public void clearPattern() {
        pattern.clear();
        drawing = false;
        viewMode = AUTO_DRAW;
        invalidate();
        for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
            listener.onCleared();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatioEnabled) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int side = aspectRatio == 1 ? width : aspectRatio == 2 ? height : Math.min(width, height);
            setMeasuredDimension(fit(side, widthMeasureSpec), fit(side, heightMeasureSpec));
        }
    }

    private static int fit(int size, int measureSpec) {
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED ? size : Math.min(size, MeasureSpec.getSize(measureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!pattern.isEmpty()) {
                    clearPattern();
                }
                viewMode = AUTO_DRAW;
                drawing = true;
                touchAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    touchAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                touchAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                if (!pattern.isEmpty()) {
                    for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
                        listener.onComplete(new ArrayList<>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    private void touchAt(float x, float y) {
        touchX = x;
        touchY = y;
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        float radius = Math.min(cellWidth, cellHeight) * 0.4f;
        Dot dot = Dot.of(Math.min((int) (y / cellHeight), 2), Math.min((int) (x / cellWidth), 2));
        if (x < 0 || y < 0 || pattern.contains(dot)
                || Math.hypot(x - centreX(dot), y - centreY(dot)) > radius) {
            return;
        }
        pattern.add(dot);
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
            if (pattern.size() == 1) {
                listener.onStarted();
            }
            listener.onProgress(new ArrayList<>(pattern));
        }
    }

    private float centreX(Dot dot) {
        return (dot.column + 0.5f) * getWidth() / 3f;
    }

    private float centreY(Dot dot) {
        return (dot.row + 0.5f) * getHeight() / 3f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = viewMode == CORRECT ? correctColor : viewMode == WRONG ? wrongColor : normalColor;
        boolean showPattern = !inStealthMode;
        paint.setStyle(Paint.Style.FILL);
        for (int id = 0; id < 9; id++) {
            Dot dot = Dot.of(id / 3, id % 3);
            boolean selected = showPattern && pattern.contains(dot);
            paint.setColor(selected ? color : normalColor);
            canvas.drawCircle(centreX(dot), centreY(dot), (selected ? dotSelectedSize : dotNormalSize) / 2, paint);
        }
        if (!showPattern || pattern.isEmpty()) {
            return;
        }
        paint.setColor(color);
        paint.setStrokeWidth(pathWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 1; i < pattern.size(); i++) {
            Dot from = pattern.get(i - 1);
            Dot to = pattern.get(i);
            canvas.drawLine(centreX(from), centreY(from), centreX(to), centreY(to), paint);
        }
        if (drawing) {
            Dot last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centreX(last), centreY(last), touchX, touchY, paint);
        }
    }

    /** One dot of the grid; getId() is row * 3 + column. */
    public static final class Dot {

        private static final Dot[] DOTS = new Dot[9];

        static {
            for (int id = 0; id < 9; id++) {
                DOTS[id] = new Dot(id / 3, id % 3);
            }
        }

        private final int row;
        private final int column;

        private Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * Unlike the library, which rejects a row or column outside the grid with
         * IllegalArgumentException, this stub checks nothing: row 0, column 3 gives dot (1, 0),
         * and larger values can throw ArrayIndexOutOfBoundsException.
         */
        public static Dot of(int row, int column) {
            return DOTS[row * 3 + column];
        }

        public int getId() {
            return row * 3 + column;
        }
    }
}
