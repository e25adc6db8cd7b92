/*
 * Wraps one inflated or supplied view so it can serve as an AlertDialog body and be refreshed from
 * a player. handleMessage hands a listener a ViewHolder that caches child lookups by id and is
 * stored as the root's tag, so one holder is reused. Static helpers turn durations and byte counts
 * into short text.
 */
package tv.danmaku.ijk.media.player.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class LayoutBinder {
    private Context mContext;
    private OnLayoutBindingListener mLayoutListener;
    public View mView;

    public LayoutBinder(Context context, int layoutResourceId) {
        super();
        mContext = context;
        // Inflated with no parent, so the view is detached and ready for setView in
        // buildAlertDialogBuilder.
        mView = LayoutInflater.from(mContext).inflate(layoutResourceId, null);
    }

    public LayoutBinder(Context context, View hudView) {
        super();
        mContext = context;
        mView = hudView;
    }

    private ViewHolder obtainViewHolder(View root) {
        // The first call creates a holder, which tags itself onto the root; later calls find it in
        // the tag and reuse its cache.
        ViewHolder viewHolder = (ViewHolder) root.getTag();
        if (viewHolder == null)
            viewHolder = new ViewHolder(root);
        return viewHolder;
    }

    public View buildLayout() {
        return mView;
    }

    public AlertDialog.Builder buildAlertDialogBuilder() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);
        dlgBuilder.setView(buildLayout());
        return dlgBuilder;
    }


    public void handleMessage(IMediaPlayer mp) {
        // Without a listener, an update is dropped.
        if (mLayoutListener == null)
            return;
        mLayoutListener.handleMessage(obtainViewHolder(mView), mp);
    }

    public void setOnLayoutBindingListener(@Nullable OnLayoutBindingListener listener) {
        mLayoutListener = listener;
    }

    /**
     * Caches the views found by id under a root view and attaches itself
     * to the root as its tag.
     */
    public static class ViewHolder {
        public View root;
        public SparseArray<View> items;

        public ViewHolder(View root) {
            if (root == null) {
                throw new NullPointerException("root view can not null.");
            }
            items = new SparseArray<>();
            this.root = root;
            this.root.setTag(this);
        }

        public View getView(int id) {
            View item = items.get(id);
            // Each id is searched under root once and then served from items.
            if (item == null) {
                item = root.findViewById(id);
                items.put(id, item);
            }
            return item;
        }
    }

    public interface OnLayoutBindingListener {
        void handleMessage(ViewHolder vh, IMediaPlayer mp);
    }

    public static String formatedDurationMilli(long duration) {
        // The switch is at one second: 1500 gives "1.50 sec" and 999 gives "999 msec".
        if (duration >= 1000) {
            return String.format(Locale.US, "%.2f sec", ((float) duration) / 1000);
        } else {
            return String.format(Locale.US, "%d msec", duration);
        }
    }

    public static String formatedSize(long bytes) {
        // Units are decimal, dividing by 1000 rather than 1024: 250000 gives "0.25 MB", 100000
        // gives "0.10 MB", 1500 gives "1.5 KB" and 50 gives "50 B".
        if (bytes >= 100000) {
            return String.format(Locale.US, "%.2f MB", ((float) bytes) / 1000 / 1000);
        } else if (bytes >= 100) {
            return String.format(Locale.US, "%.1f KB", ((float) bytes) / 1000);
        } else {
            return String.format(Locale.US, "%d B", bytes);
        }
    }
}
