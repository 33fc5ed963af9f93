// Stand-in for the unavailable SwipeableLayoutManager library: attaches a SwipeableTouchHelperCallback to a RecyclerView.
package swipeable.com.layoutmanager.touchelper;

public class ItemTouchHelper extends androidx.recyclerview.widget.ItemTouchHelper {
    public ItemTouchHelper(Callback callback) {
        super(callback);
    }
}
