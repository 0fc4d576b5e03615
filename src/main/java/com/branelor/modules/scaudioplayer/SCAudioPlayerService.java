/*
 * Holds one MediaPlayer per URL. setUrl releases any old player and prepares a new one
 * asynchronously, and a play request made before onPrepared is deferred through playWhenPrepared.
 * Bound clients get the instance through LocalBinder, while started intents arrive as
 * PlayerActions action strings. Each state change is reported as an in-process broadcast, and the
 * foreground notification is shown only while playing. Audio focus loss either ducks the volume or
 * pauses, and pausedByFocusLoss lets focus regain resume only that kind of pause.
 */
package com.branelor.modules.scaudioplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * SCAudioPlayerService
 * Plays one media URL with MediaPlayer, started and bound; tells the player page what happens
 * through PlayerActions' broadcasts and shows a notification while it plays.
 */
public class SCAudioPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener, AudioFocusHelper.AudioFocusCallback {

    public static final String EXTRA_URL = "url";
    /**
     * Read with a default of true, so a set-url intent without this extra starts playback.
     */
    public static final String EXTRA_AUTO_PLAY = "autoPlay";

    private static final String logTag = "SCAudioPlayerService";
    private static final String CHANNEL_ID = "sc_channel_audio_player";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Rewind and fast forward jump by 10000 ms.
     */
    private static final int SKIP_MILLIS = 10000;
    private static final float DUCK_VOLUME = 0.2f;

