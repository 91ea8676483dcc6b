package recycler;

import androidx.recyclerview.widget.RecyclerView;

/** RecyclerView.OnScrollListener, the base of the app's scroll listeners. */
public abstract class ScrollCallback extends RecyclerView.OnScrollListener {
}
