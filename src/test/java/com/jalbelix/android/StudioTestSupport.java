package com.jalbelix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleUnaryOperator;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as its launcher does, signed in at the gateway stand-in, and drives its screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class StudioTestSupport {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    StudioService service;

    @Before public void launch() throws Exception {
        Gateway.start().separate = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        service = activity.service;
        waitFor(() -> !service.account.isEmpty());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    void settle() throws InterruptedException { waitFor(() -> !service.editing && !service.busy); }

    /** The views under root whose text is the given text, in layout order. */
    static ArrayList<TextView> find(View root, String text) {
        ArrayList<TextView> found = new ArrayList<>();
        collect(root, found);
        found.removeIf(view -> !view.getText().toString().equals(text));
        return found;
    }

    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) { T found = first(((ViewGroup) root).getChildAt(index), type); if (found != null) return found; }
        return null;
    }

    void click(String text) { click(activity.screen, text, 0); }

    static void click(View root, String text, int index) {
        ArrayList<TextView> found = find(root, text);
        assertTrue("no " + text, found.size() > index);
        found.get(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static View dialogView() { return dialog().getWindow().getDecorView(); }

    static void choose(int item) { shadowOf(dialog()).clickOnItem(item); shadowOf(Looper.getMainLooper()).idle(); }

    /** Moves a seek bar as a finger would, start to end. */
    static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    /** The seek bar that follows the text starting with label in the same parent. */
    static SeekBar slider(View root, String label) {
        ArrayList<TextView> all = new ArrayList<>();
        collect(root, all);
        for (TextView view : all) if (view.getText().toString().startsWith(label)) { ViewGroup parent = (ViewGroup) view.getParent(); return (SeekBar) parent.getChildAt(parent.indexOfChild(view) + 1); }
        throw new AssertionError("no " + label);
    }

    static void collect(View root, ArrayList<TextView> all) {
        if (root instanceof TextView) all.add((TextView) root);
        if (root instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) collect(((ViewGroup) root).getChildAt(index), all);
    }

    static void touch(View view, int action, float x) { view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0)); }

    /** A 44.1 kHz stereo 16-bit WAV holding wave(t) for the given seconds. */
    static File wav(File file, double seconds, DoubleUnaryOperator wave) throws Exception {
        int frames = (int) (seconds * 44100);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            PcmAudio.wavHeader(out, frames, 44100);
            ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (int frame = 0; frame < frames; frame++) { short value = (short) (wave.applyAsDouble(frame / 44100.0) * 32767); pcm.putShort(value).putShort(value); }
            out.write(pcm.array());
        }
        return file;
    }

    static DoubleUnaryOperator sine(double hz, double level) { return time -> level * Math.sin(2 * Math.PI * hz * time); }

    /** The left channel of a 16-bit stereo WAV, as floats. */
    static float[] samples(File file) throws Exception {
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        float[] left = new float[(data.limit() - 44) / 4];
        for (int frame = 0; frame < left.length; frame++) left[frame] = data.getShort(44 + frame * 4) / 32768f;
        return left;
    }

    static double rms(float[] samples) { double sum = 0; for (float sample : samples) sum += sample * sample; return Math.sqrt(sum / Math.max(1, samples.length)); }

    /** Writes a project folder whose lanes are 2 s WAV files, one per name and wave. */
    File project(String folder, String[] names, DoubleUnaryOperator... waves) throws Exception {
        StudioProject project = new StudioProject();
        project.directory = new File(service.folder, folder);
        project.directory.mkdirs();
        project.name = folder;
        for (int index = 0; index < names.length; index++) {
            File file = wav(new File(project.directory, names[index].toLowerCase() + ".wav"), 2, waves[index]);
            project.tracks.add(new StudioProject.Track(names[index], file, PcmAudio.decode(file, new File(project.directory, "pcm"))));
        }
        project.save();
        return project.directory;
    }

    /** Opens the newest project folder, the given one, through OPEN. */
    File open(File folder) throws Exception {
        click("OPEN");
        choose(0);
        waitFor(() -> folder.equals(service.project.directory) && !service.editing);
        return folder;
    }

    /** A beat with a 100 Hz BASS lane and a 1 kHz KEYS lane, opened through OPEN. */
    File openBeat() throws Exception { return open(project("beat", new String[]{"BASS", "KEYS"}, sine(100, 0.2), sine(1000, 0.2))); }

    /** Answers the next activity started for a result with the given file, and returns its intent. */
    Intent answer(File file) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue("nothing started", next != null);
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        return next.intent;
    }

    /** Renders the mix through EXPORT and returns its samples. */
    float[] renderMix() throws Exception {
        click("EXPORT");
        choose(0);
        settle();
        return samples(activity.exporting);
    }

    /** Counts sign changes per second, twice the frequency of a sine. */
    static double crossings(float[] samples) {
        int count = 0;
        for (int index = 1; index < samples.length; index++) if ((samples[index - 1] < 0) != (samples[index] < 0)) count++;
        return count / (samples.length / 44100.0);
    }
}
