package recycler;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Scrollbar state of one RecyclerView: which bars are needed, where their thumbs sit, and whether
 * they are hidden (0) or visible (1).
 */
public final class ScrollbarController {
    public final RecyclerView recyclerView;
    public final int minRange;
    public int viewWidth;
    public int viewHeight;
    public boolean needVertical;
    public boolean needHorizontal;
    public int verticalThumbCenterY;
    public int verticalThumbHeight;
    public int horizontalThumbCenterX;
    public int horizontalThumbWidth;
    public int state;

    public ScrollbarController(RecyclerView recyclerView, int minRange) {
        this.recyclerView = recyclerView;
        this.minRange = minRange;
    }

    public void setState(int state) {
        this.state = state;
        recyclerView.invalidate();
    }
}
