package u;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** RecyclerView.ItemDecoration whose offsets come from a(outRect, view, parent). */
public abstract class k0 extends RecyclerView.ItemDecoration {
    public abstract void a(Rect outRect, View view, RecyclerView parent);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        a(outRect, view, parent);
    }
}
