/*
 * Writes a one-second silent WAV and opens it in PlayerFragment inside a fresh activity. It then
 * prints the player's state while the main looper moves past the file's end.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import tv.danmaku.ijk.media.player.fragment.PlayerFragment;
import tv.danmaku.ijk.media.player.widget.IjkVideoView;

/**
 * A host app's use of the SDK: an activity opens PlayerFragment on a local file and watches the
 * player. The file is a one-second WAV, whose length the engine stand-in reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void playLocalFile() throws Exception {
        File file = File.createTempFile("example", ".wav");
        // The RIFF size 36 + 16000 is the file length minus 8. The format is PCM with 1 channel,
        // 8000 Hz and 16 bits, so the byte rate is 8000 × 2 = 16000 and the 16000 data bytes last
        // 1 s.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[16000]);
        }

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The fragment is placed by container id, so the container needs an id of its own.
        container.setId(View.generateViewId());
        activity.setContentView(container);
        PlayerFragment fragment = PlayerFragment.intentTo(activity.getSupportFragmentManager(), container.getId(),
                file.getPath());
        // Runs the transaction now so the fragment's view exists before getVideoView.
        activity.getSupportFragmentManager().executePendingTransactions();
        IjkVideoView video = fragment.getVideoView();
        System.out.println("opened " + file.getName() + ", loading view shown: "
                + (activity.findViewById(tv.danmaku.ijk.media.player.R.id.loadingView).getVisibility() == View.VISIBLE));

        for (int ms = 0; ms <= 1200; ms += 400) {
            // The first pass idles 0 ms and runs only what is already due. Later passes add 400 ms
            // each, reaching 1200 ms, past the 1000 ms length.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms == 0 ? 0 : 400));
            System.out.println("t=" + ms + " ms: playing=" + video.isPlaying() + " position=" + video.getCurrentPosition()
                    + "/" + video.getDuration() + " ms");
        }
        System.out.println("completed: rewound to " + video.getCurrentPosition() + " ms and paused");
        file.delete();
    }
}
