/*
 * Stand-in for android-viewflow's CircleFlowIndicator (org.taptwo.android.widget, not served by
 * Maven): own code written from PhotoListActivity's calls. Draws one dot per item of its
 * ViewFlow, the current one filled, the others as rings. Reads the attributes activeColor,
 * inactiveColor, radius and spacing of R.styleable.CircleFlowIndicator.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorteren.cn31360.R;

public class CircleFlowIndicator extends View implements FlowIndicator {

    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private float spacing;
    private ViewFlow viewFlow;
    private int currentPosition;

    public CircleFlowIndicator(Context context) {
        this(context, null);
    }

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        int activeColor = 0xFFFFFFFF;
        int inactiveColor = 0x88FFFFFF;
        radius = 4 * density;
        spacing = 4 * density;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
            activeColor = a.getColor(R.styleable.CircleFlowIndicator_activeColor, activeColor);
            inactiveColor = a.getColor(R.styleable.CircleFlowIndicator_inactiveColor, inactiveColor);
            radius = a.getDimension(R.styleable.CircleFlowIndicator_radius, radius);
            spacing = a.getDimension(R.styleable.CircleFlowIndicator_spacing, spacing);
            a.recycle();
        }
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setColor(activeColor);
        inactivePaint.setStyle(Paint.Style.STROKE);
        inactivePaint.setStrokeWidth(Math.max(1, density));
        inactivePaint.setColor(inactiveColor);
    }

    @Override
    public void setViewFlow(ViewFlow view) {
        viewFlow = view;
        currentPosition = view.getSelectedItemPosition();
        requestLayout();
        invalidate();
    }

    /**
     * Only a switch moves the filled dot here. android-viewflow's CircleFlowIndicator also moves
     * the active dot while the ViewFlow is still scrolling, through an onScrolled callback that
     * this stub's FlowIndicator does not declare.
     */
    @Override
    public void onSwitched(View view, int position) {
        currentPosition = position;
        // the item count may have changed too
        requestLayout();
        invalidate();
    }

    private int getCount() {
        return viewFlow == null ? 0 : viewFlow.getViewsCount();
    }

    private float dotsWidth(int count) {
        return count == 0 ? 0 : count * 2 * radius + (count - 1) * spacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + dotsWidth(getCount()));
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        float inner = getWidth() - getPaddingLeft() - getPaddingRight();
        float x = getPaddingLeft() + (inner - dotsWidth(count)) / 2 + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x, y, radius, i == currentPosition ? activePaint : inactivePaint);
            x += 2 * radius + spacing;
        }
    }
}
