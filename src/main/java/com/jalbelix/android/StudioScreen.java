/*
 * Builds the studio screen in code as one vertically scrolling column of rounded panels: a header,
 * the generation form, a toolbar, an ad, the transport, a lyrics notepad and a list of per-track
 * lanes, all wired to one StudioService and its host MainActivity. A Runnable on the main thread
 * polls the service every 150 ms to move the seek bar, the clock and every waveform playhead.
 * Callers run refresh() to match button labels, enabled states and the lanes to the service's
 * busy, editing, recording and playing flags. The lanes are rebuilt only when a signature string
 * built from the tracks' mix state changes. The effects, plugins, open, export and account dialogs
 * send their slow work through service.edit and call saveQuietly so the title and lyrics typed
 * here stay with the project. Wave paints each track's peaks and turns a tap into a seek or, on a
 * vocal clip, a drag into a new clip offset.
 */
package com.jalbelix.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.function.Consumer;

import org.calvovex.PluginInformation;
import org.json.JSONObject;

/**
 * The root is a ScrollView so the column of panels can be taller than the screen. Every child view
 * is created in code, so the order of the calls in build() is the order the panels appear on
 * screen.
 */
final class StudioScreen extends ScrollView {
    /**
     * ARGB colours used for every panel, field and accent. ORANGE also marks primary buttons and
     * kick or drum lanes, and YELLOW marks snare lanes and the transport progress.
     */
    static final int BG = 0xFF0B0B0E, PANEL = 0xFF17171D, FIELD = 0xFF101014, ORANGE = 0xFFFF4C0F, YELLOW = 0xFFF7CF36, MUTED = 0xFF99999F;
    final MainActivity activity;
    final StudioService service;
    LinearLayout column, lanes;
    EditText direction, seed, bpm, key, title, lyrics;
    Spinner genre, emotion, duration;
    CheckBox planner;
    Button generate, play, record;
    SeekBar seek;
    TextView status, progress, time, credit, referenceLabel;
    /**
     * The project whose title and lyrics are bound to the two text fields. refresh() compares it
     * to service.project by identity to notice that a different project was loaded. It stays null
     * until the first refresh, so the text watchers and saveQuietly do nothing before then.
     */
    StudioProject shown;
    /**
     * The last lane signature built by refresh(). Setting it to the empty string forces the next
     * refresh to rebuild every lane.
     */
    String signature = "";
    /**
     * Identifier of attached reference audio. An empty value means none, and generate() then
     * leaves out the referenceAudio key. Tapping referenceLabel clears it.
     */
    String referenceId = "";
    /**
     * True while the user holds the transport seek bar, so that the polling tick does not move the
     * thumb out from under the finger.
     */
    boolean dragging = false;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The Wave views currently shown in the lanes. drawTracks clears and refills this list, and
     * the tick repaints each entry so its playhead follows playback.
     */
    final ArrayList<Wave> waves = new ArrayList<>();

