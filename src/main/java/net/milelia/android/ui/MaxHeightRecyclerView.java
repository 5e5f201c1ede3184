package net.milelia.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose measured height never exceeds the cap given to setMaxHeightPx. A cap of 0
 * or less means no cap.
 */
public class MaxHeightRecyclerView extends RecyclerView {

    public int maxHeightPx;

    public MaxHeightRecyclerView(Context context) {
        super(context);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxHeightPx(int px) {
        this.maxHeightPx = px;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (this.maxHeightPx > 0) {
            int size = View.MeasureSpec.getSize(heightSpec);
            int mode = View.MeasureSpec.getMode(heightSpec);
            // An exact or at-most spec above the cap, or an unspecified one, becomes at most the cap.
            if (mode == View.MeasureSpec.UNSPECIFIED || size > this.maxHeightPx) {
                heightSpec = View.MeasureSpec.makeMeasureSpec(this.maxHeightPx, View.MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
