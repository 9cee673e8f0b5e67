/*
 * Checks local studio work from a fresh activity each time: form state across recreation, opening
 * and saving projects, history, undo and redo, playback and seeking, mixer and plugin effects as
 * heard in rendered audio, exports, MIDI editing, audio replacement and drum samples. Most tests
 * start from openBeat(), act through visible controls found by their text, and wait for
 * service.editing to clear before checking the project or its files. Loudness is compared with rms
 * and pitch with zero-crossing counts over rendered samples.
 */
package com.jalbelix.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The studio's local jobs, each from the app's start. */
public class StudioJobsTest extends StudioTestSupport {
    @Test public void startShowsStudioAndKeepsFormAcrossRecreation() throws Exception {
        // The ready message appears once, and the credit line joins the email with the starting 10
        // credits.
        assertEquals(1, find(activity.screen, "Your studio is ready").size());
        assertTrue(activity.screen.credit.getText().toString().contains(service.email + "     10 credits"));
        activity.screen.bpm.setText("95");
        activity.screen.genre.setSelection(2);
        activity.screen.referenceId = "ref-1";
        // recreate() carries the form through onSaveInstanceState, the reference id included,
        // though it is no visible field.
        controller.recreate();
        StudioScreen screen = controller.get().screen;
        assertEquals("95", screen.bpm.getText().toString());
        assertEquals(2, screen.genre.getSelectedItemPosition());
        assertEquals("Reference audio attached · Clear", screen.referenceLabel.getText().toString());
        controller.pause().stop().destroy();
        // After destroy the screen's tick is no longer scheduled, so no timer outlives the
        // activity.
        assertFalse(screen.handler.hasCallbacks(screen.tick));
    }

    @Test public void openLoadsProjectLanes() throws Exception {
        // openBeat() loads a project with BASS and KEYS lanes, and its folder name becomes the
        // current job.
        File folder = openBeat();
        assertEquals(1, find(activity.screen, "⌄ BASS").size());
        assertEquals(1, find(activity.screen, "⌄ KEYS").size());
        assertEquals(folder.getName(), service.job);
    }

    @Test public void saveWritesProjectAndHistoryThatRestores() throws Exception {
        File folder = openBeat();
        activity.screen.title.setText("Night drive");
        activity.screen.lyrics.setText("first line");
        click("Save beat & lyrics");
        settle();
        // Saving writes name and lyrics to project.json and adds one history snapshot.
        JSONObject saved = new JSONObject(TextFiles.readString(new File(folder, "project.json").toPath()));
        assertEquals("Night drive", saved.getString("name"));
        assertEquals("first line", saved.getString("lyrics"));
        assertEquals(1, new File(folder, "history").listFiles().length);
        activity.screen.title.setText("Changed");
        // Choosing the first history entry brings the saved name back over the unsaved change.
        click("HISTORY");
        choose(0);
        waitFor(() -> service.project.name.equals("Night drive") && !service.editing);
        assertEquals("Night drive", activity.screen.title.getText().toString());
    }

    @Test public void undoAndRedoMixEdits() throws Exception {
        openBeat();
        // M mutes the first lane at once; UNDO and REDO run on the worker, so the test waits for
        // editing to clear.
        click("M");
        assertTrue(service.project.tracks.get(0).mute);
        click("UNDO");
        waitFor(() -> !service.project.tracks.get(0).mute && !service.editing);
        click("REDO");
        waitFor(() -> service.project.tracks.get(0).mute && !service.editing);
    }

    @Test public void playbackRunsToTheEndAndSeeks() throws Exception {
        openBeat();
        click("PLAY");
        // Playback ends by itself at the 2 s end of the project.
        waitFor(() -> !service.playing);
        assertEquals(2.0, service.mixer.position, 1e-9);
        Thread.sleep(200);
        // Lets the screen's tick run so the seek bar and time text reach the end.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The seek bar runs 0 to 1000, so 1000 is the end and 500 is 1.0 s of 2.
        assertEquals(1000, activity.screen.seek.getProgress());
        assertEquals("0:02 / 0:02", activity.screen.time.getText().toString());
        drag(activity.screen.seek, 500);
        assertEquals(1.0, service.mixer.position, 1e-9);
        StudioScreen.Wave wave = activity.screen.waves.get(0);
        // A tap a quarter of the way across a lane wave seeks to about 0.5 s of the 2 s beat.
        touch(wave, MotionEvent.ACTION_UP, wave.getWidth() / 4f);
        assertEquals(0.5, service.mixer.position, 0.02);
        click("■ STOP");
        // STOP rewinds to 0.
        assertEquals(0.0, service.mixer.position, 1e-9);
    }

