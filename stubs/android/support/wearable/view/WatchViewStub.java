/*
 * Stand-in for the wearable support library's WatchViewStub (not served here): a FrameLayout that
 * inflates the layout given by its rectLayout attribute once it is attached, then tells its
 * listener.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {
    private int mRectLayout;
    private boolean mInflated;
    private OnLayoutInflatedListener mListener;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("rectLayout".equals(attrs.getAttributeName(i))) {
                    mRectLayout = attrs.getAttributeResourceValue(i, 0);
                }
            }
        }
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mInflated && mRectLayout != 0) {
            mInflated = true;
            LayoutInflater.from(getContext()).inflate(mRectLayout, this, true);
            if (mListener != null) {
                mListener.onLayoutInflated(this);
            }
        }
    }

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }
}
