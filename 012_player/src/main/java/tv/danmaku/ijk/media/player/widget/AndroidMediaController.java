package tv.danmaku.ijk.media.player.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;

import java.util.ArrayList;

/**
 * The framework's MediaController as an IMediaController; the host's action bar, when handed over,
 * shows and hides with it.
 */
public class AndroidMediaController extends MediaController implements IMediaController {
    private ActionBar mActionBar;
    private OnKeyPressedListener mOnKeyPressedListener;
    private final ArrayList<View> mShowOnceViews = new ArrayList<>();

    public AndroidMediaController(Context context) {
        super(context);
    }

    public void setSupportActionBar(@Nullable ActionBar actionBar) {
        mActionBar = actionBar;
        if (actionBar == null) return;
        if (isShowing()) actionBar.show();
        else actionBar.hide();
    }

    @Override
    public void show(int timeout) {
        super.show(timeout);
        if (mActionBar != null) mActionBar.show();
    }

    @Override
    public void hide() {
        super.hide();
        if (mActionBar != null) mActionBar.hide();
        for (View view : mShowOnceViews) view.setVisibility(View.GONE);
        mShowOnceViews.clear();
    }

    /** Shows the view with the controller until the controller hides. */
    @Override
    public void showOnce(@NonNull View view) {
        mShowOnceViews.add(view);
        view.setVisibility(View.VISIBLE);
        show();
    }

    /** The host hears each key the controller takes (the back key among them) as it is released. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mOnKeyPressedListener != null && event.getAction() == KeyEvent.ACTION_UP) {
            mOnKeyPressedListener.onKeyPressed(event.getKeyCode());
        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnKeyPressedListener(OnKeyPressedListener listener) {
        mOnKeyPressedListener = listener;
    }

    public interface OnKeyPressedListener {
        void onKeyPressed(int keyCode);
    }
}
