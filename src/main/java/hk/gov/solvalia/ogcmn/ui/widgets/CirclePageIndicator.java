/*
 * Page indicator that draws a row of equal circles and fills the current one with the selected
 * paint. Colors, radius and gap come from XML attributes, with resource values as defaults.
 * setCount and onPageSelected change the state and redraw, and onMeasure sizes the view to fit the
 * row unless given an exact size. As a ViewPager listener, it passes every page callback on to an
 * optional second listener.
 */
package hk.gov.solvalia.ogcmn.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import hk.gov.solvalia.ogcmn.R;

import app.rennetia.AppUtils;

/**
 * Draws one circle per page and highlights the current page.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {


    /**
     * Paint for the current page's circle; unselectedPaint fills all the others.
     */
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount = 0;
    private final float radius;
    private final float gap;
    /**
     * Index of the highlighted circle; if it is outside 0..pageCount-1, onDraw highlights none.
     */
    private int currentPage;
    private ViewPager.OnPageChangeListener pageListener;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();
        int defaultFillColor = AppUtils.getColorCompat(res, R.color.circleFill);
        int defaultPageColor = AppUtils.getColorCompat(res, R.color.circlePage);
        float defaultRadius = res.getDimension(R.dimen.circleRadius);
        float defaultGap = res.getDimension(R.dimen.circleGap);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator);
        // Paint styles used for rendering
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, defaultFillColor));
        unselectedPaint.setStyle(Paint.Style.FILL);
        unselectedPaint.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, defaultPageColor));

        radius = a.getDimension(R.styleable.CirclePageIndicator_radius, defaultRadius);
        gap = a.getDimension(R.styleable.CirclePageIndicator_gap, defaultGap);
        // The TypedArray is recycled only after its last read, since reads are not allowed after
        // recycling.
        a.recycle();
    }

    /**
     * With no exact size, width = padding + count*2r + (count-1)*gap + 1. For example, 3 pages at
     * r=4, gap 6 with no padding: 24 + 12 + 1 = 37. The +1 absorbs the truncation of the int cast.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Calculate the width according the views count
            result = (int) (getPaddingLeft() + getPaddingRight()
                    + pageCount * 2 * radius + (pageCount - 1) * gap + 1);
            // Respect AT_MOST value if that was what is called for by
            // measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the height
            result = (int) (2 * radius + getPaddingTop()
                    + getPaddingBottom() + 1);
            // Respect AT_MOST value if that was what is called for by
            // measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        if (pageListener != null) {
            pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageListener != null) {
            pageListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The modulo wraps positions past the last page onto the circles: position 7 with 3 pages
        // highlights circle 1. setCount must run first, because a count of 0 makes this throw
        // ArithmeticException.
        currentPage = position % pageCount;
        invalidate();

        if (pageListener != null) {
            // The forwarded listener gets the raw position, not the wrapped index.
            pageListener.onPageSelected(position);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = pageCount;
        if (count == 0) {
            return;
        }
        int width = getWidth();
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();

        float radiusWidth = 2 * radius;
        // This is the first circle's center x measured from the left padding: half the free width,
        // minus half the row width, plus one radius. With content width 100, 3 pages, r=4 and gap
        // 6: 50 - 18 + 4 = 36, giving centers at 36, 50 and 64, symmetric about 50.
        float spaceWidth = (width - left - right) / 2.0f - ((radiusWidth * count + gap * (count - 1)) / 2.0f) + radius;

        // All centers lie on one line, one radius below the top padding, so a taller view leaves
        // its extra space below the circles.
        float pageLineY = top + radius;
        float canvasX = left;
        canvasX += spaceWidth;

        // Each step moves one diameter plus one gap, which is the same spacing that measureWidth
        // reserves.
        for (int iCount = 0; iCount < count; iCount++, canvasX += radiusWidth + gap) {
            if (iCount != currentPage) {
                canvas.drawCircle(canvasX, pageLineY, radius, unselectedPaint);
            } else {
                canvas.drawCircle(canvasX, pageLineY, radius, selectedPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    public void setCount(int pageCount) {
        this.pageCount = pageCount;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        // No invalidate here, so the highlight moves only on the next draw.
        this.currentPage = currentPage;
    }

    public void setOnPageChangeListener(
            ViewPager.OnPageChangeListener listener) {
        this.pageListener = listener;
    }
}
