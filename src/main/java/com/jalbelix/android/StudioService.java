/*
 * Keeps the studio state for one activity: the open project, the mixer, playback and recording
 * flags, and the current gateway job. Project edits run one at a time on worker through edit(),
 * gateway work runs on the activity's io pool, and new projects are swapped in on the main thread
 * through main. Changes end in changed(), which posts a copy of the listener list to the main
 * looper. generate() and retry() set busy and poll through fetch(), which builds a new project
 * from the job's files; resume() reopens the account's last job, kept under the account id in the
 * "jobs" preferences.
 */
package com.jalbelix.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the open project, its mixer and the gateway job, and runs the studio's slow work off the
 * main thread. Listeners hear of every change through changed().
 */
final class StudioService {
    /** Work that edit() runs on the worker thread. */
    interface Task { void run() throws Exception; }

    /**
     * Wait between job status requests in fetch().
     */
    static final long POLL_MS = 1500;
    final MainActivity activity;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so edits run in the order they were sent and never overlap.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final ArrayList<Runnable> listeners = new ArrayList<>();
    final StudioMixer mixer = new StudioMixer();
    final File folder;
    /**
     * Replaced whole on the main thread by open() and fetch(); record() keeps its own reference so
     * a take lands in the project it started in.
     */
    volatile StudioProject project = new StudioProject();
    /**
     * busy marks a gateway job and editing a worker task; record() won't start while either is
     * set.
     */
    volatile boolean busy, editing, recording, playing;
    /**
     * job is the current gateway job id and also the project folder name; armedTrackId names the
     * lane record() takes over, empty for none.
     */
    volatile String status = "", account = "", email = "", job = "", armedTrackId = "", jobStatus = "queued";
    volatile int credits;
    /**
     * started and previousSeconds come from the polled job state and feed progress().
     */
    volatile long started, previousSeconds;
    /**
     * The thread writing the current take; pause() joins it so the WAV is complete before pause()
     * returns.
     */
    volatile Thread take;

    StudioService(MainActivity activity) {
        this.activity = activity;
        folder = new File(activity.getFilesDir(), "projects");
        folder.mkdirs();
        mixer.completed = () -> { playing = false; changed(); };
        mixer.error = error -> { playing = false; status = "Playback stopped: " + error.getMessage(); changed(); };
    }

    /**
     * Loops over a copy, so a listener may add or remove listeners while being called; the loop
     * always runs on the main looper whatever thread calls changed().
     */
    void changed() { main.post(() -> { for (Runnable listener : new ArrayList<>(listeners)) listener.run(); }); }

    void edit(Task task) { edit(task, null); }

    /** Runs the task with editing set; a failure is shown, and then runs on the main thread only after success. */
    void edit(Task task, Runnable then) {
        // Set before the task is queued, so the screen can show it at once.
        editing = true;
        changed();
        worker.execute(() -> {
            try {
                task.run();
                if (then != null) main.post(then);
            } catch (Exception error) {
                main.post(() -> activity.error(error));
            } finally {
                // Cleared whether the task succeeded or threw.
                editing = false;
                changed();
            }
        });
    }

    void toggle() {
        if (playing) { pause(); return; }
        // playing copies mixer.playing after play() rather than assuming true; a failure takes the
        // same path as mixer errors.
        try { mixer.play(project); playing = mixer.playing; } catch (Exception error) { mixer.error.accept(error); }
        changed();
    }