    StudioScreen(MainActivity activity, StudioService service) {
        super(activity);
        this.activity = activity;
        this.service = service;
        setFillViewport(true);
        setBackgroundColor(BG);
        // Pads the root by the system window insets so content clears the status and navigation
        // bars. The insets are returned unconsumed, so they still reach the rest of the view tree.
        setOnApplyWindowInsetsListener((view, insets) -> {
            setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        column = vertical();
        column.setPadding(dp(12), dp(12), dp(12), dp(24));
        addView(column);
        build();
        // Starts the polling loop, which reschedules itself until close() removes every callback
        // from the handler.
        handler.post(tick);
    }

    final Runnable tick = new Runnable() {
        @Override public void run() {
            // While the service is editing, the screen skips every update but keeps rescheduling,
            // so polling resumes once the edit ends.
            if (service.editing) {
                handler.postDelayed(this, 150);
                return;
            }
            if (!dragging) {
                // Scales the play position to the seek bar's 0 to 1000 range. For example, 45 s of
                // a 180 s project gives 45 / 180 * 1000 = 250. A zero duration shows 0 instead of
                // dividing by zero.
                int value = service.project.duration() == 0
                        ? 0
                        : (int) (service.mixer.position / service.project.duration() * 1000);
                seek.setProgress(value);
                time.setText(clock(service.mixer.position) + " / " + clock(service.project.duration()));
            }
            // The progress line shows text only while the service is busy and is blanked
            // otherwise.
            progress.setText(service.busy ? service.progress() : "");
            // Waves are redrawn every tick, even when nothing changed, so each white playhead line
            // tracks mixer.position.
            for (Wave wave : waves) wave.invalidate();
            handler.postDelayed(this, 150);
        }
    };

    /**
     * Converts density-independent pixels to whole pixels, rounding to nearest by adding 0.5
     * before truncating. For example, 14 dp at a density of 2.625 gives 36.75 + 0.5, truncated to
     * 37.
     */
    int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Horizontal by LinearLayout's default orientation, with children centred vertically so labels
     * line up with buttons.
     */
    LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    GradientDrawable background(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Creates a padded rounded card, adds it to the root column at once and returns it. The order
     * of the panel() calls therefore fixes the order of the panels on screen.
     */
    LinearLayout panel() {
        LinearLayout layout = vertical();
        layout.setPadding(dp(14), dp(14), dp(14), dp(14));
        layout.setBackground(background(PANEL, 16));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(14);
        column.addView(layout, params);
        return layout;
    }

    /**
     * Adds a text label to the parent and returns it, so callers can keep it and change its text
     * later, as with status, progress, time and credit.
     */
    TextView label(LinearLayout parent, String text, int sizeSp, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setPadding(0, dp(4), 0, dp(4));
        parent.addView(view);
        return view;
    }

    /**
     * Buttons wrap their text and are a fixed 44 dp tall. Clearing both minimum widths lets short
     * labels such as "M" or "S" stay narrow, and primary buttons get the orange fill. The click
     * runs the given action and ignores the source view.
     */
    Button button(LinearLayout parent, String text, boolean primary, Runnable action) {
        Button view = new Button(activity);
        view.setText(text);
        view.setTextSize(12);
        view.setTypeface(null, Typeface.BOLD);
        view.setTextColor(Color.WHITE);
        view.setAllCaps(false);
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setPadding(dp(12), 0, dp(12), 0);
        view.setBackground(background(primary ? ORANGE : 0xFF222228, 12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(44));
        params.setMargins(dp(2), dp(4), dp(6), dp(4));
        parent.addView(view, params);
        view.setOnClickListener(source -> action.run());
        return view;
    }

    /**
     * Fields are single-line by default. The lyrics field turns that off after creation.
     */
    EditText field(LinearLayout parent, String hint) {
        EditText view = new EditText(activity);
        view.setTextSize(15);
        view.setTextColor(Color.WHITE);
        view.setHintTextColor(MUTED);
        view.setHint(hint);
        view.setSingleLine(true);
        view.setPadding(dp(12), dp(10), dp(12), dp(10));
        view.setBackground(background(FIELD, 10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(8);
        params.bottomMargin = dp(8);
        parent.addView(view, params);
        return view;
    }

    /**
     * Every spinner gets a full-width row 46 dp tall with an orange tint. Its items are the given
     * strings, in the given order.
     */
    Spinner spinner(LinearLayout parent, String[] values) {
        Spinner view = new Spinner(activity);
        view.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, values));
        view.setBackgroundTintList(ColorStateList.valueOf(ORANGE));
        parent.addView(view, new LinearLayout.LayoutParams(-1, dp(46)));
        return view;
    }

    /**
     * Wraps a row in a HorizontalScrollView with no scrollbar and returns the inner row, so long
     * toolbars scroll sideways instead of squeezing their buttons.
     */
    LinearLayout scrollingRow(LinearLayout parent) {
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout rowView = row();
        scroller.addView(rowView);
        parent.addView(scroller);
        return rowView;
    }

    /**
     * Called once from the constructor, before the tick is first posted, so every field the tick
     * reads (seek, time, progress) already exists when it runs.
     */
    void build() {
        LinearLayout header = panel();
        LinearLayout top = row();
        header.addView(top);
        View accent = new View(activity);
        accent.setBackground(background(ORANGE, 3));
        top.addView(accent, new LinearLayout.LayoutParams(dp(5), dp(58)));
        label(top, "  PULSE", 30, Color.WHITE).setTypeface(null, Typeface.BOLD);
        label(top, "  LAB", 17, ORANGE).setTypeface(null, Typeface.BOLD);
        // A weighted Space takes the leftover width and pushes the menu button to the right edge
        // of the header.
        top.addView(new Space(activity), new LinearLayout.LayoutParams(0, 1, 1));
        button(top, "⋯", false, this::accountMenu);
        // The credit line shows the email and credit count as they are at construction time.
        // refresh() rewrites it later.
        credit = label(panel(), service.email + "     " + service.credits + " credits", 13, ORANGE);

        LinearLayout controls = panel();
        LinearLayout topPickers = row();
        controls.addView(topPickers);
        LinearLayout genreBlock = vertical();
        LinearLayout emotionBlock = vertical();
        topPickers.addView(genreBlock, new LinearLayout.LayoutParams(0, -2, 1));
        topPickers.addView(emotionBlock, new LinearLayout.LayoutParams(0, -2, 1));
        label(genreBlock, "GENRE", 11, MUTED);
        // The position of each label here must match the entry at the same index of the families
        // array in generate(), which turns the selected position into the request's family value.
        genre = spinner(genreBlock, new String[]{
                "Hip Hop/Trap/Rap", "Boom-Bap", "Drill", "R&B", "Pop", "Country",
                "Rock", "EDM", "House", "Funk", "Afrobeats", "Amapiano", "Reggaeton",
                "Lo-Fi", "Jazz", "Gospel", "Phonk", "Jersey Club", "UK Garage",
                "Drum & Bass", "Dancehall"});
        label(emotionBlock, "EMOTION", 11, MUTED);
        emotion = spinner(emotionBlock, new String[]{
                "Confident", "Happy", "Dark", "Romantic", "Sad", "Energetic",
                "Chill", "Aggressive", "Uplifting"});
        label(controls, "SONG / ARTIST", 11, MUTED);
        direction = field(controls, "Reference song or artist");
        LinearLayout actions = row();
        controls.addView(actions);
        generate = button(actions, "GENERATE", true, this::generate);
        // Does nothing while there are no tracks. When playback is stopped and a vocal track is
        // armed, it asks the activity to record. Otherwise it toggles playback.
        play = button(actions, "PLAY", false, () -> {
            if (service.project.tracks.isEmpty()) return;
            activity.start();
            if (!service.playing && !service.armedTrackId.isEmpty()) activity.record();
            else service.toggle();
        });
        button(actions, "EXPORT", false, this::exportMenu);
        LinearLayout selectors = scrollingRow(controls);
        label(selectors, "BPM", 11, MUTED);
        LinearLayout tempo = vertical();
        selectors.addView(tempo, new LinearLayout.LayoutParams(dp(65), -2));
        // BPM is optional. An empty field means Auto, and generate() then sends no bpm key.
        bpm = field(tempo, "Auto");
        bpm.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        label(selectors, "KEY", 11, MUTED);
        LinearLayout musicalKey = vertical();
        selectors.addView(musicalKey, new LinearLayout.LayoutParams(dp(65), -2));
        key = field(musicalKey, "Auto");
        LinearLayout lengthBlock = vertical();
        selectors.addView(lengthBlock, new LinearLayout.LayoutParams(dp(125), -2));
        // These labels line up with the seconds array in generate(). Selecting index 3 makes 180
        // sec the default.
        duration = spinner(lengthBlock, new String[]{"30 sec", "60 sec", "90 sec", "180 sec"});
        duration.setSelection(3);
        status = label(controls, service.status, 12, MUTED);
        progress = label(controls, "", 12, ORANGE);
        LinearLayout advanced = vertical();
        // Starts hidden. The options button below flips it between GONE and VISIBLE.
        advanced.setVisibility(GONE);
        button(controls, "Generation options  ⌄", false, () ->
                advanced.setVisibility(advanced.getVisibility() == GONE ? VISIBLE : GONE));
        controls.addView(advanced);
        planner = new CheckBox(activity);
        planner.setText("Arrange full song");
        planner.setChecked(true);
        advanced.addView(planner);
        // An empty seed field makes generate() pick a random seed.
        seed = field(advanced, "Seed (random)");
        seed.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);

        LinearLayout studio = panel();
        LinearLayout toolbar = scrollingRow(studio);
        button(toolbar, "SAVE", false, () -> save(true));
        button(toolbar, "OPEN", false, () -> open(false));
        // Undo and redo go through service.edit like other project changes, rather than changing
        // the project straight from the click handler.
        button(toolbar, "UNDO", false, () -> service.edit(() -> service.project.undo()));
        button(toolbar, "REDO", false, () -> service.edit(() -> service.project.redo()));
        button(toolbar, "HISTORY", false, () -> open(true));
        // Ignored while busy or editing. Tapping while recording pauses the service, which stops
        // the take. Otherwise a new vocal track is added.
        record = button(toolbar, "ADD REC", false, () -> {
            if (service.busy || service.editing) return;
            if (service.recording) service.pause();
            else service.addVocalTrack();
        });
        button(toolbar, "LEARN AUDIO", false, () -> activity.pick(null, false));
        referenceLabel = label(studio, "", 12, YELLOW);
        // Tapping the reference line detaches the reference audio and blanks the label.
        referenceLabel.setOnClickListener(view -> {
            referenceId = "";
            referenceLabel.setText("");
        });
        LinearLayout effects = scrollingRow(studio);
        label(effects, "MASTER MIX FX", 12, YELLOW);
        // Every effect button opens the same master effects dialog. The label only names the
        // section the user is looking for.
        for (String effect : new String[]{"FX", "EQ", "COMP", "DELAY", "REVERB", "LIMIT"}) {
            button(effects, effect, false, () -> fx(null));
        }
       button(effects, "PLUGINS", false, this::plugins);

// The ad image is loaded from the app's assets. If loading fails, the panel keeps only its
// caption.
LinearLayout ad = panel();
label(ad, "AD                                                 Tap to open", 11, YELLOW);
ImageView adImage = new ImageView(activity);
// try-with-resources closes the asset stream. Any failure is swallowed, so a missing image never
// stops the screen from being built.
try (InputStream stream = activity.getAssets().open("studio-ad.png")) {
    adImage.setImageBitmap(BitmapFactory.decodeStream(stream));
} catch (Exception ignored) {
}
adImage.setAdjustViewBounds(true);
ad.addView(adImage, new LinearLayout.LayoutParams(-1, -2));
// Opens a fixed web page with an ACTION_VIEW intent handled outside the app.
adImage.setOnClickListener(view ->
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pulselab.example"))));

LinearLayout transport = panel();
        transport.setBackground(background(0xFF2B250B, 10));
        title = field(transport, "Untitled beat");
        time = label(transport, "0:00 / 0:00", 13, Color.WHITE);
        seek = new SeekBar(activity);
        // The transport uses per-mille resolution, the same 0 to 1000 scale the tick writes into
        // it.
        seek.setMax(1000);
        seek.setProgressTintList(ColorStateList.valueOf(YELLOW));
        transport.addView(seek);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar view, int value, boolean user) {
                // Only user drags update the preview clock. The tick's own setProgress calls
                // arrive with user set to false and are ignored here.
                if (user) {
                    // Maps the thumb back to seconds. For example, 500 of a 180 s project gives
                    // 500 * 180 / 1000 = 90, shown as 1:30.
                    time.setText(clock(value * service.project.duration() / 1000)
                            + " / " + clock(service.project.duration()));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar view) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar view) {
                // The actual seek happens only on release. The flag is cleared afterwards, so the
                // tick resumes from the new position.
                service.seek(view.getProgress() * service.project.duration() / 1000);
                dragging = false;
            }
        });
        // Stop means pause and then rewind to zero.
        button(transport, "■ STOP", false, () -> {
            service.pause();
            service.seek(0);
        });

        LinearLayout lyricsPanel = panel();
        LinearLayout lyricsContent = vertical();
        lyricsContent.setVisibility(GONE);
        button(lyricsPanel, "LYRICS NOTEPAD  ⌄", false, () ->
                lyricsContent.setVisibility(lyricsContent.getVisibility() == GONE ? VISIBLE : GONE));
        lyricsPanel.addView(lyricsContent);
        label(lyricsContent, "Write while your beat plays. Save keeps the beat, mix and lyrics together on this phone.", 12, MUTED);
        lyrics = field(lyricsContent, "Write your lyrics…");
        lyrics.setSingleLine(false);
        lyrics.setMinLines(6);
        // Each keystroke is written straight into the shown project, so the in-memory project
        // already holds the current lyrics before any save.
        lyrics.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int before, int count) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                if (shown != null) shown.lyrics = value.toString();
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        // The title field is kept in sync with the project name the same way.
        title.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int before, int count) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                if (shown != null) shown.name = value.toString();
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        button(lyricsContent, "Save beat & lyrics", true, () -> save(true));

