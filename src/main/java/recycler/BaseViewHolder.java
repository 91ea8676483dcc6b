package recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** The app's base RecyclerView.ViewHolder; every holder the adapters create extends it. */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
