package u;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One prefetch task: whether it is immediate, the view velocity, the distance to the item and the
 * RecyclerView it belongs to.
 */
public final class q_2 {
    public boolean a;
    public int b;
    public int c;
    public RecyclerView d;
}
