/*
 * STAND-IN for the Wearable Support Library's WatchViewStub (android.support.wearable.view; not
 * served). A FrameLayout that, once attached to its window, inflates its app:roundLayout on a round
 * screen (the "round" configuration) or else its app:rectLayout, then calls the listener. The app
 * declares the two attributes in its resources (this jar has none); they are read here by name.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";
    private final int rectLayout;
    private final int roundLayout;
    private OnLayoutInflatedListener listener;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        rectLayout = attrs.getAttributeResourceValue(RES_AUTO, "rectLayout", 0);
        roundLayout = attrs.getAttributeResourceValue(RES_AUTO, "roundLayout", 0);
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getChildCount() == 0) {
            // Roundness comes from the configuration here, while the library decides it from the
            // window insets it is given.
            boolean round = getResources().getConfiguration().isScreenRound();
            LayoutInflater.from(getContext()).inflate(round ? roundLayout : rectLayout, this);
            if (listener != null) {
                listener.onLayoutInflated(this);
            }
        }
    }

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }
}
