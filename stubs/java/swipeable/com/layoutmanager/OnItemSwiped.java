// Stand-in for the unavailable SwipeableLayoutManager library: told when the top card is swiped away, and in which direction.
package swipeable.com.layoutmanager;

public interface OnItemSwiped {
    void onItemSwiped();

    void onItemSwipedLeft();

    void onItemSwipedRight();

    void onItemSwipedUp();

    void onItemSwipedDown();
}
