// Stand-in for it.sephiroth.android.library.tooltip.Tooltip (the android-target-tooltip library),
// which is not served here. A small working replacement: a tooltip is a TextView added to the
// activity's decor view, placed by its gravity at its anchor, shown after its show delay and
// closed by a touch on it (as its close policy says) or when its time is up. No arrow, overlay or
// animation is drawn.
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Tooltip {

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipViewImpl(context, builder);
    }

    /**
     * Removes the tooltip with this id, shown or still waiting for its show delay.
     */
    public static boolean remove(Context context, int tooltipId) {
        ViewGroup root = findRoot(context);
        if (root != null) {
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                if (child instanceof TooltipView && ((TooltipView) child).getTooltipId() == tooltipId) {
                    ((TooltipView) child).remove();
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean removeAll(Context context) {
        boolean removed = false;
        ViewGroup root = findRoot(context);
        if (root != null) {
            for (int i = root.getChildCount() - 1; i >= 0; i--) {
                View child = root.getChildAt(i);
                if (child instanceof TooltipView) {
                    ((TooltipView) child).remove();
                    removed = true;
                }
            }
        }
        return removed;
    }

    /**
     * The activity's decor view, where the tooltips live; null when the context has no activity.
     */
    private static ViewGroup findRoot(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        if (!(context instanceof Activity))
            return null;
        return (ViewGroup) ((Activity) context).getWindow().getDecorView();
    }

    public enum Gravity {
        TOP, BOTTOM, CENTER
    }

    public interface TooltipView {
        void show();

        void remove();

        int getTooltipId();
    }

    public static class ClosePolicy {
        boolean touchInside;
        boolean consumeInside;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            touchInside = close;
            consumeInside = consume;
            return this;
        }

        /**
         * Touches outside the tooltip never reach it here, so an outside policy has no effect.
         */
        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            return this;
        }
    }

    public static final class Builder {
        final int id;
        View view;
        Gravity gravity = Gravity.CENTER;
        CharSequence text;
        ClosePolicy closePolicy = new ClosePolicy();
        long showDuration;
        long showDelay;
        long activateDelay;
        boolean restrictToScreenEdges = true;
        int styleId;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.view = view;
            this.gravity = gravity;
            return this;
        }

        /**
         * milliseconds: how long the tooltip stays once shown; 0 keeps it until touched.
         */
        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            this.closePolicy = policy;
            this.showDuration = milliseconds;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /**
         * No arrow is drawn here.
         */
        public Builder withArrow(boolean show) {
            return this;
        }

        public Builder showDelay(long ms) {
            this.showDelay = ms;
            return this;
        }

        /**
         * Touches are ignored for this long after the tooltip shows.
         */
        public Builder activateDelay(long ms) {
            this.activateDelay = ms;
            return this;
        }

        public Builder fitToScreen(boolean value) {
            this.restrictToScreenEdges = value;
            return this;
        }

        /**
         * A style of plain TextView attributes (background, textColor, padding, textSize ...).
         */
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    static final class TooltipViewImpl extends TextView implements TooltipView {
        private final Builder builder;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean activated;

        private final Runnable activateRunnable = () -> activated = true;

        private final Runnable hideRunnable = this::remove;

        private final Runnable showRunnable = this::onShow;

        private final ViewTreeObserver.OnGlobalLayoutListener placeListener = this::place;

        TooltipViewImpl(Context context, Builder builder) {
            super(context, null, 0, builder.styleId);
            this.builder = builder;
            if (builder.styleId == 0) {
                int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
                setPadding(padding, padding, padding, padding);
                setBackgroundColor(0xE0303030);
                setTextColor(Color.WHITE);
            }
            setText(builder.text);
        }

        @Override
        public int getTooltipId() {
            return builder.id;
        }

        /**
         * The view joins the decor view at once, invisible, so remove() finds it during the show
         * delay too.
         */
        @Override
        public void show() {
            ViewGroup root = findRoot(getContext());
            if (root == null || getParent() != null)
                return;
            setVisibility(INVISIBLE);
            root.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            handler.postDelayed(showRunnable, builder.showDelay);
        }

        private void onShow() {
            setVisibility(VISIBLE);
            handler.postDelayed(activateRunnable, builder.activateDelay);
            if (builder.showDuration > 0)
                handler.postDelayed(hideRunnable, builder.showDuration);
        }

        @Override
        public void remove() {
            handler.removeCallbacks(showRunnable);
            handler.removeCallbacks(activateRunnable);
            handler.removeCallbacks(hideRunnable);
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup)
                ((ViewGroup) parent).removeView(this);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnGlobalLayoutListener(placeListener);
        }

        @Override
        protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnGlobalLayoutListener(placeListener);
            super.onDetachedFromWindow();
        }

        /**
         * Moves the view (laid out at the root's top left) next to its anchor, after each layout.
         */
        private void place() {
            View anchor = builder.view;
            if (anchor == null || !(getParent() instanceof View))
                return;
            View root = (View) getParent();
            int[] anchorLocation = new int[2];
            int[] rootLocation = new int[2];
            anchor.getLocationInWindow(anchorLocation);
            root.getLocationInWindow(rootLocation);
            int left = anchorLocation[0] - rootLocation[0];
            int top = anchorLocation[1] - rootLocation[1];
            int width = getWidth();
            int height = getHeight();
            int x = left + (anchor.getWidth() - width) / 2;
            int y = top + (anchor.getHeight() - height) / 2;
            switch (builder.gravity) {
                case TOP:
                    y = top - height;
                    break;
                case BOTTOM:
                    y = top + anchor.getHeight();
                    break;
                default:
                    break;
            }
            if (builder.restrictToScreenEdges) {
                x = Math.max(0, Math.min(x, root.getWidth() - width));
                y = Math.max(0, Math.min(y, root.getHeight() - height));
            }
            setTranslationX(x - getLeft());
            setTranslationY(y - getTop());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!activated || event.getActionMasked() != MotionEvent.ACTION_DOWN)
                return false;
            if (builder.closePolicy.touchInside)
                handler.post(hideRunnable);
            return builder.closePolicy.consumeInside;
        }
    }
}
