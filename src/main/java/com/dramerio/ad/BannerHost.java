/*
 * Shows one banner at a time in a strip pinned to the top or bottom of an activity's content, and
 * reports its pixel height to the script through AdEventBus. begin hides any previous banner and
 * returns a Request that owns a fresh container. The caller then attaches the ad view, calls ready
 * once the ad has loaded, and hands over a release action. Every Request checks that it is still
 * the host's current one before acting, so callbacks from a banner that was replaced or hidden are
 * ignored. hide is the single place where the container is detached and release is run.
 */
package com.dramerio.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public final class BannerHost {
    @SuppressWarnings("NullAway.Init")
    public final class Request {
        public final FrameLayout container;

        private final Activity activity;
        private final String id;
        private @Nullable Runnable release;
        private boolean ready;
        private int reportedHeight;

        /**
         * Adding the container here means it is already in the layout before any ad view arrives.
         * The layout listener re-reports whenever its size changes.
         */
        private Request(Activity activity, String id, BannerPosition position) {
            this.activity = activity;
            this.id = id;
            container = new FrameLayout(activity);
            int gravity = position == BannerPosition.TOP ? Gravity.TOP : Gravity.BOTTOM;
            activity.addContentView(
                container, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    gravity
                )
            );
            container.addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> reportSize()
            );
        }

        public void attach(@Nullable View view) {
            if (!isCurrent()) return;
            if (view == null ||
                view.getParent() != null && view.getParent() != container) {
                fail("banner-view-unavailable");
                return;
            }
            // A view that is already in this container is left as it is; an unparented view
            // replaces whatever was there.
            if (view.getParent() == null) {
                ViewGroup.LayoutParams source = view.getLayoutParams();
                int width = source == null ? ViewGroup.LayoutParams.WRAP_CONTENT : source.width;
                // Non-positive heights, including MATCH_PARENT (-1), become WRAP_CONTENT, so the
                // strip takes the view's own height instead of filling the screen.
                int height = source == null || source.height <= 0
                    ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : source.height;
                container.removeAllViews();
                container.addView(
                    view,
                    new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL)
                );
            }
        }

        public void ready() {
            activity.runOnUiThread(() -> {
                if (!isCurrent()) return;
                ready = true;
                reportSize();
            });
        }

        public void fail(String code) {
            activity.runOnUiThread(() -> {
                if (!isCurrent()) return;
                hide(id);
                AdEventBus.dispatchBannerFailed(id, code);
            });
        }

        /**
         * When this request is no longer current, the release action runs at once, because hide
         * has already run for it and would never call it.
         */
        public void setRelease(Runnable release) {
            if (isCurrent()) this.release = release;
            else release.run();
        }

        public boolean isCurrent() {
            return current == this;
        }

        private void reportSize() {
            if (!ready || !isCurrent()) return;
            int height = container.getHeight();
            // Only a positive height that differs from the last one is sent. A relayout at the
            // same 150 px sends nothing; a change to 160 px sends a new ready event.
            if (height <= 0 || height == reportedHeight) return;
            reportedHeight = height;
            AdEventBus.dispatchBannerReady(id, activity, height);
        }
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private @Nullable Request current;

    public Request begin(Activity activity, String id, BannerPosition position) {
        // Passing "" clears any current banner, so each begin starts with no other request live.
        hide("");
        Request request = new Request(activity, id, position);
        current = request;
        return request;
    }

    public void hide(String id) {
        // Off the main thread the call is reposted there, because it touches views and current.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ui.post(() -> hide(id));
            return;
        }
        Request request = current;
        // A null or empty id hides whichever banner is current
        if (request == null || id != null && !id.isEmpty() && !id.equals(request.id)) return;
        // current is cleared before the views are removed, so layout callbacks triggered by the
        // removal see isCurrent false and report nothing.
        current = null;
        if (request.container.getParent() instanceof ViewGroup) {
            ((ViewGroup) request.container.getParent()).removeView(request.container);
        }
        request.container.removeAllViews();
        if (request.release != null) {
            try {
                request.release.run();
            } catch (RuntimeException error) {
                Log.w("BannerHost", "Unable to release Banner", error);
            }
        }
    }
}
