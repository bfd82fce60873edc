/*
 * Reads queued text aloud with the platform TextToSpeech engine and exposes that speech as media
 * playback through a MediaSessionCompat and a media-style notification. A bound client calls
 * setContent to register its controller callback and the current item, fills the queue with
 * enqueue or replaceUtterances, then calls play. A single PlaybackState field drives everything:
 * play moves to PLAYING only when the engine has initialised, audio focus is held and the queue is
 * non-empty, otherwise it parks in WANT_TO_PLAY, which the engine init listener and an audio-focus
 * gain retry later. Speaking and stopping run on a single-thread executor, and the progress
 * listener pauses once the last queued utterance id finishes. Media buttons, notification actions
 * and start intents with PLAY, PAUSE or PLAY_PAUSE all end in play, pause or resetPlayback.
 */
package com.ralmetec.dailycuriosity.tts;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.BitmapCache;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.RemoteConfigManager;
import com.ralmetec.dailycuriosity.util.TextFormats;
import com.ralmetec.dailycuriosity.util.VersionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextToSpeechService extends Service implements AudioManager.OnAudioFocusChangeListener
{
    public static final String TAG = TextToSpeechService.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy, so resetActive can reach the running service
     * without binding; volatile so a reader on another thread sees the latest instance.
     */
    private static volatile TextToSpeechService sInstance = null;
    /**
     * onCreate checks the default engine's package against this list, and a match turns on the
     * SSML markup added in enqueue and speakUtterance.
     */
    @NonNull
    private static final ArrayList<String> ALLOWED_ENGINES = new ArrayList<String>()
    {{
        add("com.google.android.tts");
    }};
    /**
     * Prepared strings in speaking order; each entry's index becomes its utterance id in
     * speakFrom. The methods that touch it (enqueue, replaceUtterances, setContent, speakFrom) are
     * synchronized on the service.
     */
    @NonNull
    private final ArrayList<String> queue = new ArrayList<>();
    @NonNull
    private final Runnable stopTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Null check is needed because onDestroy shuts the executor down, which does not stop
            // a task that is already running, and then nulls tts.
            if (null != tts)
                tts.stop();
        }
    };
    @NonNull
    private final Runnable speakTask = new Runnable()
    {
        @Override
        public void run()
        {
            restartSpeech();
        }
    };
    /**
     * Attached to the engine in play and detached in setState, so progress callbacks only arrive
     * while playback is active.
     */
    @NonNull
    private final ProgressListener progressListener = new ProgressListener();
    private String voiceName;
    private String localeName;
    private float speechRate;
    /**
     * -1 marks the duration as not yet computed; enqueue resets it to -1 each time the word count
     * changes.
     */
    private float cachedDuration;
    private float pitch;
    /**
     * Remote-config words-per-minute rate used as the divisor in getDuration.
     */
    private int wordsPerMinute;
    /**
     * Written by the init listener on the engine's callback thread, so it is volatile.
     */
    private volatile boolean ttsReady;
    private volatile boolean hasAudioFocus;
    private volatile PlaybackState state;
    private boolean usesSsml;
    /**
     * Counts the words of the spoken text currently queued; it feeds getDuration.
     */
    private volatile int wordCount;
    @Nullable
    private volatile ContentApi currentContent;
    @Nullable
    private TextToSpeech tts;
    private AudioManager audioManager;
    @Nullable
    private MediaSessionCompat mediaSession;
    @Nullable
    private MediaControllerCompat.Callback controllerCallback;
    private PendingIntent contentIntent;
    private BroadcastReceiver noisyReceiver;
    /**
     * Set through setForegroundIntent; while it is false, updateNotification removes the
     * notification whatever the state.
     */
    private volatile boolean keepForeground;
    /**
     * A single thread keeps speakTask and stopTask in submission order, so a stop submitted after
     * a play cannot overtake it.
     */
    private ExecutorService executor;
    @NonNull
    private final TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener()
    {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onInit(int status)
        {
            boolean didNotInit = false;
            if (status == TextToSpeech.SUCCESS)
            {
                // Going back to CREATED makes the next play take the CREATED path and request
                // audio focus again.
                if (state == PlaybackState.ERROR)
                    state = PlaybackState.CREATED;
                ttsReady = true;

                // LANG_MISSING_DATA and LANG_NOT_SUPPORTED are the two failure codes; any other
                // result counts as English being usable.
                int result = tts.isLanguageAvailable(Locale.ENGLISH);
                if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED)
                {
                    applyVoice(voiceName);
                    tts.setPitch(pitch);
                    tts.setSpeechRate(speechRate);

                    if (!VersionUtils.isPreLollipop())
                    {
                        final AudioAttributes attributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build();

                        tts.setAudioAttributes(attributes);
                    }

                    // A play that was requested before the engine was ready ends in WANT_TO_PLAY,
                    // and this call picks it up now.
                    if (state == PlaybackState.WANT_TO_PLAY)
                        play();
                }
                else
                    didNotInit = true;
            }
            else
                didNotInit = true;

            if (didNotInit)
            {
                ttsReady = false;
                state = PlaybackState.ERROR;
                updatePlaybackState();
                updateNotification();
            }
        }
    };

    /**
     * Static entry point that needs no binding; it does nothing when no service instance is alive.
     */
    public static void resetActive()
    {
        if (null != sInstance)
            sInstance.resetPlayback();
    }

    /**
     * The fields are initialised before the TextToSpeech constructor because its init listener
     * reads state, voiceName, pitch and speechRate.
     */
    @Override
    public void onCreate()
    {
        sInstance = this;

        wordCount = 0;
        cachedDuration = -1;
        ttsReady = false;
        state = PlaybackState.CREATED;
        executor = Executors.newSingleThreadExecutor();

        final Context applicationContext = getApplicationContext();
        final FirebaseRemoteConfig config = RemoteConfigManager.getInstance().getRemoteConfig();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);

        voiceName = config.getString("tts_voice");
        localeName = config.getString("tts_locale");
        wordsPerMinute = (int) config.getLong("tts_wpm_rate");
        // Both preferences are stored as strings, with defaults of 0.95 for rate and 0.9 for
        // pitch; Float.parseFloat throws NumberFormatException on text that is not a number.
        speechRate = Float.parseFloat(prefs.getString("preference_content_listening_speed", "0.95"));
        pitch = Float.parseFloat(prefs.getString("preference_content_listening_pitch", "0.9"));

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        final ComponentName eventReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        // The current time is appended to the session tag, so each service instance gets a
        // distinct tag.
        mediaSession = new MediaSessionCompat(this,
                "Curiosity Topic TTS" + System.currentTimeMillis(),
                eventReceiver,
                null);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSessionCompat.Callback()
        {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent)
            {
                // Delegating to the compat base class turns media key events into the onPlay,
                // onPause and onStop calls below.
                final boolean result = super.onMediaButtonEvent(mediaButtonEvent);

                return result;
            }

            @Override
            public void onPlay()
            {
                play();
            }

            @Override
            public void onPause()
            {
                pause();
            }

            @Override
            public void onSkipToNext()
            {
            }

            @Override
            public void onSkipToPrevious()
            {
            }

            @Override
            public void onFastForward()
            {
            }

            @Override
            public void onRewind()
            {
            }

            @Override
            public void onStop()
            {
                resetPlayback();
            }
        });

        tts = new TextToSpeech(applicationContext, initListener);
        // The engine chosen by the constructor is the default engine, so its package decides SSML
        // use for the life of the service.
        usesSsml = ALLOWED_ENGINES.contains(tts.getDefaultEngine());

        // Fires on ACTION_AUDIO_BECOMING_NOISY, for example when headphones are unplugged. It is
        // registered only when play enters PLAYING and unregistered when setState or onDestroy
        // leaves that state.
        noisyReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                pause();
            }
        };

        // Publishes STATE_NONE to the session; keepForeground is still false here, so
        // updateNotification makes sure no notification is showing.
        updatePlaybackState();
        updateNotification();
    }

    @Override
    public void onDestroy()
    {
        // The receiver is registered only while PLAYING, so only that state unregisters it;
        // PLAYING falls through into the empty default.
        switch (state)
        {
            case PLAYING:
                unregisterReceiver(noisyReceiver);
            default:
            {
                // Do nothing.
            }
        }

        // STOPPED and keepForeground false are set while mediaSession still exists, so the session
        // gets its final state and the notification is cancelled before the session is released.
        state = PlaybackState.STOPPED;
        keepForeground = false;
        updatePlaybackState();
        updateNotification();

        mediaSession.setActive(false);
        audioManager.abandonAudioFocus(this);

        // shutdownNow drops queued tasks but does not stop a running one, which is why stopTask
        // checks tts for null.
        executor.shutdownNow();
        executor = null;

        tts.stop();
        mediaSession.release();
        mediaSession = null;
        tts.shutdown();
        tts = null;
        queue.clear();
        ttsReady = false;

        audioManager.abandonAudioFocus(this);
        hasAudioFocus = false;
        controllerCallback = null;
        currentContent = null;

        sInstance = null;
        state = PlaybackState.STOPPED;

        super.onDestroy();
    }

    /**
     * handleIntent forwards ACTION_MEDIA_BUTTON key events, including those from the notification,
     * to the session callback; the plain PLAY, PAUSE and PLAY_PAUSE actions are handled directly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent)
        {
            MediaButtonReceiver.handleIntent(mediaSession, intent);

            final String action = intent.getAction();
            if ("PLAY".equals(action))
                play();
            else if ("PAUSE".equals(action))
                pause();
            else if ("PLAY_PAUSE".equals(action))
                playPause();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder is returned on each bind; getService hands the caller this same instance,
        // so the caller must be in the same process.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    /**
     * A gain retries a deferred play, and a permanent loss pauses. A transient loss only clears
     * the flag without stopping speech, so a later play from PAUSED asks for focus again.
     */
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                hasAudioFocus = true;
                if (state == PlaybackState.WANT_TO_PLAY)
                    play();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                hasAudioFocus = false;
                if (state == PlaybackState.PLAYING || state == PlaybackState.WANT_TO_PLAY)
                    pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                hasAudioFocus = false;
                break;
        }
    }

    /**
     * Estimated length in seconds. The word arithmetic is integer: 300 words at 150 wpm gives
     * 300*60/150 = 120, and 100 words at 130 wpm gives 6000/130 = 46, not 46.15. The value is
     * cached until the next enqueue.
     */
    public float getDuration()
    {
        if (-1 == cachedDuration)
            cachedDuration = (wordCount * 60) / wordsPerMinute;

        return cachedDuration;
    }

    /**
     * Clears the queue so the new content starts empty. The metadata and notification are
     * refreshed 500 ms later on the caller's handler, and that refresh reads whatever
     * currentContent is at that moment.
     */
    public synchronized void setContent(@NonNull MediaControllerCompat.Callback controllerCallback, @NonNull ContentApi content, @NonNull Handler handler)
    {
        // The earlier controller callback is unregistered before the new one is registered, also
        // when the content is the same, so only the latest caller gets updates.
        if (null != this.controllerCallback)
            mediaSession.getController().unregisterCallback(this.controllerCallback);

        queue.clear();
        currentContent = content;
        this.controllerCallback = controllerCallback;
        mediaSession.getController().registerCallback(controllerCallback, handler);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                updateMetadata();
                updateNotification();
            }
        }, 500L);
    }

    /**
     * Unregisters the given callback and forgets the content but leaves the queue, so a later play
     * would still speak the old utterances.
     */
    public void clearController(@NonNull MediaControllerCompat.Callback controllerCallback)
    {
        currentContent = null;
        this.controllerCallback = null;
        mediaSession.getController().unregisterCallback(controllerCallback);
    }

    /**
     * Skips an utterance whose display text is empty. Words are counted from the cleaned spoken
     * text before any markup is added. Under SSML, type 0 gets a one-second pause after it and
     * type 1 is wrapped in emphasis. For example, "The sun rises" of type 0 adds 3 words and
     * queues "The sun rises <break time="1s" />".
     */
    public synchronized void enqueue(Utterance utterance)
    {
        if (TextUtils.isEmpty(utterance.getText()))
            return;

        final String text = utterance.getSpokenText();

        // The first utterance after the queue was cleared starts a new word count.
        if (queue.isEmpty())
            wordCount = 0;


        wordCount += TextUtils.isEmpty(text) ? 0 : text.split("\\s+").length;
        cachedDuration = -1;

        String preparedText = text;
        if (usesSsml)
        {
            switch (utterance.getType())
            {
                case 0:
                {
                    preparedText += " <break time=\"1s\" />";
                }
                break;
                case 1:
                {
                    preparedText = " <emphasis> " + text + " </emphasis>";
                }
                break;
                default:
                    break;
            }

        }

        queue.add(preparedText);
    }

    /**
     * Because the queue is cleared first, the first enqueue sees it empty and resets wordCount, so
     * the count and the duration cover only the new list.
     */
    public synchronized void replaceUtterances(List<Utterance> utterances)
    {
        queue.clear();
        for (Utterance utterance : utterances)
            enqueue(utterance);
    }

    public void play()
    {
        switch (state)
        {
            // Focus is requested when leaving CREATED, and from PAUSED after a loss. If it is denied, the state stays
            // CREATED; if it is granted, the case falls through into the shared resume logic.
            case CREATED:
            {
                final int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);

                if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result)
                {
                    hasAudioFocus = true;
                    mediaSession.setActive(true);
                }
                else
                    return;
            }
            case PAUSED:
            case WANT_TO_PLAY:
            {
                // A PAUSED session may have lost focus permanently, so focus is asked for again
                // here; if it is denied, the check below defers playback.
                if (state == PlaybackState.PAUSED && !hasAudioFocus
                        && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN))
                    hasAudioFocus = true;
                // Any missing precondition parks the state in WANT_TO_PLAY, which the session
                // shows as buffering. Engine init and a focus gain retry it, but enqueue does not,
                // so content added later needs another play call.
                if (!ttsReady || !hasAudioFocus || queue.isEmpty())
                {
                    state = PlaybackState.WANT_TO_PLAY;
                    updatePlaybackState();
                    updateNotification();
                }
                else
                {
                    state = PlaybackState.PLAYING;
                    updatePlaybackState();
                    updateNotification();
                    // Registered only on entering PLAYING, matching the unregister calls in
                    // setState and onDestroy.
                    registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                    tts.setOnUtteranceProgressListener(progressListener);
                    executor.execute(speakTask);
                }
            }
            break;
        }
    }

    /**
     * STOPPED and ERROR match no case, so the toggle ignores them.
     */
    public void playPause()
    {
        switch (state)
        {
            case PLAYING:
            case WANT_TO_PLAY:
                pause();
                break;
            case CREATED:
            case PAUSED:
                play();
                break;
        }
    }

    public void pause()
    {
        setState(PlaybackState.PAUSED);
    }

    /**
     * Only a change from PLAYING stops the engine and unregisters the noisy receiver; PAUSED and
     * WANT_TO_PLAY just publish the new state. From CREATED, STOPPED or ERROR no case matches, so
     * the state stays as it was; for example, pause() in CREATED leaves CREATED.
     */
    public void setState(@NonNull PlaybackState newState)
    {
        switch (state)
        {
            case PLAYING:
            {
                state = newState;
                // Stop the engine on the executor thread.
                executor.execute(stopTask);
                unregisterReceiver(noisyReceiver);
                /* fall through */
            }
            case PAUSED:
            case WANT_TO_PLAY:
            {
                state = newState;
                updatePlaybackState();
                updateNotification();
                // Drops foreground status but keeps the notification if one is posted;
                // updateNotification has already cancelled it for STOPPED.
                stopForeground(false);
                // With the listener detached, callbacks from speech that was just stopped no
                // longer reach ProgressListener.
                tts.setOnUtteranceProgressListener(null);
            }
        }
    }

    /**
     * After setState publishes STOPPED, a ready engine moves the state back to CREATED without
     * republishing it, so the next play requests focus again. The empty QUEUE_FLUSH utterance with
     * id "-1" discards anything the engine still holds, and that id never equals 0 in
     * ProgressListener.
     */
    private void resetPlayback()
    {
        setState(PlaybackState.STOPPED);

        if (ttsReady)
        {
            state = PlaybackState.CREATED;
            speakUtterance("", TextToSpeech.QUEUE_FLUSH, -1);
        }
    }

    private void restartSpeech()
    {
        speakFrom(0);
    }

    /**
     * The first utterance uses QUEUE_FLUSH to replace anything the engine is still speaking, and
     * the rest use QUEUE_ADD. With three entries it speaks id "0" with flush, then "1" and "2"
     * with add. An index at or past the size speaks nothing. Being synchronized, it cannot
     * interleave with enqueue.
     */
    private synchronized void speakFrom(int index)
    {
        assert state == PlaybackState.PLAYING;

        final int size = queue.size();

        if (size > index)
        {
            String text = queue.get(index);

            speakUtterance(text, TextToSpeech.QUEUE_FLUSH, index);

            ++index;
            for (; index < size; index++)
            {
                text = queue.get(index);
                speakUtterance(text, TextToSpeech.QUEUE_ADD, index);
            }
        }
    }

    /**
     * The content is cast to TopicApi so its callToAction fills the artist line. The hero image is
     * looked up in the bitmap cache under the prefixed "topic-hero" key, and the album line is set
     * only when the content has a tag label.
     */
    private void updateMetadata()
    {
        if (null == mediaSession || null == currentContent)
            return;

        final String key = ImageLoader.prefixedKeyFor("topic-hero", currentContent);
        final String tag = currentContent.getPreferredTagLabel();
        final BitmapCache cache = BitmapCache.getInstance(getApplicationContext());
        final Bitmap heroImage = cache.getBitmap(key);

        final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, ((TopicApi) currentContent).callToAction)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentContent.getTitle())
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, heroImage);
        // The value is getDuration() converted to milliseconds.
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (long) (getDuration() * 1000));
        if (null != tag)
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, tag);

        mediaSession.setMetadata(builder.build());
    }

    /**
     * PAUSED advertises ACTION_PLAY and every other state ACTION_PAUSE, alongside the play/pause
     * toggle and the fixed action set. The position is reported as unknown, and speechRate (for
     * example 0.95) is passed as the playback speed.
     */
    private void updatePlaybackState()
    {
        if (null == mediaSession)
            return;

        long capabilities = PlaybackStateCompat.ACTION_PLAY_PAUSE;
        if (state == PlaybackState.PAUSED)
            capabilities |= PlaybackStateCompat.ACTION_PLAY;
        else
            capabilities |= PlaybackStateCompat.ACTION_PAUSE;

        final PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setActions(capabilities
                        | PlaybackStateCompat.ACTION_FAST_FORWARD
                        | PlaybackStateCompat.ACTION_REWIND
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_STOP)
                .setState(state.playbackStateCode, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        speechRate, SystemClock.elapsedRealtime())
                .build();

        mediaSession.setPlaybackState(playbackState);
    }

    /**
     * Notification id 1 is shared by every branch. PAUSED leaves foreground but reposts the
     * notification, WANT_TO_PLAY and PLAYING run in the foreground, and ERROR and STOPPED cancel
     * it. CREATED matches no case, so nothing changes.
     */
    private void updateNotification()
    {
        final NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());

        if (keepForeground)
        {
            switch (state)
            {
                case PAUSED:
                {
                    stopForeground(false);
                    manager.notify(1, buildNotification());
                    break;
                }
                case WANT_TO_PLAY:
                case PLAYING:
                {
                    startForeground(1, buildNotification());
                    break;
                }
                case ERROR:
                case STOPPED:
                {
                    stopForeground(true);
                    manager.cancel(1);
                    break;
                }
            }
        }
        else
        {
            stopForeground(true);
            manager.cancel(1);
        }
    }

    /**
     * Acts only when a current voice exists and its lower-cased name differs from preferredVoice,
     * so the configured name must be lower case to match. Among offline voices an exact name wins
     * at once; otherwise the last voice whose name starts with localeName is used. Returns true
     * only if a voice was set, and caught errors are logged and reported.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean applyVoice(@Nullable String preferredVoice)
    {
        try
        {
            final Voice currentVoice = tts.getVoice();
            if (null != currentVoice && !currentVoice.getName().toLowerCase().equals(preferredVoice))
            {
                Voice localeVoice = null;
                Set<Voice> voices = tts.getVoices();

                for (Voice v : voices)
                {
                    if (!v.isNetworkConnectionRequired())
                    {
                        final String curVoice = v.getName().toLowerCase();

                        if (curVoice.equals(preferredVoice))
                        {
                            tts.setVoice(v);
                            return true;
                        }
                        else if (curVoice.startsWith(localeName))
                            localeVoice = v;
                    }
                }

                if (null != localeVoice)
                {
                    tts.setVoice(localeVoice);
                    return true;
                }
            }
        }
        catch (NullPointerException | IllegalArgumentException | NoSuchMethodError e)
        {
            Log.e(TAG, "setVoice", e);
            Crashlytics.log(Log.ERROR, "setVoice", e.getMessage());
        }

        return false;
    }

    /**
     * Stores the tap intent used by buildNotification, copies the background flag into
     * keepForeground, and reapplies the notification rules for the current state.
     */
    public void setForegroundIntent(boolean background, PendingIntent contentIntent)
    {
        this.contentIntent = contentIntent;
        keepForeground = background;
        updateNotification();
    }

    /**
     * The utterance id is the queue position as a string, which ProgressListener parses back. SSML
     * text is wrapped in a speak document with xml:lang en-US. Before Nougat the HashMap overload
     * of speak is used, and on Nougat and later the Bundle overload with the same id.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void speakUtterance(String text, int queueMode, int position)
    {
        final String key = String.valueOf(position);

        if (usesSsml)
        {
            text = "<?xml version=\"1.0\"?>"
                    + "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" "
                    + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                    + "xsi:schemaLocation=\"http://www.w3.org/2001/10/synthesis http://www.w3.org/TR/speech-synthesis/synthesis.xsd\" "
                    + "xml:lang=\"en-US\">"
                    + text
                    + "</speak>";
        }

        if (VersionUtils.isPreNougat())
        {
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, key);

            //noinspection deprecation
            tts.speak(text, queueMode, params);
        }
        else
        {
            final Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, key);
            tts.speak(text, queueMode, params, key);
        }
    }

    /**
     * In ERROR the notification has no actions or media style. Otherwise the first action is Pause
     * or Play depending on the state, and the second is Stop; both are shown in compact view. The
     * flags are assigned outright, which replaces any flags the builder had set.
     */
    private Notification buildNotification()
    {
        final NotificationCompat.Builder builder = buildNotificationBuilder(getApplicationContext(), mediaSession);

        builder.setContentIntent(contentIntent)
                .setWhen(0L)
                .setSmallIcon(R.drawable.logo_mark);

        if (state != PlaybackState.ERROR)
        {
            if (state == PlaybackState.WANT_TO_PLAY || state == PlaybackState.PLAYING)
                builder.addAction(buildAction(R.drawable.ic_stop_white_36dp, "Pause", KeyEvent.KEYCODE_MEDIA_PAUSE));
            else
                builder.addAction(buildAction(android.R.drawable.ic_media_play, "Play", KeyEvent.KEYCODE_MEDIA_PLAY));

            builder.addAction(buildAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", KeyEvent.KEYCODE_MEDIA_STOP));
            builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1)
                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(buildMediaButtonIntent(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_STOP)));
        }
        final Notification notification = builder.build();

        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        return notification;
    }

    /**
     * Fills the text and icon from the session's metadata. Before updateMetadata has run there is
     * no metadata, so an empty description is used; swiping the notification away sends a stop
     * key.
     */
    private static NotificationCompat.Builder buildNotificationBuilder(Context context, MediaSessionCompat mediaSession)
    {
        final MediaControllerCompat mediaController = mediaSession.getController();
        final MediaMetadataCompat metadata = mediaController.getMetadata();
        final MediaDescriptionCompat description = null != metadata ? metadata.getDescription()
                : new MediaDescriptionCompat.Builder().build();

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder
                .setContentInfo(description.getSubtitle())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(mediaController.getSessionActivity())
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setDeleteIntent(buildMediaButtonIntent(context, KeyEvent.KEYCODE_MEDIA_STOP));
        return builder;
    }

    private NotificationCompat.Action buildAction(int resId, String title, int mediaKeyCode)
    {
        final PendingIntent buttonIntent = buildMediaButtonIntent(getApplicationContext(), mediaKeyCode);

        return new NotificationCompat.Action.Builder(resId, title, buttonIntent).build();
    }

    /**
     * Broadcasts ACTION_MEDIA_BUTTON, limited to this package, with an ACTION_DOWN key event. The
     * key code is also the request code because PendingIntent matching ignores extras, so each key
     * would otherwise reuse the first PendingIntent created.
     */
    private static PendingIntent buildMediaButtonIntent(Context context, int mediaKeyCode)
    {
        final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(context.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, mediaKeyCode));

        return PendingIntent.getBroadcast(context, mediaKeyCode, intent, 0);
    }

    /**
     * Maps each internal state to the session state code that updatePlaybackState publishes;
     * WANT_TO_PLAY is shown to controllers as buffering.
     */
    enum PlaybackState
    {
        CREATED(PlaybackStateCompat.STATE_NONE),
        WANT_TO_PLAY(PlaybackStateCompat.STATE_BUFFERING),
        PLAYING(PlaybackStateCompat.STATE_PLAYING),
        PAUSED(PlaybackStateCompat.STATE_PAUSED),
        STOPPED(PlaybackStateCompat.STATE_STOPPED),
        ERROR(PlaybackStateCompat.STATE_ERROR);

        public final int playbackStateCode;

        PlaybackState(int pbc)
        {
            playbackStateCode = pbc;
        }
    }

    /**
     * Keeps the raw text, which enqueue checks for emptiness, and a spoken version cleaned once at
     * construction; type selects the SSML treatment in enqueue.
     */
    public static class Utterance
    {
        @Nullable
        private final String text;
        @Nullable
        private final String spokenText;
        private final int type;

        public Utterance(@Nullable String text, int type)
        {
            this.text = text;
            this.type = type;
            spokenText = cleanText(text);
        }

        @Nullable
        public String getText()
        {
            return text;
        }

        @Nullable
        public String getSpokenText()
        {
            return spokenText;
        }

        public int getType()
        {
            return type;
        }

        @Nullable
        private String cleanText(String text)
        {
            // Empty input gives null, but enqueue already skips utterances whose raw text is
            // empty. The ampersand rule leaves entities such as &lt; or &#39; alone because of the
            // negative lookahead, so "Salt & pepper" becomes "Salt and pepper".
            if (TextUtils.isEmpty(text))
                return null;
            else
            {
                // Removes a nested italic/bold "related:" link block, turns & and &amp; into
                // "and", and strips double quotes. The result is then reduced from HTML to plain,
                // trimmed text.
                text = text.replaceAll("(?i)<(i|b)><(i|b)>related\\:\\s?<a.*<\\/a><\\/(i|b)><\\/(i|b)>", "")
                        .replaceAll("&(amp;|(?!#?\\w+;))", "and")
                        .replaceAll("(\")*", "");

                return TextFormats.fromHtml(text).toString().trim();
            }
        }
    }

    public class LocalBinder extends Binder
    {
        public TextToSpeechService getService()
        {
            return TextToSpeechService.this;
        }
    }

    /**
     * Parses utterance ids back into queue positions. Id 0 marks the start and records the queue
     * size, and the id one below that size marks the end; for a queue of 4, playback pauses after
     * id "3".
     */
    private class ProgressListener extends UtteranceProgressListener
    {
        /**
         * Captured when id 0 starts, so entries added during speech do not move the end marker.
         */
        private volatile int queueSizeAtStart;

        @Override
        public void onStart(String utteranceId)
        {
            if (Integer.valueOf(utteranceId) == 0)
            {
                queueSizeAtStart = queue.size();
                if (null != currentContent)
                    CuriosityAnalytics.getInstance(getApplicationContext()).trackTopicTtsStarted(currentContent);
            }
        }

        @Override
        public void onDone(String utteranceId)
        {
            // Utterance ids run from 0 to size - 1, so the last one ends playback.
            if (Integer.valueOf(utteranceId) == queueSizeAtStart - 1)
            {
                pause();
                if (null != currentContent)
                    CuriosityAnalytics.getInstance(getApplicationContext()).trackTopicTtsStopped(currentContent);
            }
        }

        @Override
        public void onError(String utteranceId)
        {
        }
    }
}
