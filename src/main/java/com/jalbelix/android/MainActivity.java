/*
 * Runs the studio's single screen. On creation it builds the service and the screen, sends service
 * changes to a screen refresh on the UI thread, restores a saved form and signs in on the io pool.
 * Gateway calls and file copies run on io and report results or errors back through runOnUiThread.
 * Document picks and exports go through startActivityForResult: export() and pick() store the file
 * or lane in exporting, picking and sample, and onActivityResult reads them back, so each launch
 * must come before its matching result.
 */
package com.jalbelix.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Hosts the studio screen and its service, and stands for the app in front of Android and the gateway. */
public final class MainActivity extends Activity {
    /**
     * Request codes shared by startActivityForResult and requestPermissions; onActivityResult and
     * onRequestPermissionsResult tell results apart by them.
     */
    static final int EXPORT = 1, PICK = 2, RECORD = 3, NOTIFY = 4;
    /**
     * Cached pool that StudioService also uses for gateway calls, kept apart from the service's
     * single editing worker so these calls never queue behind edits.
     */
    final ExecutorService io = Executors.newCachedThreadPool();
    /**
     * Volatile because io threads write it in authenticate() while the UI and service threads read
     * it; empty means signed out and makes authenticate() open a new session.
     */
    volatile String token = "";
    StudioService service;
    StudioScreen screen;
    /**
     * Set just before a picker launches and read in onActivityResult; a second export() or pick()
     * before the result arrives overwrites them.
     */
    File exporting;
    StudioProject.Track picking;
    boolean sample;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        AndroidPlugins.initialize(this);
        service = new StudioService(this);
        screen = new StudioScreen(this, service);
        setContentView(screen);
        // Only a recreated activity has a bundle; a first start keeps the screen's defaults.
        if (saved != null) screen.restoreForm(saved);
        // changed() already posts to the main looper, so runOnUiThread runs the refresh at once
        // there.
        service.listeners.add(() -> runOnUiThread(screen::refresh));
        screen.drawTracks();
        screen.refresh();
        // Loading the stored token before authenticate() reuses an earlier session instead of
        // starting a new one.
        token = account().getString("token", "");
        authenticate();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        screen.saveForm(out);
    }

    @Override protected void onDestroy() {
        // Listeners are cleared before pause(), so the change that pause() posts doesn't refresh a
        // closed screen.
        screen.close();
        service.listeners.clear();
        service.pause();
        super.onDestroy();
    }

    /**
     * Private preferences that keep the session token under "token" and the device id under
     * "device".
     */
    SharedPreferences account() { return getSharedPreferences("account", Context.MODE_PRIVATE); }

    /** Keeps the screen on while a beat plays or generates. */
    void start() { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }

    void error(Exception error) {
        // Errors from background work can arrive after the activity is gone; those are dropped.
        // String.valueOf shows a null message as the text null.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this).setTitle("Something went wrong").setMessage(String.valueOf(error.getMessage())).setPositiveButton("OK", null).show();
    }

    /** Signs in when there is no token yet, then refreshes the account's email and credits. */
    void authenticate() {
        io.execute(() -> {
            try {
                // With no token, a device id is made once and kept, so signing in again after
                // signOut() asks /v1/session for the same device.
                if (token.isEmpty()) {
                    String device = account().getString("device", "");
                    if (device.isEmpty()) { device = UUID.randomUUID().toString(); account().edit().putString("device", device).apply(); }
                    // The session call is sent with an empty token; getString throws if the
                    // response has no token, and the error dialog shows it.
                    token = Api.request("/v1/session", new JSONObject().put("device", device), "").getString("token");
                    account().edit().putString("token", token).apply();
                }
                JSONObject value = Api.request("/v1/account", null, token);
                // Account fields change on the UI thread, and resume() runs only once the account
                // id is known, because the last job is stored per account.
                runOnUiThread(() -> {
                    service.account = value.optString("id");
                    service.email = value.optString("email");
                    service.credits = value.optInt("credits");
                    service.changed();
                    service.resume();
                });
            } catch (Exception error) { runOnUiThread(() -> error(error)); }
        });
    }

    void signOut() {
        token = "";
        account().edit().remove("token").apply();
        // Clears only local state: no gateway request is made, and the device id stays so
        // authenticate() can sign back in.
        service.account = ""; service.email = ""; service.credits = 0; service.status = "Signed out";
        service.changed();
    }

    void deleteAccount() {
        new AlertDialog.Builder(this).setMessage("Delete your account and its credits? This cannot be undone.")
            .setPositiveButton("Delete account", (dialog, which) -> io.execute(() -> {
                try {
                    Api.request("/v1/account/delete", new JSONObject(), token);
                    // Once the gateway has deleted the account the device id goes too, so the next
                    // authenticate() makes a new device and session.
                    runOnUiThread(() -> { account().edit().remove("device").apply(); signOut(); });
                } catch (Exception error) { runOnUiThread(() -> error(error)); }
            }))
            .setNegativeButton("Keep account", null).show();
    }

    void permission() {
        // POST_NOTIFICATIONS exists only from API 33; older versions ask nothing, and the NOTIFY
        // result is not acted on.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFY);
    }

    void record() {
        // With RECORD_AUDIO already granted recording starts now; otherwise it starts in
        // onRequestPermissionsResult once granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) service.record();
        else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Only a granted RECORD request continues; a denial or any other request does nothing.
        if (request == RECORD && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) service.record();
    }

    /** Lets the user choose where the file goes, then copies it there. */
    void export(File file) {
        exporting = file;
        String name = file.getName().toLowerCase(Locale.US);
        // Example: "Beat.MIDI" lowercases to "beat.midi" and gets audio/midi; any name not ending
        // in .mid, .midi or .mp3 is offered as audio/wav.
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(name.endsWith(".mid") || name.endsWith(".midi") ? "audio/midi" : name.endsWith(".mp3") ? "audio/mpeg" : "audio/wav")
            .putExtra(Intent.EXTRA_TITLE, file.getName()), EXPORT);
    }

    /**
     * Lets the user pick an audio file: with no track it becomes reference audio for the next
     * generation; with sample set it replaces the drum lane at its hits; otherwise it replaces the
     * lane's audio.
     */
    void pick(StudioProject.Track track, boolean sample) {
        picking = track;
        this.sample = sample;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), PICK);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled picker has no RESULT_OK and leaves exporting and picking as they were.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == EXPORT) {
            // The file is captured before the background copy, so a later export() can't change
            // which file this copy writes.
            File file = exporting;
            io.execute(() -> {
                try (InputStream input = Files.newInputStream(file.toPath()); OutputStream output = getContentResolver().openOutputStream(uri)) {
                    input.transferTo(output);
                    runOnUiThread(() -> Toast.makeText(this, "Exported " + file.getName(), Toast.LENGTH_SHORT).show());
                } catch (Exception error) { runOnUiThread(() -> error(error)); }
            });
        } else if (request == PICK && picking == null) {
            // With no lane picked, the audio is uploaded as reference; the MIME type falls back to
            // application/octet-stream when the resolver gives none.
            io.execute(() -> {
                try {
                    String type = getContentResolver().getType(uri);
                    JSONObject reference = Api.upload(Api.read(getContentResolver().openInputStream(uri)), type == null ? "application/octet-stream" : type, token);
                    // The returned id stays on the screen and is sent with the next generation.
                    runOnUiThread(() -> { screen.referenceId = reference.optString("id"); screen.referenceLabel.setText("Reference audio attached · Clear"); });
                } catch (Exception error) { runOnUiThread(() -> error(error)); }
            });
        } else if (request == PICK) {
            // Lane and sample flag are captured before edit() so the worker acts on this pick even
            // if another starts meanwhile.
            StudioProject.Track track = picking;
            boolean drums = sample;
            service.edit(() -> {
                StudioProject project = service.project;
                String name = String.valueOf(uri.getLastPathSegment());
                // Keeps the name's extension only when it ends in a dot and 1 to 5 letters or
                // digits: a last segment "song.mp3" gives import-<uuid>.mp3, while "audio:42"
                // gives no extension.
                File copy = new File(project.directory, "import-" + UUID.randomUUID() + (name.matches(".*\\.[A-Za-z0-9]{1,5}") ? name.substring(name.lastIndexOf('.')) : ""));
                try (InputStream input = getContentResolver().openInputStream(uri); OutputStream output = new FileOutputStream(copy)) { input.transferTo(output); }
                // For a sample, StudioDrums builds a new lane file from the copy; otherwise the
                // copy itself becomes the source.
                File source = drums ? StudioDrums.replace(track, copy, project.directory) : copy;
                PcmAudio audio = PcmAudio.decode(source, new File(project.directory, "pcm"));
                // Decoding comes before checkpoint(), so a file that fails to decode leaves the
                // lane and its undo history untouched.
                project.checkpoint();
                track.source = source;
                track.audio = audio;
                project.save();
            });
        }
    }
}
