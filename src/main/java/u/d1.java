package u;

import android.view.View;

import recycler.BaseViewHolder;

/** A view holder whose item view is also reachable as {@code a}. */
public abstract class d1 extends BaseViewHolder {
    public final View a;

    public d1(View itemView) {
        super(itemView);
        this.a = itemView;
    }
}
