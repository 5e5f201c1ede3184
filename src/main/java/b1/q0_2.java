package b1;

import androidx.recyclerview.widget.RecyclerView;

/** RecyclerView.LayoutParams. */
public final class q0_2 extends RecyclerView.LayoutParams {
    public q0_2(int width, int height) {
        super(width, height);
    }
}
