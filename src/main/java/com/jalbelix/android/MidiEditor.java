/*
 * Lets the user view and edit one track's notes on a scrolling piano roll and turn them back into
 * audio. open runs inside service.edit, where it copies the track's notes or reads them from an
 * estimated MIDI file in the project folder, then hands them to show on the UI thread. show lays a
 * Roll over that working list and adds Export and Apply buttons. The Roll's tap handler and note
 * dialog change the list in place. Nothing reaches the track until Apply renders the list, decodes
 * it to PCM, checkpoints the project, stores the notes, source and audio on the track, and saves.
 */
package com.jalbelix.android;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

final class MidiEditor {
    static void open(MainActivity activity, StudioService service, StudioProject.Track track) {
        // Nothing opens while the service is busy, already editing or recording, and playback is
        // paused before the notes load.
        if (service.busy || service.editing || service.recording) return;
        service.pause();
        service.edit(() -> {
            ArrayList<StudioMidi.Note> notes = new ArrayList<>();
            // Each stored note is copied into a new Note, so editing the roll never touches
            // track.midi until Apply replaces it.
            if (track.midi != null) { for (StudioMidi.Note note : track.midi) notes.add(new StudioMidi.Note(note.start, note.end, note.pitch, note.velocity)); } else {
                // Without stored notes, the first file in the project folder named Estimated
                // MIDI.mid, in any letter case, is read for this track's name. If there is no such
                // file, the list stays empty and the roll opens blank.
                File[] files = service.project.directory.listFiles(file -> file.getName().equalsIgnoreCase("Estimated MIDI.mid"));
                if (files != null && files.length > 0) notes = StudioMidi.read(files[0], track.name);
            }
            // notes is reassigned above, so the lambda needs this final alias.
            ArrayList<StudioMidi.Note> snapshot = notes;
            activity.runOnUiThread(() -> show(activity, service, track, snapshot));
        });
    }

    static void show(MainActivity activity, StudioService service, StudioProject.Track track, ArrayList<StudioMidi.Note> working) {
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(20, 20, 20, 20);
        TextView hint = new TextView(activity); hint.setText("Tap a note to edit pitch, start, length or velocity. Tap empty grid to add. Apply plays these notes with the built-in synth; ORIGINAL restores the stem. Estimates may need correction."); root.addView(hint);
        // The roll uses 60 px per second and 10 px per MIDI pitch, so 128 pitches need 1280 px. A
        // 5 s project still gets the 800 px minimum width, and a 30 s project gets 1800 px.
        HorizontalScrollView scroller = new HorizontalScrollView(activity); Roll roll = new Roll(activity, working, service.project.duration());
        scroller.addView(roll, new ViewGroup.LayoutParams((int) Math.max(800, service.project.duration() * 60), 128 * 10));
        // After layout the 600 px viewport scrolls to y 430, which is row 43. Pitch 84 sits at the
        // top, and about pitches 84 down to 25 are in view.
        ScrollView verticalScroller = new ScrollView(activity); verticalScroller.addView(scroller); root.addView(verticalScroller, new LinearLayout.LayoutParams(-1, 600)); verticalScroller.post(() -> verticalScroller.scrollTo(0, 430));
        LinearLayout buttons = new LinearLayout(activity); root.addView(buttons);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(track.name + " MIDI").setView(root).setNegativeButton("Close", null).create();
        Button export = new Button(activity); export.setText("EXPORT MIDI"); buttons.addView(export);
        // Export writes a copy taken at click time, so notes changed after the click do not alter
        // the written file.
        export.setOnClickListener(view -> { ArrayList<StudioMidi.Note> copy = new ArrayList<>(working); service.edit(() -> { File file = StudioMidi.write(copy, service.project.directory); activity.runOnUiThread(() -> activity.export(file)); }); });
        Button apply = new Button(activity); apply.setText("APPLY NOTES"); buttons.addView(apply);
        // The checkpoint runs only after rendering and decoding finish, and before any track field
        // changes. If either step throws, the track keeps its previous notes and audio.
        apply.setOnClickListener(view -> { dialog.dismiss(); service.edit(() -> { File rendered = StudioMidi.render(working, service.project.directory, service.project.duration()); PcmAudio audio = PcmAudio.decode(rendered, new File(service.project.directory, "pcm")); service.project.checkpoint(); track.midi = new ArrayList<>(working); track.source = rendered; track.audio = audio; service.project.save(); }); });
        dialog.show();
    }

