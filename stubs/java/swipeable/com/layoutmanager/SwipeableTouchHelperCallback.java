// Stand-in for the unavailable SwipeableLayoutManager library: lets the top card be dragged off in any direction and reports it.
package swipeable.com.layoutmanager;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeableTouchHelperCallback extends ItemTouchHelper.Callback {
    private final OnItemSwiped onItemSwiped;

    public SwipeableTouchHelperCallback(OnItemSwiped onItemSwiped) {
        this.onItemSwiped = onItemSwiped;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int all = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(0, viewHolder.getAdapterPosition() == 0 ? all : 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (direction == ItemTouchHelper.LEFT) onItemSwiped.onItemSwipedLeft();
        else if (direction == ItemTouchHelper.RIGHT) onItemSwiped.onItemSwipedRight();
        else if (direction == ItemTouchHelper.UP) onItemSwiped.onItemSwipedUp();
        else onItemSwiped.onItemSwipedDown();
        onItemSwiped.onItemSwiped();
    }

    /** The dragged card tilts up to the layout manager's angle as it moves sideways. */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        viewHolder.itemView.setRotation(manager(recyclerView).angle * Math.max(-1f, Math.min(1f, dX / recyclerView.getWidth())));
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setRotation(0);
    }

    @Override
    public long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
        return manager(recyclerView).animationDuration;
    }

    private static SwipeableLayoutManager manager(RecyclerView recyclerView) {
        return (SwipeableLayoutManager) recyclerView.getLayoutManager();
    }
}
