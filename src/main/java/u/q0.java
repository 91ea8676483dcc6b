package u;

import androidx.recyclerview.widget.RecyclerView;

/** RecyclerView.OnScrollListener whose scroll-state changes go to a(recyclerView, newState). */
public abstract class q0 extends RecyclerView.OnScrollListener {
    public abstract void a(RecyclerView recyclerView, int newState);

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        a(recyclerView, newState);
    }
}
