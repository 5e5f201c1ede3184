package b1;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView.Adapter: getItemCount is a(), getItemViewType c(int), onBindViewHolder d and
 * onCreateViewHolder e.
 */
public abstract class g0_2 extends RecyclerView.Adapter<g1_2> {

    public abstract int a();

    public int c(int position) {
        return 0;
    }

    public abstract void d(g1_2 holder, int position);

    public abstract g1_2 e(RecyclerView parent, int viewType);

    @Override
    public final int getItemCount() {
        return a();
    }

    @Override
    public final int getItemViewType(int position) {
        return c(position);
    }

    @Override
    public final void onBindViewHolder(g1_2 holder, int position) {
        d(holder, position);
    }

    @Override
    public final g1_2 onCreateViewHolder(ViewGroup parent, int viewType) {
        return e((RecyclerView) parent, viewType);
    }
}