        lanes = vertical();
        column.addView(lanes);
        // Retry does nothing unless there is a current job id, because the service needs that job
        // to reload the beat.
        button(column, "RETRY DOWNLOAD · FREE", false, () -> {
            if (!service.job.isEmpty()) {
                activity.start();
                service.retry();
            }
        });
        label(column, "Reloads this same beat without another credit charge.", 12, MUTED);
        label(column, "PULSE Lab · Android Studio", 12, MUTED);
    }

   /**
    * While a generation is running, the button becomes a cancel action behind a confirmation
    * dialog, and no new request is built.
    */
   void generate() {
        if (service.busy) {
            new AlertDialog.Builder(activity)
                    .setMessage("Cancel this generation? Cancellation does not refund credits.")
                    .setPositiveButton("Cancel generation", (dialog, which) -> service.cancel())
                    .setNegativeButton("Keep generating", null)
                    .show();
            return;
        }
        if (service.busy || service.editing || service.recording) return;
        try {
            // Saves the current title and lyrics first, so they survive the project being replaced
            // by the new generation.
            saveQuietly();
            // Indexed by the genre spinner position, so this array must stay the same length and
            // order as the spinner's labels.
            String[] families = {
                    "trap", "boombap", "drill", "rnb", "pop", "country", "rock",
                    "edm", "house", "funk", "afrobeats", "amapiano", "reggaeton",
                    "lofi", "jazz", "gospel", "phonk", "jersey", "ukg",
                    "dnb", "dancehall"};
            // Joins the emotion label and the free text, so choosing Dark and typing an artist
            // sends "Dark. " followed by that text.
            JSONObject request = new JSONObject()
                    .put("family", families[genre.getSelectedItemPosition()])
                    .put("direction", emotion.getSelectedItem() + ". " + direction.getText())
                    .put("duration", new int[]{30, 60, 90, 180}[duration.getSelectedItemPosition()])
                    .put("planner", planner.isChecked())
                    .put("seed", seed.getText().length() == 0
                            ? new Random().nextInt(Integer.MAX_VALUE)
                            : Integer.parseInt(seed.getText().toString()));
            // Tempo is checked here, not only on the server. Values from 60 to 200 inclusive are
            // sent. Anything outside that range is thrown as an IOException, which reaches the
            // same error path as a parse failure, so nothing is sent.
            if (bpm.getText().length() > 0) {
                int requestedTempo = Integer.parseInt(bpm.getText().toString());
                if (requestedTempo < 60 || requestedTempo > 200) {
                    throw new IOException("BPM must be between 60 and 200");
                }
                request.put("bpm", requestedTempo);
            }
            if (key.getText().length() > 0) request.put("key", key.getText().toString());
            if (!referenceId.isEmpty()) request.put("referenceAudio", referenceId);
            // The activity is started before the request is handed to the service.
            activity.start();
            service.generate(request);
        } catch (Exception error) {
            activity.error(error);
        }
    }

    /**
     * Matches labels, enabled states and lanes to the service's current flags. Call it on the main
     * thread whenever the service reports a change.
     */
    void refresh() {
        status.setText(service.status);
        progress.setText(service.busy ? service.progress() : "");
        credit.setText((service.email.isEmpty() ? "Signed in" : service.email) + "     " + service.credits + " credits");
        generate.setText(service.busy ? "CANCEL" : "GENERATE");
        // While busy, the button acts as cancel and stays enabled only if a job id exists to
        // cancel. It is always disabled during editing or recording.
        generate.setEnabled(!service.editing && !service.recording && (!service.busy || !service.job.isEmpty()));
        play.setText(service.playing ? "PAUSE" : "PLAY");
        play.setEnabled(!service.editing && !service.busy && !service.project.tracks.isEmpty());
        record.setText(service.recording ? "STOP REC" : "ADD REC");
        // During an edit, the lanes are disabled and left as they are. Rebuilding is put off until
        // a later refresh after editing ends.
        if (service.editing) {
            enableTree(lanes, false);
            return;
        }
        // Lanes are rebuilt only when the armed track or a track's mix state changes.
        StringBuilder signatureBuilder = new StringBuilder(service.armedTrackId);
        // The signature covers id, source, gain, mute, solo and offset for every track, plus the
        // armed track id. A change to any of these rebuilds the lanes, including a fader drag once
        // refresh runs again.
        for (StudioProject.Track track : service.project.tracks) {
            signatureBuilder.append(track.id).append(track.source)
                    .append(track.db).append(track.mute).append(track.solo).append(track.offset);
        }
        String next = signatureBuilder.toString();
        // Identity, not equality, decides that a new project was loaded. shown is assigned before
        // setText, so the text watchers write the loaded values back into the new project rather
        // than the old one. Clearing the signature forces a full rebuild.
        if (shown != service.project) {
            shown = service.project;
            title.setText(shown.name);
            lyrics.setText(shown.lyrics);
            signature = "";
        }
        // Enabled states are applied both before and after a rebuild, because drawTracks creates
        // fresh views that start out enabled.
        enableTree(lanes, !service.busy && !service.editing && !service.recording);
        if (!next.equals(signature)) {
            signature = next;
            drawTracks();
            enableTree(lanes, !service.busy && !service.editing && !service.recording);
        }
    }

    /**
     * Walks the whole view tree depth-first, so every nested button, fader and wave in a lane gets
     * the same enabled state.
     */
    void enableTree(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                enableTree(group.getChildAt(index), enabled);
            }
        }
    }

    /**
     * Rebuilds every lane from scratch and refills waves to match. With no tracks, an empty-studio
     * message is shown instead.
     */
    void drawTracks() {
        lanes.removeAllViews();
        waves.clear();
        if (service.project.tracks.isEmpty()) {
            label(lanes, "Your studio is ready", 22, Color.WHITE);
            label(lanes, "Generate a beat or open a saved project to start mixing.", 14, MUTED);
            return;
        }
        for (StudioProject.Track track : service.project.tracks) {
            LinearLayout lane = vertical();
            lane.setBackground(background(PANEL, 14));
            lane.setPadding(dp(12), dp(12), dp(12), dp(12));
            LinearLayout.LayoutParams laneParams = new LinearLayout.LayoutParams(-1, -2);
            laneParams.bottomMargin = dp(12);
            lanes.addView(lane, laneParams);
            // The lane colour comes from the track name, so tracks with similar names share a
            // colour.
            int color = color(track.name);
            LinearLayout header = scrollingRow(lane);
            TextView name = label(header, "⌄ " + track.name, 13, color);
            name.setTypeface(null, Typeface.BOLD);
            // Takes an undo checkpoint before flipping the flag, so undo restores the previous
            // state. The refresh then sees a new signature and redraws the button with its marker.
            button(header, track.mute ? "M ●" : "M", false, () -> {
                service.project.checkpoint();
                track.mute = !track.mute;
                refresh();
            });
            button(header, track.solo ? "S ●" : "S", false, () -> {
                service.project.checkpoint();
                track.solo = !track.solo;
                refresh();
            });
            if (track.vocal) {
                // The arm button is drawn as primary (orange) while this track is the armed one.
                button(header, service.armedTrackId.equals(track.id) ? "ARMED" : "ARM",
                        service.armedTrackId.equals(track.id), () -> service.armVocal(track));
            }
            button(header, "FX", false, () -> fx(track));
            // Only drum tracks offer sample replacement. Every track offers MIDI editing and a
            // solo WAV render.
            if (track.drum()) button(header, "SAMPLE", false, () -> activity.pick(track, true));
            button(header, "MIDI", false, () -> MidiEditor.open(activity, service, track));
            button(header, "WAV", false, () -> render(track));
            LinearLayout volume = row();
            lane.addView(volume);
            TextView value = label(volume, String.format(Locale.US, "%.1f dB", track.db), 11, Color.WHITE);
            // The fader maps progress 0 to 420 onto -36 to +6 dB in 0.1 dB steps. For example, 0
            // dB sits at (0 + 36) * 10 = 360.
            SeekBar fader = new SeekBar(activity);
            fader.setMax(420);
            fader.setProgress((int) ((track.db + 36) * 10));
            fader.setProgressTintList(ColorStateList.valueOf(color));
            volume.addView(fader, new LinearLayout.LayoutParams(dp(100), dp(44)));
            fader.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar view, int progress, boolean user) {
                    if (user) {
                        // Inverts the mapping above. For example, progress 300 gives 300 / 10 - 36
                        // = -6.0 dB, written to the track at once.
                        track.db = progress / 10f - 36;
                        value.setText(String.format(Locale.US, "%.1f dB", track.db));
                    }
                }
                // One checkpoint is taken per drag gesture, not one per step, so a single undo
                // reverts the whole fader move.
                @Override public void onStartTrackingTouch(SeekBar view) { service.project.checkpoint(); }
                @Override public void onStopTrackingTouch(SeekBar view) {}
            });
            // The Wave keeps the peaks array it is given here. Vocal lanes also get the clip,
            // which turns on dragging and offset drawing.
            Wave wave = new Wave(activity, track.audio.peaks, color, service);
            if (track.vocal) {
                wave.clip = track;
                label(lane, "Seek, ARM, then PLAY to record. Drag the clip to move it. Use headphones.", 11, MUTED);
            }
            volume.addView(wave, new LinearLayout.LayoutParams(0, dp(44), 1));
            waves.add(wave);
            LinearLayout details = vertical();
            lane.addView(details);
            details.setVisibility(GONE);
            // Tapping the track name shows or hides its details row.
            name.setOnClickListener(view -> details.setVisibility(
                    details.getVisibility() == GONE ? VISIBLE : GONE));
            LinearLayout importRow = scrollingRow(details);
            button(importRow, "REPLACE AUDIO", false, () -> activity.pick(track, false));
            // Restores the track's original source and decodes it again into the project's pcm
            // folder. Inside service.edit, a checkpoint comes first so undo can bring back the
            // replaced audio.
            button(importRow, "ORIGINAL", false, () -> service.edit(() -> {
                service.project.checkpoint();
                track.source = track.original;
                track.audio = PcmAudio.decode(track.source, new File(service.project.directory, "pcm"));
            }));
            label(details, track.drum()
                    ? "Estimated drum part: frequency bands may contain bleed. Sample and MIDI hit timing may need correction."
                    : "Replace Audio swaps this whole lane; Original restores it.", 11, MUTED);
        }
    }

    /**
     * Opens the stock effects editor for one track, or for the master bus when track is null. It
     * pauses playback and takes one checkpoint on opening, so the whole session of slider moves is
     * undone as one step. Controls write into the settings object immediately.
     */
    void fx(StudioProject.Track track) {
        if (service.busy || service.editing || service.recording) return;
        service.pause();
        service.project.checkpoint();
        StudioDsp.Settings settings = track == null ? service.project.master : track.fx;
        LinearLayout content = vertical();
        content.setPadding(dp(18), dp(12), dp(18), dp(16));
        content.setBackgroundColor(PANEL);
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(content);
        toggle(content, "Bypass effects", settings.bypass, value -> settings.bypass = value);
        label(content, "STOCK EQ", 14, ORANGE);
        slider(content, "Low · 120 Hz", settings.low, -18, 18, value -> settings.low = value);
        slider(content, "Mid band", settings.mid, -18, 18, value -> settings.mid = value);
        slider(content, "High · 8 kHz", settings.high, -18, 18, value -> settings.high = value);
        label(content, "STOCK COMPRESSOR", 14, ORANGE);
        toggle(content, "Enabled", settings.compressor, value -> settings.compressor = value);
        slider(content, "Threshold dB", settings.threshold, -40, 0, value -> settings.threshold = value);
        slider(content, "Ratio", settings.ratio, 1, 12, value -> settings.ratio = value);
        label(content, "STOCK SPACE & LIMITER", 14, ORANGE);
        slider(content, "Reverb %", settings.reverb, 0, 70, value -> settings.reverb = value);
        slider(content, "Delay %", settings.delay, 0, 70, value -> settings.delay = value);
        toggle(content, "Peak limiter", settings.limiter, value -> settings.limiter = value);
        button(content, "Installed plugins", false, () -> plugins(track));
        // Done saves the project quietly. The changed settings are already in the project model
        // because every control wrote to them as it moved.
        new AlertDialog.Builder(activity)
                .setTitle(track == null ? "MASTER MIX FX" : track.name + " FX")
                .setView(scroller)
                .setPositiveButton("Done", (dialog, value) -> saveQuietly())
                .show();
    }

    /**
     * A labelled switch that starts at the given value and passes every later change to the
     * listener.
     */
    void toggle(LinearLayout parent, String text, boolean value, Consumer<Boolean> listener) {
        Switch view = new Switch(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setChecked(value);
        parent.addView(view);
        view.setOnCheckedChangeListener((button, checked) -> listener.accept(checked));
    }

    /**
     * Maps the value linearly onto a 0 to 1000 bar. For example, EQ from -18 to 18 at 0 starts at
     * 500, and dragging to 750 gives -18 + 36 * 750 / 1000 = 9.0, passed to the listener and shown
     * with one decimal.
     */
    void slider(LinearLayout parent, String text, float value, float minimum, float maximum, Consumer<Float> listener) {
        TextView labelView = label(parent, String.format(Locale.US, "%s   %.1f", text, value), 13, Color.WHITE);
        SeekBar bar = new SeekBar(activity);
        bar.setMax(1000);
        bar.setProgress((int) ((value - minimum) / (maximum - minimum) * 1000));
        parent.addView(bar);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar view, int progress, boolean user) {
                if (user) {
                    float next = minimum + (maximum - minimum) * progress / 1000;
                    listener.accept(next);
                    labelView.setText(String.format(Locale.US, "%s   %.1f", text, next));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar view) {}
            @Override public void onStopTrackingTouch(SeekBar view) {}
        });
    }
