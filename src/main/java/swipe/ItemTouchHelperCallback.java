/*
 * Turns a left swipe on a RecyclerView row into either a delete swipe or a reveal of the row's
 * buttons. ItemTouchHelper drives the callbacks: getMovementFlags decides which rows may move, and
 * getSwipeThreshold sets how far a swipe must go. onChildDraw paints the buttons behind the row
 * and records their rectangles for the open row, and onSwiped remembers which row is open. A touch
 * listener installed by attachToRecyclerView sends taps to onTap while a row is open, so that
 * method must be called before any tap is handled.
 */
package swipe;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Swiping a row to the left shows the buttons of its BaseViewHolder under it; the row stays open
 * until a button is clicked, another row is swiped or close() is called.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final boolean swipeDelete;
    private final SwipeCallback callback;
    private final ItemTouchHelper itemTouchHelper;
    /**
     * Holds the open row's button rectangles in drawing order. They are rebuilt on each draw of
     * that row and cleared by close.
     */
    private final Map<ButtonLabel, RectF> buttonRects = new LinkedHashMap<>();
    private RecyclerView recyclerView;
    /**
     * Adapter position of the row whose buttons are shown, or NO_POSITION when none is; at most
     * one row is open at a time.
     */
    private int openPosition = RecyclerView.NO_POSITION;

    /**
     * @param swipeDelete true lets a full swipe end in SwipeCallback.onSwiped instead of showing the
     *                    buttons
     */
    public ItemTouchHelperCallback(boolean swipeDelete, SwipeCallback callback) {
        this.swipeDelete = swipeDelete;
        this.callback = callback;
        // The helper is created here but only attached in attachToRecyclerView.
        this.itemTouchHelper = new ItemTouchHelper(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        itemTouchHelper.attachToRecyclerView(recyclerView);
        GestureDetector detector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        return onTap(e.getX(), e.getY());
                    }
                });
        // The listener always returns false, so the list and ItemTouchHelper still get every
        // event. The detector only sees events while a row is open.
        recyclerView.setOnTouchListener((View v, MotionEvent event) -> {
            if (openPosition == RecyclerView.NO_POSITION) {
                return false;
            }
            detector.onTouchEvent(event);
            return false;
        });
    }

    /** A tap on a shown button calls SwipeCallback.onButtonClick; a tap elsewhere closes the row. */
    private boolean onTap(float x, float y) {
        // The open row may have scrolled off screen; then there is no holder and the tap just
        // closes it.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(openPosition);
        if (holder == null) {
            close();
            return false;
        }
        // Tap coordinates are in the list's space, the same space the rectangles were built in
        // from the item view's edges.
        for (Map.Entry<ButtonLabel, RectF> entry : buttonRects.entrySet()) {
            if (entry.getValue().contains(x, y)) {
                // The row stays open after a click. The SwipeCallback receives this instance, so
                // it can call close itself.
                callback.onButtonClick(this, holder, entry.getKey());
                return true;
            }
        }
        close();
        return false;
    }

    /** Moves the open row back. */
    public void close() {
        // The position is saved before being reset, so notifyItemChanged can still rebind and
        // redraw that row.
        int position = openPosition;
        openPosition = RecyclerView.NO_POSITION;
        buttonRects.clear();
        if (position != RecyclerView.NO_POSITION && recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyItemChanged(position);
        }
    }

    private static List<ButtonLabel> buttonsOf(RecyclerView.ViewHolder holder) {
        // Rows that are not a BaseViewHolder have no buttons and give null.
        return holder instanceof BaseViewHolder ? ((BaseViewHolder) holder).buttons : null;
    }

    private static float buttonsWidth(List<ButtonLabel> buttons) {
        float width = 0;
        for (ButtonLabel button : buttons) {
            width += button.getWidth();
        }
        return width;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        List<ButtonLabel> buttons = buttonsOf(viewHolder);
        // A row can move only if the SwipeCallback allows it and, without swipeDelete, it has at
        // least one button. Only the left direction is enabled, and dragging never is.
        if (callback.getMovementFlags(recyclerView, viewHolder) == 0
                || (!swipeDelete && (buttons == null || buttons.isEmpty()))) {
            return 0;
        }
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        if (swipeDelete) {
            callback.onSwiped(viewHolder, direction);
            return;
        }
        // Without swipeDelete, a completed swipe only marks the row as open. The clamp in
        // onChildDraw keeps it showing just the buttons.
        openPosition = viewHolder.getAdapterPosition();
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Starting to swipe any other row closes the open one; swiping the open row again leaves
        // it open.
        if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_SWIPE
                && openPosition != viewHolder.getAdapterPosition()) {
            close();
        }
        callback.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        List<ButtonLabel> buttons = buttonsOf(viewHolder);
        if (swipeDelete || buttons == null || buttons.isEmpty()) {
            return super.getSwipeThreshold(viewHolder);
        }
        // Example: buttons 84 and 96 px wide on a 1080 px row give 180 / 2 / 1080 ≈ 0.083. So
        // pulling past half the buttons' total width completes the swipe.
        return buttonsWidth(buttons) / 2 / viewHolder.itemView.getWidth();
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        List<ButtonLabel> buttons = buttonsOf(viewHolder);
        // A dX of zero or more means no leftward movement, so the default drawing is enough.
        if (swipeDelete || buttons == null || buttons.isEmpty() || dX >= 0) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }
        View itemView = viewHolder.itemView;
        float width = buttonsWidth(buttons);
        // dX is negative here. Clamping at -width stops the row once all its buttons are
        // uncovered.
        float translationX = Math.max(dX, -width);
        float right = itemView.getRight();
        // Only the open row's rectangles are kept for tapping. They are cleared first so they
        // always match the latest draw.
        if (viewHolder.getAdapterPosition() == openPosition) {
            buttonRects.clear();
        }
        for (ButtonLabel button : buttons) {
            // Each button gets a share of the uncovered strip in proportion to its width, laid out
            // leftwards from the right edge. Example: buttons 84 and 96 (total 180) with
            // translationX -90 give the first 42 px from the right and the second the next 48 px.
            float left = right - button.getWidth() * -translationX / width;
            RectF rect = new RectF(left, itemView.getTop(), right, itemView.getBottom());
            button.draw(c, rect);
            if (viewHolder.getAdapterPosition() == openPosition) {
                buttonRects.put(button, rect);
            }
            right = left;
        }
        // The row is drawn with the clamped translation, not the raw dX.
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    /** What the list does with swipes and with the buttons of a swiped row. */
    public abstract static class SwipeCallback {

        /** 0 keeps the row from being swiped. */
        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        /**
         * Called only when swipeDelete is set, once a swipe completes.
         */
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        /**
         * Called on every selection change, after this class has closed any other open row.
         */
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        /**
         * Called for a tap on a shown button. The row is not closed; the receiver can call close
         * on the callback it is passed.
         */
        public void onButtonClick(ItemTouchHelperCallback callback, RecyclerView.ViewHolder viewHolder, ButtonLabel button) {
        }
    }
}
