/*
 * A RecyclerView that keeps a running total of horizontal scroll and reports it to an optional
 * listener after each scroll. It also passes every touch event to an optional touch listener
 * before the normal RecyclerView handling. The total is written into a SavedState parcel with the
 * superclass state and read back on restore, and callers can overwrite it directly with
 * setScrolledXBypassed.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ObservableRecyclerView extends RecyclerView {
    private OnScrollListener scrollListener;
    private OnTouchEventListener touchListener;

    private int scrolledX;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addScrollTracking();
    }

    private void addScrollTracking() {
        // The scroll tracker is added here; scrolledX is the sum of every dx reported
        // since construction or the last set or restore.
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only dx is added, so vertical scrolling does not change the total.
                scrolledX += dx;

                if(scrollListener != null) {
                    scrollListener.onScrolled(scrolledX);
                }
            }
        });
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast requires the state passed in to come from onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        scrolledX = savedState.scrolledX;
        super.onRestoreInstanceState(savedState.getSuperState());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.scrolledX = scrolledX;
        return savedState;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if(touchListener != null) {
            // The listener only observes; the event still goes to RecyclerView and its result is
            // returned.
            touchListener.onTouchEvent(e);
        }
        return super.onTouchEvent(e);
    }

    public interface OnScrollListener {
        public void onScrolled(int scrolledX);
    }

    public interface OnTouchEventListener {
        public void onTouchEvent(MotionEvent e);
    }

    static class SavedState implements Parcelable {
        /**
         * A marker for an absent superclass state: reading a parcel turns null into it, and the
         * public constructor turns it back into null.
         */
        public static final SavedState EMPTY_STATE = new SavedState() {};
        Parcelable superState;
        int scrolledX;

        private SavedState() {
            superState = null;
        }

        private SavedState(Parcel in) {
             Parcelable superState = in.readParcelable(RecyclerView.class.getClassLoader());
            this.superState = superState != null ? superState : EMPTY_STATE;
            scrolledX = in.readInt();
        }

        /**
         * @param superState The state of the superclass of this view
         */
        SavedState(Parcelable superState) {
            this.superState = superState != EMPTY_STATE ? superState : null;
        }

        public Parcelable getSuperState() {
            return superState;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeParcelable(superState, flags);
            out.writeInt(scrolledX);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public void setOnScrollChangeListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setOnTouchEventListener(OnTouchEventListener listener) {
        this.touchListener = listener;
    }

    /**
     * Sets the total without scrolling and without notifying the scroll listener.
     */
    public void setScrolledXBypassed(int x) {
        scrolledX = x;
    }
}