    @Test public void playbackKeepsItsLengthWhenAnUndoEmptiesTheLanes() throws Exception {
        // ADD REC gives an empty project one 0.5 s vocal lane.
        open(project("empty", new String[0]));
        click("ADD REC");
        settle();
        // Undoes while audio is being written, emptying the lanes mid-play; playback still ends at
        // the 0.5 s length it started with.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            try { service.project.undo(); } catch (Exception error) { throw new RuntimeException(error); }
        });
        click("PLAY");
        waitFor(() -> !service.playing);
        assertTrue(service.project.tracks.isEmpty());
        assertEquals(0.5, service.mixer.position, 1e-9);
    }

    @Test public void playbackErrorReachesStatusLine() throws Exception {
        openBeat();
        // A master slot naming a plugin that isn't installed makes playback fail with a status
        // that names it.
        PluginRack.Slot missing = new PluginRack.Slot();
        missing.packageName = "gone"; missing.pluginId = "gone"; missing.name = "Old Echo";
        service.project.master.plugins.add(missing);
        click("PLAY");
        waitFor(() -> activity.screen.status.getText().toString().contains("Old Echo is missing"));
        assertFalse(service.playing);
    }

    @Test public void muteFaderAndFxAreHeardInExport() throws Exception {
        openBeat();
        double full = rms(renderMix());
        click("M");
        double bassMuted = rms(renderMix());
        // Muting the first lane lowers the mix level by more than a fifth.
        assertTrue(bassMuted < full * 0.8);
        // The remaining lane's tone gives about 2000 crossings.
        assertEquals(2000, crossings(renderMix()), 100);
        // Turning all three EQ bands fully down in an FX dialog halves the level again.
        click(activity.screen, "FX", 2);
        drag(slider(dialogView(), "Low · 120 Hz"), 0);
        drag(slider(dialogView(), "Mid band"), 0);
        drag(slider(dialogView(), "High · 8 kHz"), 0);
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(rms(renderMix()) < bassMuted * 0.5);
        // The fader's lowest position is -36 dB.
        drag(slider(activity.screen, "0.0 dB"), 0);
        assertEquals(-36f, service.project.tracks.get(0).db, 1e-6);
    }

    @Test public void pluginAddedToMasterIsHeardAndBypassed() throws Exception {
        openBeat();
        double dry = rms(renderMix());
        click("PLUGINS");
        click(dialogView(), "+ Stereo Gain", 0);
        waitFor(() -> !service.editing && !find(dialogView(), "1. Stereo Gain · Other effects").isEmpty());
        drag(slider(dialogView(), "Gain dB"), 0);
        assertEquals(-24, service.project.master.plugins.slots.get(0).parameters.get(0).value, 1e-6);
        dialog().dismiss();
        // -24 dB is an amplitude factor of about 15.85, so the rms drops by that ratio.
        assertEquals(dry / 15.85, rms(renderMix()), dry * 0.01);
        click("PLUGINS");
        // Checking the slot's switch bypasses the plugin, and the level returns to dry.
        first(dialogView(), Switch.class).setChecked(true);
        dialog().dismiss();
        assertEquals(dry, rms(renderMix()), dry * 0.01);
    }

    @Test public void laneFxPluginsMoveUpAndRemove() throws Exception {
        openBeat();
        click(activity.screen, "FX", 1);
        click(dialogView(), "Installed plugins", 0);
        click(dialogView(), "+ Stereo Gain", 0);
        waitFor(() -> !service.editing && !find(dialogView(), "+ Low-pass Filter").isEmpty());
        click(dialogView(), "+ Low-pass Filter", 0);
        waitFor(() -> !service.editing && !find(dialogView(), "MOVE UP").isEmpty());
        // MOVE UP puts the filter first; REMOVE then leaves only Stereo Gain, and the saved file
        // holds one plugin.
        click(dialogView(), "MOVE UP", 0);
        PluginRack rack = service.project.tracks.get(0).fx.plugins;
        assertEquals("Low-pass Filter", rack.slots.get(0).name);
        click(dialogView(), "REMOVE", 0);
        assertEquals(1, rack.slots.size());
        assertEquals("Stereo Gain", rack.slots.get(0).name);
        dialog().dismiss();
        assertEquals(1, new JSONObject(TextFiles.readString(new File(service.project.directory, "project.json").toPath()))
            .getJSONArray("tracks").getJSONObject(0).getJSONObject("fx").getJSONArray("plugins").length());
    }

    @Test public void exportHandsOutSavedFileAndLaneRender() throws Exception {
        File folder = openBeat();
        click("EXPORT");
        CharSequence[] items = shadowOf(dialog()).getItems();
        // Exports the untouched bass file, and the chosen target must match it byte for byte.
        int bass = Arrays.asList(items).indexOf("Original: bass.wav");
        choose(bass);
        File target = new File(activity.getCacheDir(), "chosen.wav");
        Intent request = answer(target);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        waitFor(() -> target.length() == new File(folder, "bass.wav").length());
        assertArrayEquals(Files.readAllBytes(new File(folder, "bass.wav").toPath()), Files.readAllBytes(target.toPath()));
        // WAV renders the lane itself to BASS.wav, checked by its crossing count.
        click("WAV");
        settle();
        assertEquals("BASS.wav", activity.exporting.getName());
        assertEquals(200, crossings(samples(activity.exporting)), 20);
    }

    @Test public void midiEditorAddsValidatesExportsAndApplies() throws Exception {
        File folder = openBeat();
        // A one-note estimated MIDI file is put in place so the editor opens with it.
        File written = StudioMidi.write(new ArrayList<>(Arrays.asList(new StudioMidi.Note(0, 0.5, 45, 100))), folder);
        assertTrue(written.renameTo(new File(folder, "Estimated MIDI.mid")));
        click("MIDI");
        waitFor(() -> !service.editing && dialog() != null && first(dialogView(), MidiEditor.Roll.class) != null);
        MidiEditor.Roll roll = first(dialogView(), MidiEditor.Roll.class);
        assertEquals(1, roll.notes.size());
        // A tap on the roll opens a note form; this position gives pitch 60 at 1.0 s.
        roll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 675, 0));
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog form = dialog();
        android.widget.EditText velocity = (android.widget.EditText) find(form.getWindow().getDecorView(), "90.0").get(0);
        // Velocity 200 is refused and the form stays open; 80 is accepted and adds the note.
        velocity.setText("200");
        form.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, roll.notes.size());
        assertTrue(form.isShowing());
        velocity.setText("80");
        form.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(2, roll.notes.size());
        StudioMidi.Note added = roll.notes.get(1);
        assertEquals(60, added.pitch);
        assertEquals(1.0, added.start, 1e-9);
        click(roll.getRootView(), "EXPORT MIDI", 0);
        settle();
        File midi = activity.exporting;
        assertEquals(2, StudioMidi.read(midi, "BASS").size());
        // Applying renders new audio to an import-midi- file, while original keeps the first file.
        click(roll.getRootView(), "APPLY NOTES", 0);
        settle();
        StudioProject.Track bass = service.project.tracks.get(0);
        assertEquals(2, bass.midi.size());
        assertTrue(bass.source.getName().startsWith("import-midi-"));
        assertNotEquals(bass.original, bass.source);
    }

    @Test public void replaceAudioAndOriginal() throws Exception {
        File folder = openBeat();
        click("REPLACE AUDIO");
        // A 1 s tone replaces the 2 s bass; ORIGINAL brings back bass.wav and its 2 s length.
        answer(wav(new File(activity.getCacheDir(), "take.wav"), 1, sine(440, 0.3)));
        settle();
        StudioProject.Track bass = service.project.tracks.get(0);
        assertTrue(bass.source.getName().startsWith("import-"));
        assertEquals(1.0, bass.audio.duration(), 1e-3);
        assertEquals(new File(folder, "bass.wav"), bass.original);
        click("ORIGINAL");
        settle();
        assertEquals(bass.original, bass.source);
        assertEquals(2.0, bass.audio.duration(), 1e-3);
    }

    @Test public void sampleReplacesDrumLaneAtItsHits() throws Exception {
        // A kick hit every 0.5 s; after the sample replaces each hit, the onsets stay at 0, 0.5, 1
        // and 1.5 s.
        open(project("drums", new String[]{"KICK"}, time -> time % 0.5 < 0.05 ? 0.5 * Math.sin(2 * Math.PI * 60 * time) : 0));
        click("SAMPLE");
        answer(wav(new File(activity.getCacheDir(), "clap.wav"), 0.1, sine(2000, 0.4)));
        settle();
        StudioProject.Track kick = service.project.tracks.get(0);
        assertTrue(kick.source.getName().startsWith("sample-"));
        assertEquals(Arrays.asList(0.0, 0.5, 1.0, 1.5), StudioDrums.onsets(kick.audio));
        // At the second hit the lane now carries the sample's high tone.
        assertEquals(4000, crossings(Arrays.copyOfRange(samples(kick.source), 22050, 22050 + 4000)), 300);
    }

    @Test public void adOpensItsPage() throws Exception {
        // The first image on the screen is the ad, and tapping it opens its page with ACTION_VIEW.
        first(activity.screen, ImageView.class).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://pulselab.example"), opened.getData());
    }
}
