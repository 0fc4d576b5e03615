/*
 * Drives the audio player page end to end. MainActivity shows PlayerFragment, which binds to a
 * real SCAudioPlayerService that plays through ShadowMediaPlayer. setUpHost registers the media
 * durations, records the shadow of each new MediaPlayer, and routes bindService to this service's
 * binder, so the page and the test inspect one service instance. open builds the page with its
 * arguments and lets preparation finish. play moves both the shadow player's clock and the page's
 * real-time progress timer, and click and waitForCover depend on it. Tests check the controls,
 * artwork, completion and errors, streams, the notification's reopen intent, audio focus and the
 * service's intent commands.
 */
package com.branelor.modules.scaudioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branelor.FragmentInfo;
import com.branelor.MainActivity;
import com.branelor.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The player page's jobs, from MainActivity showing PlayerFragment. The host's part is the
 * test's: it tells ShadowMediaPlayer what its URLs hold and hands the real service to bindService.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerPageTest {

    /**
     * A local path, so the item is not a stream and the seeking controls show.
     */
    private static final String SONG = "/sdcard/Music/song.mp3";
    /**
     * An http URL, which the page treats as a stream.
     */
    private static final String STREAM = "http://localhost/live.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created anew for each test in setUpHost; every page the test opens binds to this instance.
     */
    private ServiceController<SCAudioPlayerService> service;
    /**
     * Always the shadow of the newest MediaPlayer, set by the create listener; used to read the
     * volume.
     */
    private ShadowMediaPlayer player;
    /**
     * Kept so that later steps can pause, stop, restart and resume the page or deliver a new
     * intent.
     */
    private ActivityController<MainActivity> page;
    private MainActivity activity;

    @Before
    public void setUpHost() {
        // MediaInfo takes a duration and a preparation delay in ms: the song is 60 s, the stream
        // one hour, and both prepare in 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(60000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        service = Robolectric.buildService(SCAudioPlayerService.class).create();
        // Any bindService for this component gets the running service's binder, so the page
        // controls the same service the asserts read.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SCAudioPlayerService.class),
                service.get().onBind(new Intent()));
        // as on Android, unbinding doesn't report the connection lost
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * The argument keys must match what PlayerFragment reads. artwork may be null, which means no
     * cover file.
     */
    private void open(String url, String artwork) {
        Bundle arguments = new Bundle();
        arguments.putString("audioUrl", url);
        arguments.putString("audioDefaultTitle", "Title");
        arguments.putString("audioDefaultSubtitle", "Subtitle");
        arguments.putString("audioDefaultArtwork", artwork);
        page = Robolectric.buildActivity(MainActivity.class,
                MainActivityTest.pageIntent(PlayerFragment.class.getName(), arguments)).setup();
        activity = page.get();
        // 150 ms passes the 100 ms preparation delay, so playback has started by the time open
        // returns.
        play(150);
    }

    // Lets the player's clock run, then the page's progress timer tick
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            // The real-time sleep gives the progress timer time to fire. The idle that follows
            // then runs what it posted to the main looper.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shownIcon() {
        // getCreatedFromResId tells which drawable resource the play button shows, such as play,
        // pause or stop.
        return shadowOf(((ImageButton) activity.findViewById(R.id.playButton)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // play(0) runs the work posted by the click without moving the player's clock.
        play(0);
    }

    @Test
    public void opensAndPlays() {
        open(SONG, null);
        assertEquals("Title", text(R.id.titleTextView));
        assertEquals("Subtitle", text(R.id.detailTextView));
        assertEquals("Title", activity.getTitle().toString());
        assertTrue(service.get().isPlaying());
        assertEquals(R.drawable.scaudioplayer_pause_alpha, shownIcon());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        play(5000);
        // About 5.15 s played shows as 00:05. The remaining 54.85 s shows as "- 00:54", so both
        // labels truncate to whole seconds.
        assertEquals("00:05", text(R.id.positionTextView));
        assertEquals("- 00:54", text(R.id.durationTextView));
    }

    @Test
    public void controlsMoveThePlayer() {
        open(SONG, null);
        // Playing 20 s, pausing, then waiting 5 s leaves the position at 20, since a paused
        // player's clock does not move.
        play(20000);
        click(R.id.playButton);
        assertFalse(service.get().isPlaying());
        assertEquals(R.drawable.scaudioplayer_play_alpha, shownIcon());
        play(5000);
        click(R.id.playButton);
        assertTrue(service.get().isPlaying());
        assertEquals(20, service.get().getPosition() / 1000);

        // Rewind goes back 10 s (20 to 10), and each fast-forward adds 10 s (10 to 30).
        click(R.id.rewindButton);
        assertEquals(10, service.get().getPosition() / 1000);
        click(R.id.fastForwardButton);
        click(R.id.fastForwardButton);
        assertEquals(30, service.get().getPosition() / 1000);

        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // The listener is called directly with fromUser true. Progress is in milliseconds, so
        // 45000 moves the player to 45 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
        play(0);
        assertEquals(45, service.get().getPosition() / 1000);

        // Stop both halts playback and resets the position and label to zero, unlike pause.
        click(R.id.stopButton);
        assertFalse(service.get().isPlaying());
        assertEquals(0, service.get().getPosition());
        assertEquals("00:00", text(R.id.positionTextView));
        assertEquals(R.drawable.scaudioplayer_play_alpha, shownIcon());
    }

    @Test
    public void aSeekWhilePausedShowsTheNewPosition() {
        open(SONG, null);
        play(12000);
        click(R.id.playButton);
        click(R.id.fastForwardButton);
        // 12 s plus a 10 s fast-forward shows 00:22 even though the player is paused.
        assertEquals("00:22", text(R.id.positionTextView));
    }

    private Bitmap shown(int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    private void waitForCover() {
        // Retries at most 50 times, since the cover is loaded in the background and set later.
        for (int i = 0; i < 50 && ((ImageView) activity.findViewById(R.id.imageView)).getDrawable() == null; i++) {
            play(0);
        }
    }

    @Test
    public void showsTheArtworkOrTheNoCoverImage() throws IOException {
        // The artwork is 300 by 240 and sits in the app's files dir; open is given only its file
        // name.
        File artwork = new File(app.getFilesDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(artwork)) {
            Bitmap.createBitmap(300, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(SONG, "cover.png");
        waitForCover();
        assertEquals(300, shown(R.id.imageView).getWidth());
        // The background copy is 50 by 40, a sixth of each side of the cover.
        assertEquals(50, shown(R.id.backgroundImageView).getWidth());
        assertEquals(40, shown(R.id.backgroundImageView).getHeight());
        assertEquals(240, shown(R.id.imageView).getHeight());

        open(SONG, "missing.png");
        waitForCover();
        // For a file that does not exist, the page shows its no-cover image, which is 64 wide.
        assertEquals(64, shown(R.id.imageView).getWidth());

        // a load that outlives its page's context ends without a cover
        CoverLoadTask task = new CoverLoadTask(-1);
        // With its context cleared, doInBackground returns null instead of loading anything.
        task.setContext(null);
        assertNull(task.doInBackground("missing.png"));
    }

    @Test
    public void completionAndErrors() {
        open(SONG, null);
        // 61 s is past the 60 s duration, so completion stops playback and restores the play icon.
        play(61000);
        assertFalse(service.get().isPlaying());
        assertEquals(R.drawable.scaudioplayer_play_alpha, shownIcon());

        // addException makes setting this data source throw, and the page answers with a dialog
        // showing the media error string.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/broken.mp3"), new IOException("broken"));
        open("/sdcard/Music/broken.mp3", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(android.R.id.message));
        assertEquals(activity.getString(R.string.scaudioplayer_media_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // playing again tries the source again
        dialog.dismiss();
        // After the dialog is dismissed, pressing play sets the same source again, which throws
        // again and shows a new dialog.
        click(R.id.playButton);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anErrorWhilePlayingStopsThePlayer() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 100);
        // The shadow player reports MEDIA_ERROR_UNKNOWN 4 s into playback, which play(5000)
        // passes.
        failing.scheduleErrorAtOffset(4000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/fails.mp3"), failing);
        open("/sdcard/Music/fails.mp3", null);
        play(5000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(R.drawable.scaudioplayer_play_alpha, shownIcon());
        // After the error the service has left the foreground and abandoned audio focus, as well
        // as stopping.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void aStreamHidesTheSeekingControls() {
        open(STREAM, null);
        // A stream hides every seeking and time control, and its button shows the stop icon rather
        // than pause.
        for (int id : new int[]{R.id.rewindButton, R.id.stopButton, R.id.fastForwardButton, R.id.seekBar, R.id.positionTextView, R.id.durationTextView}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertTrue(service.get().isPlaying());
        assertEquals(R.drawable.scaudioplayer_stop_alpha, shownIcon());
    }

    @Test
    public void theNotificationReopensTheSameItem() {
        open(SONG, null);
        waitForCover();
        // The service posts its notification with id 1. Once the cover has loaded, the
        // notification also carries it as the large icon.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Title", shadowOf(notification).getContentTitle().toString());
        assertNotNull(notification.getLargeIcon());
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());

        // the page shown is kept, and shows the track going on in the background
        PlayerFragment shown = (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        play(12000);
        page.pause().stop();
        play(8000);
        // 150 + 12000 + 8000 ms gives about 20 s, played while the page was stopped. The reopen
        // intent reaches the existing activity, and exactly one bound connection shows the page
        // did not bind a second time.
        page.newIntent(reopen).restart().resume();
        play(150);
        assertSame(shown, activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(20, service.get().getPosition() / 1000);
        assertTrue(service.get().isPlaying());
        assertEquals("00:20", text(R.id.positionTextView));
        play(2000);
        assertEquals("00:22", text(R.id.positionTextView));

        // a track paused before leaving stays paused
        click(R.id.playButton);
        // A pause made before leaving survives stop and restart, and the position stays at 22 s.
        page.pause().stop().restart().resume();
        play(2000);
        assertFalse(service.get().isPlaying());
        assertEquals(R.drawable.scaudioplayer_play_alpha, shownIcon());
        assertEquals("00:22", text(R.id.positionTextView));

        // with the activity gone, it starts again on the same item
        FragmentInfo info = reopen.getParcelableExtra(MainActivity.ARG_PAGE_FRAGMENT_INFO);
        // The reopen intent carries the item as a serialized SCAudioPlayerItem under
        // ARG_PLAYER_ITEM. A fresh activity built from it shows the same title and keeps the
        // service playing.
        assertSame(info.getArguments().getSerializable("ARG_PLAYER_ITEM").getClass(), SCAudioPlayerItem.class);
        activity = Robolectric.buildActivity(MainActivity.class, reopen).setup().get();
        play(150);
        assertEquals("Title", text(R.id.titleTextView));
        assertTrue(service.get().isPlaying());
    }

    @Test
    public void audioFocusAndCommands() {
        open(SONG, null);
        // The listener comes from the page's last audio-focus request, so calling it imitates the
        // system changing focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // Ducking lowers the volume but keeps playing, a transient loss pauses, and regaining
        // focus resumes at full volume 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(player.getLeftVolume() < 1f);
        assertTrue(service.get().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.get().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.get().isPlaying());
        assertEquals(1f, player.getLeftVolume(), 0f);

        // Commands arrive as startCommand intents carrying the actions from PlayerActions; each
        // gets a new start id. Toggle pauses playback, fast-forward moves about 0.15 s to 10 s,
        // and rewind brings it back below 1 s.
        service.withIntent(new Intent(PlayerActions.getTogglePlayAction(app))).startCommand(0, 1);
        assertFalse(service.get().isPlaying());
        service.withIntent(new Intent(PlayerActions.getFastForwardAction(app))).startCommand(0, 2);
        assertEquals(10, service.get().getPosition() / 1000);
        service.withIntent(new Intent(PlayerActions.getRewindAction(app))).startCommand(0, 3);
        assertEquals(0, service.get().getPosition() / 1000);
        // The set-URL action with EXTRA_URL switches to the stream. After its 100 ms preparation
        // it plays with the stream's registered one-hour duration.
        service.withIntent(new Intent(PlayerActions.getSetUrlAction(app)).putExtra(SCAudioPlayerService.EXTRA_URL, STREAM)).startCommand(0, 4);
        play(150);
        assertTrue(service.get().isPlaying());
        assertEquals(3600000, service.get().getDuration());
    }
}