    /**
     * Piano-roll view that draws the note list it was given and opens an edit dialog for taps. It
     * changes that list directly, and this is the same list the show buttons read.
     */
    static class Roll extends View {
        final MainActivity activity; final ArrayList<StudioMidi.Note> notes; final double duration; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Duration is at least 1 s, so a new note's default start (duration minus 0.25) stays
         * non-negative.
         */
        Roll(MainActivity activity, ArrayList<StudioMidi.Note> notes, double duration) { super(activity); this.activity = activity; this.notes = notes; this.duration = Math.max(1, duration); }
        /**
         * Grid lines fall every 10 px, one pitch row, and every 60 px, one second. Each note is a
         * 9 px tall bar in row 127 minus pitch, which puts pitch 127 at the top. Bars are at least
         * 5 px wide so very short notes stay visible.
         */
        @Override protected void onDraw(Canvas canvas) { canvas.drawColor(0xFF101015); paint.setColor(0xFF323238); for (int y = 0; y < 1280; y += 10) canvas.drawLine(0, y, getWidth(), y, paint); for (int x = 0; x < getWidth(); x += 60) canvas.drawLine(x, 0, x, 1280, paint); paint.setColor(0xFFFF511A); for (StudioMidi.Note note : notes) canvas.drawRect((float) (note.start * 60), (127 - note.pitch) * 10, (float) Math.max(note.start * 60 + 5, note.end * 60), (127 - note.pitch) * 10 + 9, paint); }
        /**
         * Every event is consumed so the view keeps receiving the gesture, but only ACTION_UP
         * acts. X maps to seconds, and Y maps to pitch by integer division: a tap at y 435 gives
         * row 43 and pitch 84. The first note on that pitch whose span covers the tap, both ends
         * included, is edited. Otherwise edit gets null and adds a note.
         */
        @Override public boolean onTouchEvent(MotionEvent event) { if (event.getAction() != MotionEvent.ACTION_UP) return true; double at = event.getX() / 60.0; int pitch = Math.max(0, Math.min(127, 127 - (int) event.getY() / 10)); StudioMidi.Note found = null; for (StudioMidi.Note note : notes) if (note.pitch == pitch && at >= note.start && at <= note.end) { found = note; break; } edit(found, at, pitch); return true; }
        /**
         * The Save listener is set after show because the default positive button would close the
         * dialog even on invalid input. A new note starts at the tap, capped at duration minus
         * 0.25 s so that it fits, lasting 0.25 s at velocity 90. Pitch text is truncated, so 60.7 becomes 60. An
         * edited note is removed and re-added at the end of the list. Delete on a new note removes
         * nothing because note is null.
         */
        void edit(StudioMidi.Note note, double at, int pitch) { LinearLayout form = new LinearLayout(activity); form.setOrientation(LinearLayout.VERTICAL); String[] names = {"Start (seconds)", "Length (seconds)", "MIDI pitch 0–127", "Velocity 1–127"}; double[] values = {note == null ? Math.min(duration - .25, at) : note.start, note == null ? .25 : note.end - note.start, note == null ? pitch : note.pitch, note == null ? 90 : note.velocity}; EditText[] fields = new EditText[4]; for (int i = 0; i < 4; i++) { TextView label = new TextView(activity); label.setText(names[i]); form.addView(label); fields[i] = new EditText(activity); fields[i].setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL); fields[i].setText(String.valueOf(values[i])); form.addView(fields[i]); } AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(note == null ? "Add note" : "Edit note").setView(form).setNegativeButton("Cancel", null).setNeutralButton("Delete", (deleted, which) -> { notes.remove(note); invalidate(); }).setPositiveButton("Save", null).create(); dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { try { double start = Double.parseDouble(fields[0].getText().toString()); double length = Double.parseDouble(fields[1].getText().toString()); int noteNumber = (int) Double.parseDouble(fields[2].getText().toString()); int velocity = (int) Double.parseDouble(fields[3].getText().toString()); if (!Double.isFinite(start) || !Double.isFinite(length) || start < 0 || length < .01 || start + length > duration || noteNumber < 0 || noteNumber > 127 || velocity < 1 || velocity > 127) throw new Exception("Use a note within this beat, pitch 0–127, velocity 1–127."); notes.remove(note); notes.add(new StudioMidi.Note(start, start + length, noteNumber, velocity)); invalidate(); dialog.dismiss(); } catch (Exception error) { fields[0].setError(error.getMessage()); } })); dialog.show(); }
    }
}
