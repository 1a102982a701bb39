package app.core.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Pauses the player when audio is about to become noisy (headphones unplugged). The playback
 * service registers it for ACTION_AUDIO_BECOMING_NOISY only.
 */
public class NoisyAudioReceiver extends BroadcastReceiver {

    public final SimpleExoPlayer player;

    public NoisyAudioReceiver(SimpleExoPlayer player) {
        this.player = player;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not checked, so the filter it is registered with decides what pauses
        // playback; setPlayWhenReady(false) pauses without releasing the player.
        player.setPlayWhenReady(false);
    }
}
