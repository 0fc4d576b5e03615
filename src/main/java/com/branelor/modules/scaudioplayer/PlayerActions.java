/*
 * Builds the broadcast action names passed between the audio player service and its UI, each made
 * by appending a fixed suffix to the app's package name. Each getter computes its string on the
 * first call, stores it in a static field and returns the stored value afterwards, so the Context
 * is read only once per action.
 */
package com.branelor.modules.scaudioplayer;

import android.content.Context;

public class PlayerActions {
    /**
     * Static caches, null until the matching getter first runs; they live for the whole process.
     */
    private static String togglePlayAction;
    private static String playAction;
    private static String pauseAction;
    private static String stopAction;
    private static String setUrlAction;
    private static String rewindAction;
    private static String fastForwardAction;
    private static String mediaErrorAction;
    private static String preparingAction;
    private static String preparedAction;
    private static String seekCompleteAction;
    private static String bufferStartAction;
    private static String bufferEndAction;
    private static String bufferUpdateAction;
    private static String completeAction;

    /**
     * A package named p yields p.modules.scaudioplayer.ACTION_TOGGLE_PLAY; later calls return that
     * string without touching the context.
     */
    public static String getTogglePlayAction(Context context) {
        if (togglePlayAction != null) {
            return togglePlayAction;
        } else {
            togglePlayAction = context.getPackageName() + ".modules.scaudioplayer.ACTION_TOGGLE_PLAY";
            return togglePlayAction;
        }
    }

    /**
     * PlayerFragment listens for this action to switch its button to pause or stop and to start
     * progress polling.
     */
    public static String getPlayAction(Context context) {
        if (playAction != null) {
            return playAction;
        } else {
            playAction = context.getPackageName() + ".modules.scaudioplayer.ACTION_PLAY";
            return playAction;
        }
    }

    /**
     * PlayerFragment reacts by showing the play icon and stopping progress polling.
     */
    public static String getPauseAction(Context context) {
        if (pauseAction != null) {
            return pauseAction;
        } else {
            pauseAction = context.getPackageName() + ".modules.scaudioplayer.ACTION_PAUSE";
            return pauseAction;
        }
    }

    /**
     * PlayerFragment reacts as it does to pause and also resets the displayed times to zero.
     */
    public static String getStopAction(Context context) {
        if (stopAction != null) {
            return stopAction;
        } else {
            stopAction = context.getPackageName() + ".modules.scaudioplayer.ACTION_STOP";
            return stopAction;
        }
    }

    /**
     * PlayerFragment registers no receiver for this action, nor for rewind or fast-forward.
     */
    public static String getSetUrlAction(Context context) {
        if (setUrlAction != null) {
            return setUrlAction;
        } else {
            setUrlAction = context.getPackageName() + ".modules.scaudioplayer.ACTION_SET_URL";
            return setUrlAction;
        }
    }

    public static String getRewindAction(Context context) {
        if (rewindAction != null) {
            return rewindAction;
        } else {
            rewindAction = context.getPackageName() + ".modules.scaudioplayer.ACTION_REWIND";
            return rewindAction;
        }
    }

    public static String getFastForwardAction(Context context) {
        if (fastForwardAction != null) {
            return fastForwardAction;
        } else {
            fastForwardAction = context.getPackageName() + ".modules.scaudioplayer.ACTION_FAST_FORWARD";
            return fastForwardAction;
        }
    }

    /**
     * PlayerFragment answers this action with an alert dialog.
     */
    public static String getMediaErrorAction(Context context) {
        if (mediaErrorAction != null) {
            return mediaErrorAction;
        } else {
            mediaErrorAction = context.getPackageName() + ".modules.scaudioplayer.ACTION_MEDIA_ERROR";
            return mediaErrorAction;
        }
    }

    /**
     * On this action PlayerFragment refreshes its controls and shows the spinner; the prepared
     * action hides it again.
     */
    public static String getPreparingAction(Context context) {
        if (preparingAction != null) {
            return preparingAction;
        } else {
            preparingAction = context.getPackageName() + ".modules.scaudioplayer.ACTION_PREPARING";
            return preparingAction;
        }
    }

    public static String getPreparedAction(Context context) {
        if (preparedAction != null) {
            return preparedAction;
        } else {
            preparedAction = context.getPackageName() + ".modules.scaudioplayer.ACTION_PREPARED";
            return preparedAction;
        }
    }

    /**
     * Triggers a single progress refresh in PlayerFragment, which matters while polling is
     * stopped.
     */
    public static String getSeekCompleteAction(Context context) {
        if (seekCompleteAction != null) {
            return seekCompleteAction;
        } else {
            seekCompleteAction = context.getPackageName() + ".modules.scaudioplayer.ACTION_SEEK_COMPLETE";
            return seekCompleteAction;
        }
    }

    /**
     * Buffer start and end only toggle PlayerFragment's spinner; buffer update refreshes the
     * progress display.
     */
    public static String getBufferStartAction(Context context) {
        if (bufferStartAction != null) {
            return bufferStartAction;
        } else {
            bufferStartAction = context.getPackageName() + ".modules.scaudioplayer.ACTION_BUFFER_START";
            return bufferStartAction;
        }
    }

    public static String getBufferEndAction(Context context) {
        if (bufferEndAction != null) {
            return bufferEndAction;
        } else {
            bufferEndAction = context.getPackageName() + ".modules.scaudioplayer.ACTION_BUFFER_END";
            return bufferEndAction;
        }
    }

    public static String getBufferUpdateAction(Context context) {
        if (bufferUpdateAction != null) {
            return bufferUpdateAction;
        } else {
            bufferUpdateAction = context.getPackageName() + ".modules.scaudioplayer.ACTION_BUFFER_UPDATE";
            return bufferUpdateAction;
        }
    }

    /**
     * PlayerFragment shows the play icon, stops polling and refreshes progress once on this
     * action.
     */
    public static String getCompleteAction(Context context) {
        if (completeAction != null) {
            return completeAction;
        } else {
            completeAction = context.getPackageName() + ".modules.scaudioplayer.ACTION_COMPLETE";
            return completeAction;
        }
    }
}
