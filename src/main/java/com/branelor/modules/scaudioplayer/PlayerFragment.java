/*
 * Shows and controls playback of one audio item through a bound SCAudioPlayerService. onCreate
 * builds the item from fragment arguments, then starts and binds the service. onCreateView wires
 * the buttons and seek bar to service calls, and onViewCreated syncs the controls, starts the
 * cover load and registers eleven local broadcast receivers that mirror the service's state into
 * the views. While playing, a timer polls the position every 500 ms. onDestroy undoes this:
 * receivers, cover task, playback, binding.
 */
package com.branelor.modules.scaudioplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branelor.BaseFragment;
import com.branelor.FragmentInfo;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PlayerFragment extends BaseFragment implements CoverLoadTask.CoverLoadListener {

    /**
     * View references are set in onCreateView; the receivers and refresh methods dereference them,
     * so those must run only after the view exists.
     */
    private SeekBar seekBar;
    private ImageButton rewindButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton fastForwardButton;
    private ImageView coverImage;
    private ImageView backgroundImage;
    private ProgressBar progressBar;
    private TextView positionText;
    private TextView durationText;

    /**
     * Non-null only while position polling runs; startProgressTimer replaces it and
     * stopProgressTimer cancels and clears it.
     */
    private Timer positionTimer;

    /**
     * Set in onCreate; a serialized ARG_PLAYER_ITEM argument replaces the item built from the
     * loose string arguments.
     */
    private SCAudioPlayerItem item;
    /**
     * True only when arguments were present; passed to setUrl once the service connects.
     */
    private boolean autoPlay;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; refreshControls
     * disables the transport buttons and seek bar while it is null.
     */
    private SCAudioPlayerService playerService;


    private CoverLoadTask coverLoader;
    /**
     * Last loaded cover, kept so that a cover arriving before the service connects is still handed
     * to it in onServiceConnected.
     */
    private Bitmap artwork;


    /**
     * Streams show the stop icon and files the pause icon; polling is restarted so the position
     * text advances.
     */
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (item.isStream()) {
                playButton.setImageResource(R.drawable.scaudioplayer_stop_alpha);
            } else {
                playButton.setImageResource(R.drawable.scaudioplayer_pause_alpha);
            }
            startProgressTimer();
        }
    };

    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            playButton.setImageResource(R.drawable.scaudioplayer_play_alpha);
            stopProgressTimer();
        }
    };

    /**
     * Unlike pause, stop zeroes the display: updateProgress(0, 0, 0) shows 00:00 and - 00:00 and
     * empties the seek bar.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            playButton.setImageResource(R.drawable.scaudioplayer_play_alpha);
            stopProgressTimer();
            updateProgress(0, 0, 0);
        }
    };

    /**
     * refreshControls rereads duration and state from the service; the spinner then stays visible
     * until the prepared or buffer-end action.
     */
    private BroadcastReceiver preparingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshControls();
            progressBar.setVisibility(View.VISIBLE);
        }
    };

    private BroadcastReceiver preparedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshControls();
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * One-off refresh so the seek bar shows the new position even while paused, when no timer is
     * running.
     */
    private BroadcastReceiver seekCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshProgress();
        }
    };

    /**
     * Stops polling but refreshes once so the final position is shown.
     */
    private BroadcastReceiver completeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            playButton.setImageResource(R.drawable.scaudioplayer_play_alpha);
            stopProgressTimer();
            refreshProgress();
        }
    };

    private BroadcastReceiver bufferStartReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            progressBar.setVisibility(View.VISIBLE);
        }
    };

    private BroadcastReceiver bufferEndReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Refreshes progress so the secondary bar follows the new buffer percentage.
     */
    private BroadcastReceiver bufferUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshProgress();
        }
    };

    /**
     * Builds the dialog on the hosting activity with only a message and no buttons.
     */
    private BroadcastReceiver mediaErrorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.scaudioplayer_media_error);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    /**
     * Guards unbindService so it runs only after bindPlayerService, and at most once per bind.
     */
    private boolean bound;

    /**
     * On connect, hands the service the item's URL, its title, any artwork already loaded and a
     * content intent, then syncs the controls to the service's state.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            SCAudioPlayerService.LocalBinder binder = (SCAudioPlayerService.LocalBinder) service;
            playerService = binder.getService();

            playerService.setUrl(item.getAnyMediaUri(), autoPlay);
            playerService.setTitle(item.title);
            if (artwork != null) {
                playerService.setArtwork(artwork);
            }

            // The content intent reopens this activity class showing this fragment with the same
            // item. SINGLE_TOP reuses an activity already on top instead of stacking a new one,
            // and NEW_TASK lets it start from outside an activity context.
            Bundle args = new Bundle();
            args.putSerializable("ARG_PLAYER_ITEM", item);
            FragmentInfo fi = new FragmentInfo(PlayerFragment.class.getName(), args);
            Intent intent = new Intent(getActivity(), getActivity().getClass());
            intent.putExtra("ARG_PAGE_FRAGMENT_INFO", fi);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            playerService.setContentIntent(intent);

            refreshControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Controls are disabled and zeroed until a new connection arrives.
            playerService = null;
            refreshControls();
        }
    };


    /**
     * Formats position and remaining time as mm:ss and sets the seek bar. With position 125000 ms
     * and duration 200000 ms, 2 minutes and 125 % 60 = 5 seconds give 02:05, and the remaining
     * 75000 ms give - 01:15. Minutes are not capped, so 75 minutes shows as 75:00.
     */
    private void updateProgress(int position, int duration, int buffered) {
        int pm = (int) TimeUnit.MILLISECONDS.toMinutes(position);
        int ps = (int) TimeUnit.MILLISECONDS.toSeconds(position);
        String posStr = String.format("%02d:%02d", pm, ps % 60);
        positionText.setText(posStr);
        // Remaining time until the end of the track
        long remaining = duration - position;
        int rm = (int) TimeUnit.MILLISECONDS.toMinutes(remaining);
        int rs = (int) TimeUnit.MILLISECONDS.toSeconds(remaining);
        String durStr = String.format("- %02d:%02d", rm, rs % 60);
        durationText.setText(durStr);
        seekBar.setProgress(position);
        // Secondary progress is the current position plus the buffer percentage of the bar's
        // maximum. With max 200000, progress 125000 and buffered 10 it is 145000; a larger result
        // is clamped by the bar to its maximum.
        seekBar.setSecondaryProgress(seekBar.getProgress() + (int) (seekBar.getMax() * (buffered / 100.f)));
    }

    /**
     * Forwards the bitmap at once when connected; otherwise onServiceConnected picks up the stored
     * one.
     */
    private void setArtwork(Bitmap artwork) {
        this.artwork = artwork;
        if (playerService != null) {
            playerService.setArtwork(artwork);
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; bound records that a bind call was made, so
     * unbindPlayerService knows to undo it.
     */
    private void bindPlayerService() {
        Intent intent = new Intent(getActivity(), SCAudioPlayerService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    private void unbindPlayerService() {
        if (bound) {
            getActivity().unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Cancels any running timer first, so at most one exists. The task fires at once and then
     * every 500 ms on the timer's own thread. It hops to the UI thread for the refresh and does
     * nothing while the fragment is detached from its activity.
     */
    private void startProgressTimer() {
        stopProgressTimer();
        positionTimer = new Timer();
        positionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Activity a = getActivity();
                if (a == null) {
                    return;
                }

                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshProgress();
                    }
                });
            }
        }, 0, 500);
    }

    private void stopProgressTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Full resync from the service: enables or disables the controls, starts or stops polling and
     * sets the play icon to match isPlaying, then updates the times and the bar. Without a service
     * every value is zero and the play icon is shown.
     */
    private void refreshControls() {
        int duration = 0;
        int position = 0;
        int buffered = 0;

        boolean playing = false;
        if (playerService != null) {
            setControlsEnabled(true);
            playing = playerService.isPlaying();
            duration = playerService.getDuration();
            position = playerService.getPosition();
            buffered = playerService.getBufferPercent();
        } else {
            setControlsEnabled(false);
        }
        if (playing) {
            startProgressTimer();
            if (item.isStream()) {
                playButton.setImageResource(R.drawable.scaudioplayer_stop_alpha);
            } else {
                playButton.setImageResource(R.drawable.scaudioplayer_pause_alpha);
            }
        } else {
            stopProgressTimer();
            playButton.setImageResource(R.drawable.scaudioplayer_play_alpha);
        }
        // The maximum is set before progress because the bar clamps progress to its current
        // maximum.
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        updateProgress(position, duration, buffered);
    }

    /**
     * Lighter than refreshControls: rereads only the times and buffer, leaving icons, enabled
     * state, timer and bar maximum unchanged.
     */
    private void refreshProgress() {
        int duration = 0;
        int position = 0;
        int buffered = 0;

        if (playerService != null) {
            duration = playerService.getDuration();
            position = playerService.getPosition();
            buffered = playerService.getBufferPercent();
        }
        updateProgress(position, duration, buffered);
    }

    private void setControlsEnabled(boolean enabled) {
        rewindButton.setEnabled(enabled);
        playButton.setEnabled(enabled);
        stopButton.setEnabled(enabled);
        fastForwardButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    /**
     * Polling stops while paused; onResume calls refreshControls, which restarts it only if the
     * service is playing.
     */
    @Override
    public void onPause() {
        super.onPause();

        stopProgressTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshControls();
    }

    // Initialize ui.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every view field is bound here, before onViewCreated registers the receivers that use
        // them.
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.scaudioplayer_fragment_module, container, false);

        coverImage = (ImageView) view.findViewById(R.id.imageView);
        backgroundImage = (ImageView) view.findViewById(R.id.backgroundImageView);
        rewindButton = (ImageButton) view.findViewById(R.id.rewindButton);
        playButton = (ImageButton) view.findViewById(R.id.playButton);
        stopButton = (ImageButton) view.findViewById(R.id.stopButton);
        fastForwardButton = (ImageButton) view.findViewById(R.id.fastForwardButton);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        positionText = (TextView) view.findViewById(R.id.positionTextView);
        durationText = (TextView) view.findViewById(R.id.durationTextView);

        // Streams hide rewind, stop, fast-forward, the seek bar and both time texts, leaving play
        // as the only transport control.
        if (item.isStream()) {
            rewindButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            fastForwardButton.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            positionText.setVisibility(View.GONE);
            durationText.setVisibility(View.GONE);
        }

        TextView titleText = (TextView) view.findViewById(R.id.titleTextView);
        TextView detailText = (TextView) view.findViewById(R.id.detailTextView);

        titleText.setText(item.title);
        detailText.setText(item.subTitle);

        // When not playing, setUrl with autoplay true restarts the item; when playing, pause(true)
        // is called, also for streams whose icon shows stop.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!playerService.isPlaying()) {
                    playerService.setUrl(item.getAnyMediaUri(), true);
                } else {
                    playerService.pause(true);
                }
            }
        });

        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerService.rewind();
            }
        });

        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerService.fastForward();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerService.stop();
            }
        });

        // Only user drags seek: updateProgress sets progress from code, which arrives with
        // fromUser false and so never loops back into seekTo. Polling stops during a drag so timer
        // updates do not move the thumb, and resumes on release.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (playerService == null) {
                    return;
                }
                if (fromUser) {
                    playerService.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                stopProgressTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startProgressTimer();
            }
        });

        // The spinner starts hidden until a preparing or buffer-start broadcast arrives.
        progressBar.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * Nothing changes in the view while the cover loads.
     */
    @Override
    public void onLoadStart() {

    }

    /**
     * A null cover leaves the views untouched. Otherwise the cover and the blurred thumbnail fade
     * from transparent to opaque over 200 ms after a 500 ms delay, FillAfter keeps them opaque,
     * and the cover is also passed on through setArtwork.
     */
    @Override
    public void onCoverLoaded(Bitmap cover, Bitmap thumb) {
        if (cover != null) {
            coverImage.setImageBitmap(cover);
            backgroundImage.setImageBitmap(thumb);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(200);
            alphaAnimation.setStartOffset(500);
            alphaAnimation.setFillAfter(true);
            coverImage.startAnimation(alphaAnimation);
            backgroundImage.startAnimation(alphaAnimation);

            setArtwork(cover);
        }
    }

    /**
     * Locks the host activity to portrait. The loose arguments fill a new item:
     * audioDefaultArtwork is stored both as artWork and as imageUrl, and the title is copied to
     * itemTitle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        SCAudioPlayerItem playerItem = new SCAudioPlayerItem();
        Bundle args = getArguments();
        if (args != null) {
            playerItem.title = args.getString("audioDefaultTitle");
            playerItem.subTitle = args.getString("audioDefaultSubtitle");
            playerItem.artWork = args.getString("audioDefaultArtwork");
            playerItem.imageUrl = args.getString("audioDefaultArtwork");
            playerItem.itemTitle = playerItem.title;
            playerItem.mediaUrlString = args.getString("audioUrl");
            item = playerItem;
            autoPlay = true;
        }
        if (args != null && args.getSerializable("ARG_PLAYER_ITEM") != null) {
            item = (SCAudioPlayerItem) args.getSerializable("ARG_PLAYER_ITEM");
        }

        // The service is started as well as bound, so it keeps running after this fragment unbinds
        // until something stops it.
        getActivity().startService(new Intent(getActivity(), SCAudioPlayerService.class));
        if (!bound) {
            bindPlayerService();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If the service has not connected yet, this disables the controls until
        // onServiceConnected refreshes them.
        refreshControls();
        String artWork = item.getAnyImageUrl();

        // -1 asks for the cover at its full decoded size; context and listener are set before
        // execution because the task reads them in onPreExecute and doInBackground.
        coverLoader = new CoverLoadTask(-1);
        coverLoader.setContext(getActivity());
        coverLoader.setListener(this);
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets the
        // cover load run alongside other tasks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            coverLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, artWork);
        } else {
            coverLoader.execute(artWork);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent within this process
        // reach them; each action name comes from PlayerActions.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        Context context = getActivity();

        String playAction = PlayerActions.getPlayAction(context);
        IntentFilter playIF = new IntentFilter(playAction);
        manager.registerReceiver(playReceiver, playIF);

        String pauseAction = PlayerActions.getPauseAction(context);
        IntentFilter pauseIF = new IntentFilter(pauseAction);
        manager.registerReceiver(pauseReceiver, pauseIF);

        String stopAction = PlayerActions.getStopAction(getActivity());
        IntentFilter stopIF = new IntentFilter(stopAction);
        manager.registerReceiver(stopReceiver, stopIF);

        String preparingAction = PlayerActions.getPreparingAction(context);
        IntentFilter preparingIF = new IntentFilter(preparingAction);
        manager.registerReceiver(preparingReceiver, preparingIF);

        String preparedAction = PlayerActions.getPreparedAction(context);
        IntentFilter preparedIF = new IntentFilter(preparedAction);
        manager.registerReceiver(preparedReceiver, preparedIF);

        String seekCompleteAction = PlayerActions.getSeekCompleteAction(context);
        IntentFilter seekCompleteIF = new IntentFilter(seekCompleteAction);
        manager.registerReceiver(seekCompleteReceiver, seekCompleteIF);

        String completeAction = PlayerActions.getCompleteAction(context);
        IntentFilter completeIF = new IntentFilter(completeAction);
        manager.registerReceiver(completeReceiver, completeIF);

        String bufferStartAction = PlayerActions.getBufferStartAction(context);
        IntentFilter bufferStartIF = new IntentFilter(bufferStartAction);
        manager.registerReceiver(bufferStartReceiver, bufferStartIF);

        String bufferEndAction = PlayerActions.getBufferEndAction(context);
        IntentFilter bufferEndIF = new IntentFilter(bufferEndAction);
        manager.registerReceiver(bufferEndReceiver, bufferEndIF);

        String bufferUpdateAction = PlayerActions.getBufferUpdateAction(context);
        IntentFilter bufferUpdateIF = new IntentFilter(bufferUpdateAction);
        manager.registerReceiver(bufferUpdateReceiver, bufferUpdateIF);

        String mediaErrorAction = PlayerActions.getMediaErrorAction(context);
        IntentFilter mediaErrorIF = new IntentFilter(mediaErrorAction);
        manager.registerReceiver(mediaErrorReceiver, mediaErrorIF);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);

        if (visible) {
            // Show the item title
            String title = item.itemTitle != null ? item.itemTitle : item.title;
            setTitle(title);
        }

    }

    @Override
    public void onDestroy() {
        // Unregisters the eleven receivers registered in onViewCreated.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.unregisterReceiver(playReceiver);
        manager.unregisterReceiver(pauseReceiver);
        manager.unregisterReceiver(stopReceiver);
        manager.unregisterReceiver(preparingReceiver);
        manager.unregisterReceiver(preparedReceiver);
        manager.unregisterReceiver(seekCompleteReceiver);
        manager.unregisterReceiver(completeReceiver);
        manager.unregisterReceiver(bufferStartReceiver);
        manager.unregisterReceiver(bufferEndReceiver);
        manager.unregisterReceiver(bufferUpdateReceiver);
        manager.unregisterReceiver(mediaErrorReceiver);

        // cancel(true) may interrupt the decode; once cancelled, the task does not call
        // onCoverLoaded, so no view is touched after destruction.
        if (coverLoader != null) {
            coverLoader.cancel(true);
            coverLoader = null;
        }

        // Playback is stopped while still bound, and only then is the binding released.
        if (playerService != null) {
            playerService.stop();
        }
        unbindPlayerService();

        super.onDestroy();
    }
}
