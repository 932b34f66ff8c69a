// Stands in for RecyclerViewEnhanced's RecyclerTouchListener (no registry serves it): row taps, and a
// row whose foreground view slides aside on a horizontal swipe to uncover its background options.
package com.nikhilpanju.recyclerviewenhanced;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    public interface OnRowClickListener {
        void onRowClicked(int position);

        /**
         * This stub never calls this method, whereas the library calls it when a view registered
         * as independent is tapped.
         */
        void onIndependentViewClicked(int independentViewID, int position);
    }

    public interface OnSwipeOptionsClickListener {
        void onSwipeOptionClicked(int viewID, int position);
    }

    private final int touchSlop;
    private OnRowClickListener rowClickListener;
    private OnSwipeOptionsClickListener swipeListener;
    private final List<Integer> optionViews = new ArrayList<>();
    private int foregroundId;
    private int backgroundId;
    private float downX;
    private float downY;
    private View openForeground;
    private int openPosition = RecyclerView.NO_POSITION;

    public RecyclerTouchListener(Activity activity, RecyclerView recyclerView) {
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public RecyclerTouchListener setClickable(OnRowClickListener listener) {
        this.rowClickListener = listener;
        return this;
    }

    public RecyclerTouchListener setSwipeOptionViews(Integer... viewIds) {
        optionViews.addAll(Arrays.asList(viewIds));
        return this;
    }

    public RecyclerTouchListener setSwipeable(int foregroundID, int backgroundID, OnSwipeOptionsClickListener listener) {
        this.foregroundId = foregroundID;
        this.backgroundId = backgroundID;
        this.swipeListener = listener;
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
            return false;
        }
        if (e.getActionMasked() != MotionEvent.ACTION_UP) {
            return false;
        }
        View row = rv.findChildViewUnder(downX, downY);
        int position = row == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(row);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        float dx = e.getX() - downX;
        boolean swipe = Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - downY);
        if (openForeground != null) {
            // A tap on the open row picks the option under it; any touch closes the row.
            if (!swipe && position == openPosition) {
                for (int id : optionViews) {
                    View option = row.findViewById(id);
                    if (option != null && e.getX() >= option.getLeft() + option.getTranslationX()
                            && e.getX() < option.getRight() + option.getTranslationX()) {
                        swipeListener.onSwipeOptionClicked(id, position);
                        break;
                    }
                }
            }
            openForeground.setTranslationX(0);
            openForeground = null;
            openPosition = RecyclerView.NO_POSITION;
            return true;
        }
        View foreground = row.findViewById(foregroundId);
        View background = row.findViewById(backgroundId);
        if (swipe) {
            if (dx < 0 && swipeListener != null && foreground != null && background != null) {
                // The row opens only when the finger lifts, and it jumps straight to the
                // background's full width; the library moves the foreground with the finger and
                // animates it open or shut.
                foreground.setTranslationX(-background.getWidth());
                openForeground = foreground;
                openPosition = position;
            }
            return true;
        }
        if (rowClickListener != null) {
            rowClickListener.onRowClicked(position);
        }
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
