// Small working replacement for the PLA library's XListView: pulled down at the top it asks its listener to refresh; scrolled to the end it asks once for more until told the load is over.
package com.huewu.pla.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.huewu.pla.lib.internal.PLA_AdapterView;

public class XListView extends PLA_AdapterView<ListAdapter> implements AbsListView.OnScrollListener {

    /** q() refreshes from the first page, r() loads the next one. */
    public interface a {
        void q();

        void r();
    }

    private final TextView header;
    private final TextView footer;
    private final int headerHeight;
    private a listener;
    private boolean pullLoadEnabled;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean noMore;
    private float lastY = -1;
    private int pulled;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
        LinearLayout headerBox = new LinearLayout(context);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        headerBox.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(headerBox, null, false);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setMinHeight(headerHeight);
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(a listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        if (enable && !pullLoadEnabled) {
            addFooterView(footer, null, false);
        } else if (!enable && pullLoadEnabled) {
            removeFooterView(footer);
        }
        pullLoadEnabled = enable;
    }

    /** Starts a refresh as if the user had pulled. */
    public void p() {
        setSelection(0);
        startRefresh();
    }

    /** Ends a refresh or a load-more. */
    public void a() {
        refreshing = false;
        loadingMore = false;
        setHeaderHeight(0);
        footer.setText(noMore ? "没有更多了" : "");
    }

    /** No pages remain: stops asking for more until the next refresh. */
    public void o() {
        noMore = true;
        loadingMore = false;
        footer.setText("没有更多了");
    }

    public void e(View v) {
        addFooterView(v);
    }

    private void startRefresh() {
        refreshing = true;
        noMore = false;
        header.setText("正在刷新…");
        setHeaderHeight(headerHeight);
        if (listener != null) {
            listener.q();
        }
    }

    private void setHeaderHeight(int height) {
        header.getLayoutParams().height = height;
        header.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                pulled = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                View top = getChildAt(0);
                if (lastY < 0 || refreshing || getFirstVisiblePosition() != 0 || top != null && top.getTop() < 0) {
                    lastY = ev.getY(); // a tile under the finger took the DOWN, or the list is still scrolling to its top
                } else {
                    pulled = (int) Math.max(0, (ev.getY() - lastY) / 2);
                    if (pulled > 0) {
                        header.setText(pulled >= headerHeight ? "松开刷新" : "下拉刷新");
                        setHeaderHeight(Math.min(pulled, 2 * headerHeight));
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (!refreshing && pulled > 0) {
                    if (pulled >= headerHeight && ev.getAction() == MotionEvent.ACTION_UP) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                    pulled = 0;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int rows = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
        if (pullLoadEnabled && listener != null && rows > 0 && !refreshing && !loadingMore && !noMore
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadingMore = true;
            footer.setText("正在加载…");
            listener.r();
        }
    }

    /**
     * In this stub, scroll state changes are dropped. The library's XListView instead passes them
     * on to any scroll listener the app has set.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
