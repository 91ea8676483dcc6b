package u;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView.Adapter under short names: a() is the item count, c() binds and d() creates a
 * holder for a view type.
 */
public abstract class f0 extends RecyclerView.Adapter<d1> {
    public abstract int a();

    public abstract void c(d1 holder, int position);

    public abstract d1 d(int viewType);

    @Override
    public int getItemCount() {
        return a();
    }

    @Override
    public void onBindViewHolder(d1 holder, int position) {
        c(holder, position);
    }

    @Override
    public d1 onCreateViewHolder(ViewGroup parent, int viewType) {
        return d(viewType);
    }
}