    /** Stops playback, and a recording with it. */
    void pause() {
        mixer.pause();
        playing = false;
        if (recording) {
            recording = false;
            // Waits for the take thread, which sees recording false, writes the WAV header and
            // releases the microphone; an interrupt is restored for the caller.
            try { take.join(); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
        }
        changed();
    }

    void seek(double seconds) {
        // Seek reads mixer.playing afterwards, so the flag follows whatever state the mixer ends
        // in.
        try { mixer.seek(seconds, project); } catch (Exception error) { mixer.error.accept(error); }
        playing = mixer.playing;
        changed();
    }

    /** Loads a project folder and makes its job the account's current one, as HISTORY does. */
    void open(File directory) {
        // Playback and any take stop before the project is swapped.
        pause();
        edit(() -> {
            StudioProject opened = new StudioProject();
            opened.directory = directory;
            // A missing or unreadable project.json fails the edit, and the current project stays
            // open.
            opened.restore(TextFiles.readString(new File(directory, "project.json").toPath()));
            // The swap, the rewind to 0 and remember() happen on the main thread after the worker
            // has restored the folder.
            main.post(() -> { project = opened; mixer.position = 0; remember(directory.getName()); });
        });
    }

    void remember(String id) {
        job = id;
        // Stored under the account id, so each account on the device resumes its own last job.
        activity.getSharedPreferences("jobs", Context.MODE_PRIVATE).edit().putString(account, job).apply();
        changed();
    }

    /** Opens the account's last job: its saved project, or else its files from the gateway. */
    void resume() {
        String last = activity.getSharedPreferences("jobs", Context.MODE_PRIVATE).getString(account, "");
        // Does nothing with no stored job or when a job is already current, so a second
        // authenticate() doesn't reload over the open project.
        if (last.isEmpty() || !job.isEmpty()) return;
        File directory = new File(folder, last);
        // A saved project opens from disk; otherwise the id is kept and retry() downloads its
        // files again.
        if (new File(directory, "project.json").isFile()) open(directory);
        else { job = last; retry(); }
    }

    String progress() { return JobProgress.describe(jobStatus, started, System.currentTimeMillis(), previousSeconds); }

    void generate(JSONObject request) {
        // Ignored while a job runs, so a double tap sends one job.
        if (busy) return;
        pause();
        // started is cleared until the first poll reports startedAt.
        busy = true; jobStatus = "queued"; started = 0; status = "Sending request…";
        changed();
        activity.io.execute(() -> {
            try {
                JSONObject created = Api.request("/v1/jobs", request, activity.token);
                // Keeps the old credit count when the response has none.
                credits = created.optInt("credits", credits);
                // remember() is posted before polling starts, so a restart during the poll can
                // resume this job.
                main.post(() -> remember(created.optString("id")));
                fetch(created.getString("id"));
            } catch (Exception error) { fail(error); }
        });
    }

    /** Fetches the current job's files again; the gateway charges only for generating. */
    void retry() {
        if (busy || job.isEmpty()) return;
        pause();
        busy = true; status = "Reloading beat…";
        changed();
        // Copies job so a later remember() can't change which job this fetch polls.
        String id = job;
        activity.io.execute(() -> { try { fetch(id); } catch (Exception error) { fail(error); } });
    }

    void cancel() {
        String id = job;
        // Clearing busy makes a running fetch() return at its next poll without loading any files.
        busy = false; status = "Cancelling…";
        changed();
        activity.io.execute(() -> {
            try { Api.request("/v1/jobs/" + id + "/cancel", new JSONObject(), activity.token); status = "Generation cancelled"; changed(); }
            catch (Exception error) { fail(error); }
        });
    }

    void fail(Exception error) {
        busy = false;
        status = error.getMessage();
        changed();
        // The dialog is posted because this runs on io threads.
        main.post(() -> activity.error(error));
    }

    /**
     * Polls the job until it has finished, then downloads its files into the folder named by the
     * job id, turns them into lanes (the drum stem split into KICK, SNARE and HATS with their
     * estimated MIDI) and saves the project. Stops quietly once the job is cancelled or replaced.
     */
    void fetch(String id) throws Exception {
        JSONObject state;
        while (true) {
            state = Api.request("/v1/jobs/" + id, null, activity.token);
            // Checked after each request, so cancel() stops the loop and the state just read is
            // dropped; the loop also ends on JobState finished or on a thrown gateway error.
            if (!busy) return;
            jobStatus = state.optString("status"); started = state.optLong("startedAt"); previousSeconds = state.optLong("previousSeconds");
            String tracks = state.optString("trackStatus");
            status = JobState.label(jobStatus, tracks);
            changed();
            if (JobState.finished(jobStatus, tracks)) break;
            Thread.sleep(POLL_MS);
        }
        // A failed job clears busy, keeps the label from the last poll and loads no files, so the
        // open project stays.
        if (jobStatus.equals("failed")) { busy = false; changed(); return; }
        File directory = new File(folder, id);
        directory.mkdirs();
        File pcm = new File(directory, "pcm");
        StudioProject loaded = new StudioProject();
        loaded.directory = directory;
        loaded.name = state.optString("title", loaded.name);
        JSONArray files = state.getJSONArray("files");
        StudioProject.Track mix = null;
        for (int index = 0; index < files.length(); index++) {
            JSONObject file = files.getJSONObject(index);
            // Every file is downloaded before its kind is checked, so midi files land in the
            // folder though they make no lane.
            File target = StudioProject.child(directory, file.getString("name"));
            Api.download(file.getString("url"), activity.token, target);
            String kind = file.optString("kind");
            if (kind.equals("midi")) continue;
            // The mix becomes a lane only when no other lane was made, by the check after the
            // loop.
            if (kind.equals("mix")) { mix = new StudioProject.Track("MIX", target, PcmAudio.decode(target, pcm)); continue; }
            if (!kind.equals("drums")) { loaded.tracks.add(new StudioProject.Track(kind.toUpperCase(Locale.US), target, PcmAudio.decode(target, pcm))); continue; }
            // The drum stem is decoded once and split into three files in the order that names
            // follows, each lane getting its estimated MIDI.
            File[] stems = StudioDrums.split(PcmAudio.decode(target, pcm), directory);
            String[] names = {"KICK", "SNARE", "HATS"};
            for (int stem = 0; stem < 3; stem++) {
                StudioProject.Track track = new StudioProject.Track(names[stem], stems[stem], PcmAudio.decode(stems[stem], pcm));
                track.midi = StudioMidi.read(StudioDrums.midi(track, directory), track.name);
                loaded.tracks.add(track);
            }
        }
        // Example: kinds mix, drums, bass and melody give KICK, SNARE, HATS, BASS, MELODY and no
        // MIX; a job with only mix and midi gives one MIX lane.
        if (loaded.tracks.isEmpty() && mix != null) loaded.tracks.add(mix);
        // Saved on this io thread before the main-thread swap, so project.json exists by the time
        // the new project is shown.
        loaded.save();
        // Captured now because the main-thread post runs later, when status may have changed.
        String ready = status;
        // busy clears only here, once the project is ready, so no second job can start during the
        // download.
        main.post(() -> { project = loaded; mixer.position = 0; busy = false; status = ready; changed(); });
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("beats", "Beats", NotificationManager.IMPORTANCE_DEFAULT));
        // Notification id 1 means a newer ready beat replaces the earlier notice.
        notifications.notify(1, new Notification.Builder(activity, "beats").setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Your beat is ready").setContentText(loaded.name).setAutoCancel(true).build());
    }

    /** Adds a vocal lane, half a second of silence until a take is recorded. */
    void addVocalTrack() {
        edit(() -> {
            // The silent WAV lives in the project folder, so a project with no folder can't take a
            // vocal lane.
            if (project.directory == null) throw new IOException("Open a beat first");
            File silence = new File(project.directory, "vocal-" + UUID.randomUUID() + ".wav");
            // Writes a 44-byte header for RATE/2 frames and sizes the file to 44 + frames × 4
            // bytes of 16-bit stereo; e.g. a rate of 48000 gives 24000 frames and 96044 bytes.
            try (RandomAccessFile out = new RandomAccessFile(silence, "rw")) { PcmAudio.wavHeader(out, StudioMixer.RATE / 2, StudioMixer.RATE); out.setLength(44 + StudioMixer.RATE / 2 * 4); }
            int count = 1;
            // Numbers the lane one past the count of vocal lanes: with two present the new one is
            // VOCAL 3.
            for (StudioProject.Track track : project.tracks) if (track.vocal) count++;
            StudioProject.Track track = new StudioProject.Track("VOCAL " + count, silence, PcmAudio.decode(silence, new File(project.directory, "pcm")));
            track.vocal = true;
            // checkpoint() comes before the add, so undo removes the new lane.
            project.checkpoint();
            project.tracks.add(track);
            project.save();
        });
    }

    void armVocal(StudioProject.Track track) {
        // Arming the armed lane again disarms it; arming another replaces it, so at most one lane
        // is armed.
        armedTrackId = armedTrackId.equals(track.id) ? "" : track.id;
        changed();
    }

    /** Moves a vocal clip, keeping it within the project. */
    void moveVocal(StudioProject.Track track, double seconds) {
        edit(() -> {
            project.checkpoint();
            // Clamps the start to 0 through project length minus clip length: in a 30 s project a
            // 5 s clip asked at 28 s starts at 25 s; a clip longer than the project starts at 0.
            track.offset = Math.max(0, Math.min(seconds, project.duration() - track.audio.duration()));
            project.save();
        });
    }

    /**
     * Plays the beat from the current position, leaving out the armed lane, while the microphone
     * records a take for it. pause() ends the take, which then becomes the lane's audio where the
     * recording started.
     */
    void record() {
        StudioProject.Track target = null;
        // If several lanes share the id the last wins; no match, or a running take, job or edit,
        // means nothing is recorded.
        for (StudioProject.Track track : project.tracks) if (track.id.equals(armedTrackId)) target = track;
        if (target == null || recording || busy || editing) return;
        // Playback stops first, and the take starts at the position where it stopped.
        pause();
        StudioProject.Track track = target;
        StudioProject recorded = project;
        double start = mixer.position;
        // At least 8192 bytes, more if the platform needs it; the read array holds half as many
        // 16-bit samples.
        int size = Math.max(8192, AudioRecord.getMinBufferSize(StudioMixer.RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord microphone;
        try {
            microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, StudioMixer.RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            microphone.startRecording();
        } catch (Exception error) { activity.error(error); return; }
        recorded.recordingTarget = track.id;
        recording = true;
        File file = new File(recorded.directory, "take-" + UUID.randomUUID() + ".wav");
        take = new Thread(() -> {
            Exception failure = null;
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                short[] input = new short[size / 2];
                byte[] stereo = new byte[input.length * 4];
                long frames = 0;
                // Leaves room for the 44-byte header, written once the frame count is known.
                out.seek(44);
                while (recording) {
                    int count = microphone.read(input, 0, input.length);
                    if (count < 0) throw new IOException("Microphone failed: " + count);
                    // Each mono sample is written twice as left and right, low byte first: sample
                    // 0x1234 becomes bytes 34 12 34 12.
                    for (int index = 0; index < count; index++)
                        for (int channel = 0; channel < 2; channel++) { stereo[index * 4 + channel * 2] = (byte) input[index]; stereo[index * 4 + channel * 2 + 1] = (byte) (input[index] >> 8); }
                    out.write(stereo, 0, count * 4);
                    frames += count;
                }
                PcmAudio.wavHeader(out, frames, StudioMixer.RATE);
            } catch (Exception error) { failure = error; }
            finally { microphone.stop(); microphone.release(); recorded.recordingTarget = ""; recording = false; }
            // On failure the lane keeps its audio and the take file is left as written.
            if (failure != null) { Exception error = failure; main.post(() -> activity.error(error)); changed(); return; }
            // The take becomes the lane's audio through edit(), so it is ordered with other edits
            // and can be undone.
            edit(() -> {
                PcmAudio audio = PcmAudio.decode(file, new File(recorded.directory, "pcm"));
                recorded.checkpoint();
                // offset = start places the take where the beat was when recording began.
                track.source = file; track.audio = audio; track.offset = start; track.hasTake = true;
                recorded.save();
            });
        }, "Vocal take");
        take.start();
        // Playback starts after the take thread, from the same position, with the project being
        // recorded.
        try { mixer.play(recorded); playing = mixer.playing; } catch (Exception error) { mixer.error.accept(error); }
        changed();
    }
}