/**
 * Shortcut used by the master PLUGINS button: a null track means the master rack.
 */
void plugins() {
        plugins(null);
    }
    void plugins(StudioProject.Track track) {
    // Returns early when the activity is going away, so no dialog or receiver is attached to a
    // dying activity. It also refuses while any long service action is running.
    if (activity.isFinishing() || activity.isDestroyed()
            || service.busy || service.editing || service.recording) {
        return;
    }
        service.pause();
        // Chooses the master rack or the track's own rack. Every action below changes this one
        // rack.
        PluginRack rack = (track == null ? service.project.master : track.fx).plugins;
        LinearLayout content = vertical();
        content.setPadding(dp(18), dp(12), dp(18), dp(16));
        content.setBackgroundColor(PANEL);
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(content);
        label(content, "Stock effects stay available. Add up to four AAP V4 stereo effects.", 14, MUTED);
        // Created before the slot list is built, so the remove and move handlers can dismiss it
        // before reopening the dialog with the new order.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(track == null ? "Master plugins" : track.name + " plugins")
                .setView(scroller)
                .setPositiveButton("Done", (done, value) -> saveQuietly())
                .create();
        // Loops over a copy, so the list can change later without disturbing this pass. The
        // display number comes from the slot's current index plus one.
        for (PluginRack.Slot slot : new ArrayList<>(rack.slots)) {
            label(content, (rack.slots.indexOf(slot) + 1) + ". " + slot.name + " · "
                    + slot.category, 16, ORANGE);
            toggle(content, "Bypass insert", slot.bypass, value -> {
                service.project.checkpoint();
                slot.bypass = value;
                saveQuietly();
            });
            // Each parameter slider writes its value straight into the slot.
            for (PluginRack.Parameter parameter : slot.parameters) {
                slider(content, parameter.name, (float) parameter.value,
                        (float) parameter.min, (float) parameter.max,
                        value -> parameter.value = value.floatValue());
            }
            LinearLayout actions = row();
            content.addView(actions);
            // Removing a slot checkpoints, saves and then reopens the whole dialog, because the
            // numbered list and the move buttons depend on slot positions.
            button(actions, "REMOVE", false, () -> {
                service.project.checkpoint();
                rack.slots.remove(slot);
                saveQuietly();
                dialog.dismiss();
                plugins(track);
            });
            // Only slots after the first get MOVE UP. The handler looks up the index again when
            // clicked, then swaps the slot with the one before it.
            if (rack.slots.indexOf(slot) > 0) {
                button(actions, "MOVE UP", false, () -> {
                    service.project.checkpoint();
                    int position = rack.slots.indexOf(slot);
                    Collections.swap(rack.slots, position, position - 1);
                    saveQuietly();
                    dialog.dismiss();
                    plugins(track);
                });
            }
        }
        LinearLayout available = vertical();
        content.addView(available);
        // Clears and refills the list of installable plugins. It is used by the initial scan, the
        // SCAN button and package-change broadcasts.
        Runnable scan = () -> {
            available.removeAllViews();
            if (!AndroidPlugins.supported()) {
                label(available, "Added plugins require Android 10 or later.", 14, MUTED);
                return;
            }
            try {
                PluginInformation[] plugins = AndroidPlugins.scan();
                if (plugins.length == 0) {
                    label(available,
                            "No compatible AAP V4 effects installed. iPhone AUv3 and desktop VST/AU plugins cannot run on Android.",
                            14, MUTED);
                }
                // A category heading is printed only when the category differs from the one
                // before. Headings therefore group runs of consecutive plugins in scan order and
                // can repeat if a category comes back later.
                String category = "";
                for (PluginInformation plugin : plugins) {
                    String fallback = PluginRack.category(plugin.getDisplayName()
                            + " " + plugin.getCategory());
                    if (!fallback.equals(category)) {
                        category = fallback;
                        label(available, category, 16, ORANGE);
                    }
                    // Adding a plugin closes this dialog, then inspects and inserts the plugin
                    // inside service.edit. The project is saved only if it has a directory, and
                    // the second callback reopens the dialog so the new slot appears.
                    Button add = button(available, "+ " + plugin.getDisplayName(), false, () -> {
                        dialog.dismiss();
                        service.edit(() -> {
                            PluginRack.Slot installed = AndroidPlugins.inspect(plugin);
                            service.project.checkpoint();
                            rack.add(installed);
                            if (service.project.directory != null) service.project.save();
                        }, () -> plugins(track));
                    });
                    // Add buttons are disabled once the rack holds four slots. The count is read
                    // when the list is built.
                    add.setEnabled(rack.slots.size() < PluginRack.LIMIT);
                }
            } catch (Exception error) {
                label(available, "Plugin scan failed: " + error.getMessage(), 14, MUTED);
            }
        };
        button(content, "SCAN PLUGINS", false, scan);
        // Rescan whenever a package is installed, removed or updated while the dialog is open.
        BroadcastReceiver changes = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scan.run();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        // The receiver is registered only while this dialog exists. The dismiss listener below
        // unregisters it, so each open and close pair stays balanced.
        activity.registerReceiver(changes, filter);
        dialog.setOnDismissListener(item -> {
            activity.unregisterReceiver(changes);
            saveQuietly();
        });
        // Scans once before showing, so the list is filled when the dialog appears.
        scan.run();
        dialog.show();
    }

    /**
     * Copies the title and lyrics fields into the shown project. It writes to disk only when the
     * project has a directory. A failed save becomes the service status text instead of an error
     * dialog, and nothing happens during an edit.
     */
    void saveQuietly() {
        if (shown == null || service.editing) return;
        shown.name = title.getText().toString();
        shown.lyrics = lyrics.getText().toString();
        if (shown.directory != null) {
            try {
                shown.save();
            } catch (Exception error) {
                service.status = "Could not save project: " + error.getMessage();
            }
        }
    }

    /**
     * Does nothing for a project that has no directory yet. With history set, it also writes a
     * snapshot named by the current time in milliseconds under the project's history folder, which
     * open(true) lists later.
     */
    void save(boolean history) {
        if (service.project.directory == null) return;
        saveQuietly();
        service.edit(() -> {
            service.project.save();
            if (history) {
                File folder = new File(service.project.directory, "history");
                folder.mkdirs();
                TextFiles.writeString(new File(folder, System.currentTimeMillis() + ".json").toPath(),
                        service.project.snapshot());
            }
            // runOnUiThread keeps the toast on the main thread, wherever service.edit runs this
            // block.
            activity.runOnUiThread(() -> Toast.makeText(
                    activity, "Beat, mix and lyrics saved", Toast.LENGTH_SHORT).show());
        });
    }

    /**
     * Lists either the project folders under service.folder that contain project.json, or every
     * saved history snapshot across all projects. Blocked while the service is busy.
     */
    void open(boolean historyOnly) {
        if (service.busy || service.editing || service.recording) return;
        saveQuietly();
        ArrayList<File> files = new ArrayList<>();
        File[] folders = service.folder.listFiles(File::isDirectory);
        if (folders != null) {
            for (File folder : folders) {
                if (historyOnly) {
                    File[] snapshots = new File(folder, "history")
                            .listFiles(file -> file.getName().endsWith(".json"));
                    if (snapshots != null) files.addAll(Arrays.asList(snapshots));
                } else if (new File(folder, "project.json").isFile()) files.add(folder);
            }
        }
        // Sorts newest first by file modification time.
        files.sort((first, second) -> Long.compare(second.lastModified(), first.lastModified()));
        String[] labels = new String[files.size()];
        for (int index = 0; index < labels.length; index++) {
            File file = files.get(index);
            // Each entry reads the saved name from the JSON and adds the modification time. If the
            // file cannot be read or parsed, the bare file name is shown.
            try {
                JSONObject project = new JSONObject(TextFiles.readString(
                        (historyOnly ? file : new File(file, "project.json")).toPath()));
                labels[index] = project.optString("name", file.getName()) + " · "
                        + new SimpleDateFormat("MMM d, HH:mm", Locale.US).format(new Date(file.lastModified()));
            } catch (Exception error) {
                labels[index] = file.getName();
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(historyOnly ? "PROJECT HISTORY" : "OPEN PROJECT")
                .setItems(labels, (dialog, choice) -> {
                    File selected = files.get(choice);
                    if (historyOnly) {
                        service.edit(() -> {
                            StudioProject restored = new StudioProject();
                            // Snapshots live at project/history/millis.json, so going up two
                            // parents gives the project folder the restored project should save
                            // back into.
                            restored.directory = selected.getParentFile().getParentFile();
                            restored.restore(TextFiles.readString(selected.toPath()));
                            // The new project and its job are swapped in on the main thread. The
                            // play position goes back to zero, and the job id, which is the
                            // project folder's name, is stored in preferences under the account
                            // key before listeners are told.
                            activity.runOnUiThread(() -> {
                                service.project = restored;
                                service.mixer.position = 0;
                                service.remember(restored.directory.getName());
                            });
                        });
                    } else {
                        service.open(selected);
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Renders the full mix, or one solo track, to a WAV in the cache folder and hands it to the
     * activity to export. Characters outside letters, digits, underscore and dash are replaced, so
     * "Lead Vox #2" becomes Lead_Vox__2.wav.
     */
    void render(StudioProject.Track solo) {
        saveQuietly();
        service.edit(() -> {
            File output = new File(activity.getCacheDir(),
                    (solo == null ? "PULSE-Lab-Mix"
                            : solo.name.replaceAll("[^a-zA-Z0-9_-]", "_")) + ".wav");
            StudioMixer.export(service.project, solo, output);
            activity.runOnUiThread(() -> activity.export(output));
        });
    }

    void exportMenu() {
        ArrayList<File> files = new ArrayList<>();
        // Besides the rendered mix, it offers audio and MIDI files saved in the project folder,
        // matching the extension regardless of case.
        if (service.project.directory != null) {
            File[] saved = service.project.directory.listFiles(file -> file.isFile()
                    && file.getName().matches("(?i).+\\.(wav|mp3|mid|midi)$"));
            if (saved != null) files.addAll(Arrays.asList(saved));
        }
        String[] options = new String[files.size() + 1];
        options[0] = "Render WAV with your mix and FX";
        for (int index = 0; index < files.size(); index++) {
            options[index + 1] = "Original: " + files.get(index).getName();
        }
        new AlertDialog.Builder(activity)
                .setTitle("EXPORT")
                .setItems(options, (dialog, choice) -> {
                    // Option 0 is always the render, so later choices are shifted by one to index
                    // into files.
                    if (choice == 0) render(null);
                    else activity.export(files.get(choice - 1));
                })
                .setNegativeButton("Close", null)
                .show();
    }

    void accountMenu() {
        // Choices are matched by position, so the order of these labels must match the index
        // checks in the handler.
        new AlertDialog.Builder(activity)
                .setItems(new String[]{
                        "Beat notifications",
                        "Notification settings",
                        "Refresh account",
                        "Unsubscribe from marketing",
                        "Sign out",
                        "Delete account"
                }, (dialog, choice) -> {
                    if (choice == 0) activity.permission();
                    else if (choice == 1) activity.startActivity(
                            new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                    else if (choice == 2) {
                        saveQuietly();
                        activity.authenticate();
                    } else if (choice == 3) {
                        // The opt-out request runs on the activity's io executor. Success and
                        // failure are both sent back to the main thread for the toast or error
                        // dialog.
                        activity.io.execute(() -> {
                            try {
                                Api.request("/v1/marketing/opt-out", new JSONObject(), activity.token);
                                activity.runOnUiThread(() -> Toast.makeText(
                                        activity, "Marketing preference updated", Toast.LENGTH_SHORT).show());
                            } catch (Exception error) {
                                activity.runOnUiThread(() -> activity.error(error));
                            }
                        });
                    } else if (choice == 4) activity.signOut();
                    else if (choice == 5) activity.deleteAccount();
                })
                .show();
    }

    /**
     * Matches substrings in a fixed order, and the first match wins. "Snare Drum" is therefore
     * orange, because drum is tested before snare, and any unmatched name gets the purple default.
     */
    static int color(String name) {
        String value = name.toLowerCase(Locale.US);
        if (value.contains("kick") || value.contains("drum")) return ORANGE;
        if (value.contains("snare")) return YELLOW;
        if (value.contains("hat")) return 0xFF3FCBBB;
        if (value.contains("bass")) return 0xFF428DFF;
        if (value.contains("rec") || value.contains("vocal")) return 0xFF42D2E8;
        return 0xFFB48AEF;
    }

    /**
     * Formats whole minutes and zero-padded seconds, dropping any fraction. For example, 125.7 s
     * shows as 2:05.
     */
    static String clock(double seconds) {
        return String.format(Locale.US, "%d:%02d", (int) seconds / 60, (int) seconds % 60);
    }

    /**
     * Stores the generation form in a Bundle, so it can be rebuilt with restoreForm.
     */
    void saveForm(Bundle out) {
        out.putInt("genre", genre.getSelectedItemPosition());
        out.putInt("emotion", emotion.getSelectedItemPosition());
        out.putInt("duration", duration.getSelectedItemPosition());
        out.putString("direction", direction.getText().toString());
        out.putString("bpm", bpm.getText().toString());
        out.putString("key", key.getText().toString());
        out.putString("seed", seed.getText().toString());
        out.putString("reference", referenceId);
        out.putBoolean("planner", planner.isChecked());
    }

    /**
     * Missing keys fall back to the form's defaults: index 0 for genre and emotion, 180 sec for
     * duration, and Arrange full song checked. The reference label is set again only when a
     * reference id was saved.
     */
    void restoreForm(Bundle in) {
        genre.setSelection(in.getInt("genre"));
        emotion.setSelection(in.getInt("emotion"));
        duration.setSelection(in.getInt("duration", 3));
        direction.setText(in.getString("direction", ""));
        bpm.setText(in.getString("bpm", ""));
        key.setText(in.getString("key", ""));
        seed.setText(in.getString("seed", ""));
        referenceId = in.getString("reference", "");
        if (!referenceId.isEmpty()) referenceLabel.setText("Reference audio attached · Clear");
        planner.setChecked(in.getBoolean("planner", true));
    }

    /**
     * Removes every pending callback on the handler, which stops the tick loop for good.
     */
    void close() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Draws one lane's waveform with a white playhead across the whole project length. With clip
     * set, the peaks are placed at the clip's offset and the view can be dragged to move the clip.
     */
    static final class Wave extends View {
        final float[] peaks;
        final int color;
        final StudioService service;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        StudioProject.Track clip;
        float dragX;
        double dragOffset;

        Wave(Context context, float[] peaks, int color, StudioService service) {
            super(context);
            this.peaks = peaks;
            this.color = color;
            this.service = service;
            setContentDescription("Track waveform. Tap to seek.");
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setColor(FIELD);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 8, 8, paint);
            paint.setColor(color);
            // Places a clip's start in proportion to its offset. For example, an offset of 30 s in
            // a 120 s project starts a quarter of the way across. Math.max(1, ...) avoids dividing
            // by a zero duration.
            float start = clip == null ? 0
                    : (float) (clip.offset / Math.max(1, service.project.duration()) * getWidth());
            // Clip width follows the clip's share of the project length but never falls below 24
            // px, so short takes stay visible and can still be grabbed.
            float width = clip == null ? getWidth()
                    : Math.max(24, (float) (clip.audio.duration() / Math.max(1, service.project.duration()) * getWidth()));
            // Spreads the peaks evenly across the width and leaves a one-pixel gap between bars.
            // For example, 300 px and 150 peaks give 2 px per bar, drawn 1 px wide.
            float bar = width / Math.max(1, peaks.length);
            for (int index = 0; index < peaks.length; index++) {
                // Each bar is at least 2 px tall and centred vertically, so silent stretches still
                // show a thin line.
                float height = Math.max(2, peaks[index] * getHeight());
                float x = start + index * bar;
                canvas.drawRect(x, (getHeight() - height) / 2, x + Math.max(1, bar - 1),
                        (getHeight() + height) / 2, paint);
            }
            paint.setColor(Color.WHITE);
            // The playhead is drawn across the full view for every lane, clip or not, and stays at
            // zero while the project has no duration.
            float playhead = service.project.duration() <= 0 ? 0
                    : (float) (service.mixer.position / service.project.duration() * getWidth());
            canvas.drawRect(playhead, 0, playhead + 2, getHeight(), paint);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // A disabled lane, while busy, editing or recording, takes the touch and does nothing.
            if (!isEnabled()) return true;
            if (clip != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dragX = event.getX();
                    dragOffset = clip.offset;
                    // Stops the surrounding scroll views from taking over the gesture, so a
                    // horizontal drag moves the clip rather than scrolling.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    // The clip moves only on release, by the pixel distance turned into seconds.
                    // For example, 60 px on a 300 px wide view of a 180 s project adds 60 / 300 *
                    // 180 = 36 s to the starting offset.
                    service.moveVocal(clip, dragOffset + (event.getX() - dragX)
                            / Math.max(1, getWidth()) * service.project.duration());
                    performClick();
                }
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
                // The tap's x position is clamped to a 0 to 1 fraction of the width before being
                // scaled to seconds, so taps past either edge seek to the start or the end.
                service.seek(Math.max(0, Math.min(1, event.getX() / getWidth()))
                        * service.project.duration());
            }
            return true;
        }

        /**
         * Overridden so touch handling and accessibility clicks go through the standard click
         * path, and it always reports the click as handled.
         */
        @Override public boolean performClick() {
            super.performClick();
            return true;
        }
    }
}
