// Stand-in for the CardStackView library (com.yuyakaido.android.cardstackview, not served): lays the
// adapter's cards out as a stack from the top position (visibleCount of them, the top card in front,
// each card behind smaller and shifted), keeps the top position, and moves it on a swipe (button or
// drag past the threshold) or back on a rewind, telling the listener. Moves are immediate. A
// notifyDataSetChanged (a reload) starts the stack again from its first card.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

public class CardStackLayoutManager extends RecyclerView.LayoutManager {
    private final CardStackListener listener;
    private final float density;
    private int topPosition = 0;
    private int appearedPosition = RecyclerView.NO_POSITION;
    private StackFrom stackFrom;
    private int visibleCount = 3;
    private float translationInterval = 8.0f;
    private float scaleInterval = 0.95f;
    private float swipeThreshold = 0.3f;
    private float maxDegree = 20.0f;
    private List<Direction> directions = Arrays.asList(Direction.values());
    private boolean canScrollHorizontal = true;
    private boolean canScrollVertical = true;
    private SwipeableMethod swipeableMethod = SwipeableMethod.AutomaticAndManual;
    private SwipeAnimationSetting swipeAnimationSetting = new SwipeAnimationSetting.Builder().build();
    private float dragX = 0;
    private float dragY = 0;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.listener = listener;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void setStackFrom(StackFrom stackFrom) {
        this.stackFrom = stackFrom;
        requestLayout();
    }

    public void setVisibleCount(int visibleCount) {
        this.visibleCount = visibleCount;
        requestLayout();
    }

    /** Distance in dp between one card and the next one behind it. */
    public void setTranslationInterval(float translationInterval) {
        this.translationInterval = translationInterval;
        requestLayout();
    }

    /** Each card behind is this fraction of the size of the one in front of it. */
    public void setScaleInterval(float scaleInterval) {
        this.scaleInterval = scaleInterval;
        requestLayout();
    }

    /** Part of the stack's width or height a drag must cover to swipe the top card. */
    public void setSwipeThreshold(float swipeThreshold) {
        this.swipeThreshold = swipeThreshold;
    }

    public void setMaxDegree(float maxDegree) {
        this.maxDegree = maxDegree;
    }

    public void setDirections(List<Direction> directions) {
        this.directions = directions;
    }

    public void setCanScrollHorizontal(boolean canScrollHorizontal) {
        this.canScrollHorizontal = canScrollHorizontal;
    }

    public void setCanScrollVertical(boolean canScrollVertical) {
        this.canScrollVertical = canScrollVertical;
    }

    public void setSwipeableMethod(SwipeableMethod swipeableMethod) {
        this.swipeableMethod = swipeableMethod;
    }

    public void setSwipeAnimationSetting(SwipeAnimationSetting swipeAnimationSetting) {
        this.swipeAnimationSetting = swipeAnimationSetting;
    }

    public void setRewindAnimationSetting(RewindAnimationSetting rewindAnimationSetting) {
        // The rewind is immediate, so nothing of the setting is needed.
    }

    public int getTopPosition() {
        return topPosition;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void scrollToPosition(int position) {
        topPosition = position;
        requestLayout();
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        topPosition = 0;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int last = Math.min(topPosition + visibleCount, state.getItemCount()) - 1;
        // Cards are added from the back, so the top card is drawn last, in front.
        for (int position = last; position >= topPosition; position--) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            layoutDecoratedWithMargins(view, getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            int behind = position - topPosition;
            float scale = (float) Math.pow(scaleInterval, behind);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setTranslationX(0);
            // Only StackFrom.Top shifts the cards behind here, while the library also shifts them
            // for its bottom, left and right values.
            view.setTranslationY(stackFrom == StackFrom.Top ? -behind * translationInterval * density : 0);
            view.setRotation(0);
        }
        if (topPosition <= last) {
            View top = findViewByPosition(topPosition);
            applyDrag(top);
            if (appearedPosition != topPosition) {
                appearedPosition = topPosition;
                listener.onCardAppeared(top, topPosition);
            }
        }
    }

    /** CardStackView.swipe(): moves the top card off in the swipe setting's direction. */
    void swipe() {
        // Only AutomaticAndManual lets swipe() act here, while the library also allows it under
        // Automatic.
        if (swipeableMethod == SwipeableMethod.AutomaticAndManual) {
            swipeTop(swipeAnimationSetting.direction);
        }
    }

    /** CardStackView.rewind(): brings the last swiped card back on top. */
    void rewind() {
        if (swipeableMethod == SwipeableMethod.AutomaticAndManual && topPosition > 0) {
            topPosition--;
            dragX = 0;
            dragY = 0;
            requestLayout();
            listener.onCardRewound();
        }
    }

    /** A touch drag of the top card by dx, dy pixels from where it started. */
    void drag(float dx, float dy) {
        // Drags are not checked against swipeableMethod here, while the library ignores them under
        // Automatic or None.
        View top = findViewByPosition(topPosition);
        if (top == null) {
            return;
        }
        dragX = canScrollHorizontal ? dx : 0;
        dragY = canScrollVertical ? dy : 0;
        applyDrag(top);
        listener.onCardDragging(dragDirection(), dragRatio());
    }

    /** The drag ended: past the threshold in an allowed direction the card is swiped, else it returns. */
    void release() {
        Direction direction = dragDirection();
        if (dragRatio() >= swipeThreshold && directions.contains(direction)) {
            swipeTop(direction);
        } else {
            dragX = 0;
            dragY = 0;
            requestLayout();
            listener.onCardCanceled();
        }
    }

    private void swipeTop(Direction direction) {
        if (topPosition >= getItemCount()) {
            return;
        }
        listener.onCardDisappeared(findViewByPosition(topPosition), topPosition);
        topPosition++;
        dragX = 0;
        dragY = 0;
        requestLayout();
        listener.onCardSwiped(direction);
    }

    private void applyDrag(View top) {
        top.setTranslationX(dragX);
        top.setTranslationY(dragY);
        top.setRotation(getWidth() == 0 ? 0 : maxDegree * dragX / getWidth());
    }

    private Direction dragDirection() {
        if (Math.abs(dragX) > Math.abs(dragY)) {
            return dragX < 0 ? Direction.Left : Direction.Right;
        }
        return dragY < 0 ? Direction.Top : Direction.Bottom;
    }

    private float dragRatio() {
        float ratioX = getWidth() == 0 ? 0 : Math.abs(dragX) / getWidth();
        float ratioY = getHeight() == 0 ? 0 : Math.abs(dragY) / getHeight();
        return Math.min(1.0f, Math.max(ratioX, ratioY));
    }
}
