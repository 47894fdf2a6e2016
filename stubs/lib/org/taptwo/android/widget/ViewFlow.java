/*
 * Stand-in for android-viewflow's ViewFlow (org.taptwo.android.widget, not served by Maven):
 * own code written from PhotoListActivity's calls. Shows one view of its Adapter at a time,
 * filling itself; a horizontal swipe, setSelection, showNext or showPrevious moves to another
 * item and tells the FlowIndicator.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

public class ViewFlow extends AdapterView<Adapter> {

    private Adapter adapter;
    private int currentPosition = -1;
    private View currentView;
    private FlowIndicator indicator;
    private final int touchSlop;
    private float downX;
    private boolean dragging;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            show(Math.max(currentPosition, 0));
        }

        @Override
        public void onInvalidated() {
            show(Math.max(currentPosition, 0));
        }
    };

    public ViewFlow(Context context) {
        this(context, null);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        setAdapter(adapter, 0);
    }

    public void setAdapter(Adapter adapter, int initialPosition) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        currentPosition = -1;
        show(initialPosition);
    }

    public void setFlowIndicator(FlowIndicator flowIndicator) {
        indicator = flowIndicator;
        indicator.setViewFlow(this);
    }

    @Override
    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Number of items the indicator draws. */
    public int getViewsCount() {
        return getCount();
    }

    @Override
    public View getSelectedView() {
        return currentView;
    }

    @Override
    public int getSelectedItemPosition() {
        return currentPosition;
    }

    @Override
    public void setSelection(int position) {
        if (position >= 0 && position < getCount() && position != currentPosition) {
            show(position);
        }
    }

    public void showNext() {
        setSelection(currentPosition + 1);
    }

    public void showPrevious() {
        setSelection(currentPosition - 1);
    }

    /**
     * Only the selected item gets a view here, built without a reused view, and the new item
     * replaces the old one at once. android-viewflow's ViewFlow also keeps neighbouring items
     * loaded and scrolls to the new one with an animation.
     */
    private void show(int position) {
        removeAllViewsInLayout();
        currentView = null;
        int count = getCount();
        if (count == 0) {
            currentPosition = -1;
        } else {
            currentPosition = Math.min(Math.max(position, 0), count - 1);
            currentView = adapter.getView(currentPosition, null, this);
            addViewInLayout(currentView, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), true);
        }
        requestLayout();
        invalidate();
        if (indicator != null) {
            indicator.onSwitched(currentView, currentPosition);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // the shown view is measured again for the new screen size
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        if (currentView != null) {
            currentView.measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (currentView != null) {
            currentView.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                break;
        }
        return dragging;
    }

    /**
     * Only a drag longer than the threshold turns the page here, and the view jumps back to its
     * place on release. android-viewflow's ViewFlow also turns the page on a fast fling, and it
     * animates the scroll to the next item or back to the current one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - downX;
        onInterceptTouchEvent(ev); // tracks the press and the drag
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging && currentView != null) {
                    currentView.setTranslationX(dx);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentView != null) {
                    currentView.setTranslationX(0);
                }
                // a swipe past a quarter of the width (at least the touch slop) turns the page
                if (ev.getAction() == MotionEvent.ACTION_UP
                        && Math.abs(dx) > Math.max(touchSlop, getWidth() / 4)) {
                    if (dx < 0) {
                        showNext();
                    } else {
                        showPrevious();
                    }
                }
                dragging = false;
                break;
        }
        return true;
    }
}