    public class LocalBinder extends Binder {
        public SCAudioPlayerService getService() {
            return SCAudioPlayerService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private AudioFocusHelper audioFocusHelper;
    private MediaPlayer mediaPlayer;
    private String url;
    /**
     * True only between onPrepared and the next release, which always nulls mediaPlayer too, so
     * every guarded call on mediaPlayer has a player to work on.
     */
    private boolean prepared;
    private boolean playWhenPrepared;
    private boolean pausedByFocusLoss;
    private int bufferPercent;

    private String title;
    private Bitmap artwork;
    private Intent contentIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.scaudioplayer_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null, and then nothing is done.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            if (action.equals(PlayerActions.getTogglePlayAction(this))) {
                if (isPlaying()) {
                    pause(true);
                } else {
                    play();
                }
            } else if (action.equals(PlayerActions.getSetUrlAction(this))) {
                setUrl(intent.getStringExtra(EXTRA_URL), intent.getBooleanExtra(EXTRA_AUTO_PLAY, true));
            } else if (action.equals(PlayerActions.getRewindAction(this))) {
                rewind();
            } else if (action.equals(PlayerActions.getFastForwardAction(this))) {
                fastForward();
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    // The same URL resumes; a new one is prepared, then played if autoPlay
    public void setUrl(String url, boolean autoPlay) {
        // The same URL on a live player keeps its position and state; with autoPlay false nothing
        // changes at all.
        if (mediaPlayer != null && url != null && url.equals(this.url)) {
            if (autoPlay) {
                play();
            }
            return;
        }
        // release clears url and prepared before the new player is built, so no query reaches the
        // old player.
        release();
        this.url = url;
        playWhenPrepared = autoPlay;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            // Preparing is broadcast only after prepareAsync accepted the source; onPrepared
            // follows later.
            send(PlayerActions.getPreparingAction(this));
        } catch (IOException | RuntimeException e) {
            Log.e(logTag, "Can't play " + url, e);
            fail();
        }
    }

    public void setTitle(String title) {
        // When nothing is playing, updateNotification posts nothing, and the stored value appears
        // at the next play.
        this.title = title;
        updateNotification();
    }

    public void setArtwork(Bitmap artwork) {
        this.artwork = artwork;
        updateNotification();
    }

    public void setContentIntent(Intent contentIntent) {
        this.contentIntent = contentIntent;
        updateNotification();
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getBufferPercent() {
        return bufferPercent;
    }

    private void play() {
        if (!prepared) {
            // While a player is preparing, the request is kept for onPrepared; with no player at
            // all it is dropped.
            playWhenPrepared = mediaPlayer != null;
            return;
        }
        // If focus is refused, nothing starts and no play broadcast is sent.
        if (audioFocusHelper.requestFocus()) {
            pausedByFocusLoss = false;
            mediaPlayer.start();
            startForeground(NOTIFICATION_ID, buildNotification());
            send(PlayerActions.getPlayAction(this));
        }
    }

    // byUser: the listener paused, so a regained audio focus does not play again
    public void pause(boolean byUser) {
        if (isPlaying()) {
            mediaPlayer.pause();
            // false keeps the notification shown while it is out of the foreground.
            stopForeground(false);
            send(PlayerActions.getPauseAction(this));
        }
        // A pause from focus loss keeps its focus request so that onFocusGained can resume it; a
        // user pause gives focus up.
        if (byUser) {
            pausedByFocusLoss = false;
            audioFocusHelper.abandonFocus();
        }
    }

    public void rewind() {
        // For example, at 4000 ms it seeks to 0 rather than -6000.
        seekTo(Math.max(0, getPosition() - SKIP_MILLIS));
    }

    public void fastForward() {
        // For example, with duration 60000 at 55000 it seeks to 60000; unprepared, both skips do
        // nothing.
        seekTo(Math.min(getDuration(), getPosition() + SKIP_MILLIS));
    }

    // Stops and goes back to the start
    public void stop() {
        // The prepared player is kept, so play starts again from 0 without preparing again.
        if (prepared) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
        // Clearing this stops a preparation in progress from starting playback once it finishes.
        playWhenPrepared = false;
        audioFocusHelper.abandonFocus();
        stopForeground(true);
        send(PlayerActions.getStopAction(this));
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Listeners see prepared before any play broadcast that play() sends next.
        send(PlayerActions.getPreparedAction(this));
        if (playWhenPrepared) {
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player stays prepared after completion; only focus and the notification are
        // released.
        audioFocusHelper.abandonFocus();
        stopForeground(true);
        send(PlayerActions.getCompleteAction(this));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(logTag, "Media error " + what + ", " + extra + " for " + url);
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
        send(PlayerActions.getBufferUpdateAction(this));
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            send(PlayerActions.getBufferStartAction(this));
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            send(PlayerActions.getBufferEndAction(this));
        }
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        send(PlayerActions.getSeekCompleteAction(this));
    }

    @Override
    public void onFocusGained() {
        if (mediaPlayer == null) {
            return;
        }
        // Restores full volume after ducking, whether or not playback resumes.
        mediaPlayer.setVolume(1.0f, 1.0f);
        if (pausedByFocusLoss) {
            play();
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (mediaPlayer == null) {
            return;
        }
        if (canDuck) {
            // Ducking lowers the volume to 0.2 and does not pause.
            mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        } else if (isPlaying()) {
            // pause(false) leaves the flag alone, so it is set here afterwards.
            pause(false);
            pausedByFocusLoss = true;
        }
    }

    @Override
    public void onDestroy() {
        release();
        audioFocusHelper.abandonFocus();
        super.onDestroy();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Clearing url means a later setUrl with the same URL builds a fresh player.
        url = null;
        prepared = false;
        bufferPercent = 0;
    }

    // Lets go of a source that can't be played, stopped as stop() leaves it, so that playing again retries it
    private void fail() {
        release();
        audioFocusHelper.abandonFocus();
        stopForeground(true);
        // Listeners get stop first, then the media error.
        send(PlayerActions.getStopAction(this));
        send(PlayerActions.getMediaErrorAction(this));
    }

    private void send(String action) {
        // LocalBroadcastManager delivers only inside this process; the intent carries just the
        // action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void updateNotification() {
        if (isPlaying()) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.scaudioplayer_play_alpha)
                .setContentTitle(title)
                .setLargeIcon(artwork)
                .setOngoing(true);
        if (contentIntent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT means a new content intent replaces the
            // extras of the earlier pending intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
