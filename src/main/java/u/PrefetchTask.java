package u;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One prefetch task: whether it is immediate, the view velocity, the distance to the item and the
 * RecyclerView it belongs to.
 */
public final class PrefetchTask {
    public boolean immediate;
    public int viewVelocity;
    public int distanceToItem;
    public RecyclerView view;
}
