/*
 * Drives the activity through its buttons and menus against Gateway.running, then checks both app
 * state and the gateway's own records of accounts, jobs, references and devices. Gateway work runs
 * on background threads, so each test waits on service or screen state with waitFor before
 * asserting. Credit checks rely on a new account holding 10 credits and each generation taking
 * one.
 */
package com.jalbelix.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that reach the gateway stand-in: account, GENERATE, RETRY DOWNLOAD and LEARN AUDIO. */
public class GatewayJobsTest extends StudioTestSupport {
    /** Fills the form for a 30 s beat at 100 BPM and presses GENERATE. */
    void generate(String bpm) {
        // Selection 0 is the 30 s length that the duration check expects.
        activity.screen.duration.setSelection(0);
        activity.screen.bpm.setText(bpm);
        activity.screen.seed.setText("7");
        click("GENERATE");
    }

    /**
     * Finds the gateway account by the activity's current token, so after sign-out it finds none.
     */
    Gateway.Account account() { return Gateway.running.tokens.get(activity.token); }

    @Test public void generateMakesLanesSavesNotifiesAndReopensAtNextStart() throws Exception {
        generate("100");
        // busy is set as GENERATE is pressed, before any gateway answer.
        assertTrue(service.busy);
        waitFor(() -> !activity.screen.progress.getText().toString().isEmpty());
        waitFor(() -> !service.busy);
        ArrayList<String> names = new ArrayList<>();
        for (StudioProject.Track track : service.project.tracks) names.add(track.name);
        // No MIX lane appears because separated lanes were made.
        assertEquals(Arrays.asList("KICK", "SNARE", "HATS", "BASS", "MELODY"), names);
        assertEquals("Beat and tracks ready", activity.screen.status.getText().toString());
        assertEquals("Trap beat · 100 BPM", service.project.name.substring(0, 19));
        assertEquals(30.0, service.project.duration(), 0.01);
        assertFalse(service.project.tracks.get(0).midi.isEmpty());
        // One credit spent from 10, seen both in the app and at the gateway.
        assertEquals(9, service.credits);
        assertEquals(9, account().credits);
        assertTrue(new File(new File(service.folder, service.job), "project.json").isFile());
        assertEquals(1, shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size());
        // A second activity on the same preferences resumes the saved job from disk without
        // generating again.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> next.service.job.equals(service.job) && next.service.project.tracks.size() == 5);
    }

    @Test public void retryReloadsFilesWithoutCharge() throws Exception {
        generate("100");
        waitFor(() -> !service.busy);
        File bass = new File(service.project.directory, "bass.wav");
        // Deleting a lane file shows that retry downloads it again.
        assertTrue(bass.delete());
        click("RETRY DOWNLOAD · FREE");
        waitFor(() -> !service.busy);
        assertTrue(bass.isFile());
        assertEquals(5, service.project.tracks.size());
        // Credits stay at 9, so the reload cost nothing.
        assertEquals(9, account().credits);
    }

    @Test public void learnAudioUploadsReferenceForNextGeneration() throws Exception {
        click("LEARN AUDIO");
        // Half a second of a 220 Hz tone is the file the picker returns.
        File reference = wav(new File(activity.getCacheDir(), "reference.wav"), 0.5, sine(220, 0.3));
        answer(reference);
        waitFor(() -> !activity.screen.referenceId.isEmpty());
        assertEquals("Reference audio attached · Clear", activity.screen.referenceLabel.getText().toString());
        // The gateway holds exactly the uploaded bytes under the returned id.
        assertArrayEquals(java.nio.file.Files.readAllBytes(reference.toPath()), Gateway.running.references.get(activity.screen.referenceId));
        // An empty BPM still makes a job.
        generate("");
        waitFor(() -> !service.busy);
        assertEquals("Beat and tracks ready", service.status);
        // The job request carried the reference id as referenceAudio.
        assertEquals(activity.screen.referenceId, Gateway.running.jobs.get(service.job).request.getString("referenceAudio"));
        // Tapping the label clears the reference.
        activity.screen.referenceLabel.performClick();
        assertEquals("", activity.screen.referenceId);
    }

    @Test public void accountMenu() throws Exception {
        assertTrue(activity.screen.credit.getText().toString().startsWith(account().email));
        // Menu items in order: 0 asks for notification permission, 1 opens notification settings,
        // 2 refreshes credits, 3 turns marketing off, 4 signs out, 5 deletes the account.
        click("⋯");
        choose(0);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        click("⋯");
        choose(1);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Credits change only at the gateway, so the refresh must fetch them.
        account().credits = 4;
        click("⋯");
        choose(2);
        waitFor(() -> activity.screen.credit.getText().toString().endsWith("4 credits"));
        click("⋯");
        choose(3);
        Gateway.Account signedIn = account();
        waitFor(() -> !signedIn.marketing);
        click("⋯");
        choose(4);
        assertEquals("", activity.token);
        // After sign-out the credit line has no email and 0 credits.
        assertEquals("Signed in     0 credits", activity.screen.credit.getText().toString());
        // Signing in again reuses the kept device id and returns the same account.
        activity.authenticate();
        waitFor(() -> !service.email.isEmpty());
        assertEquals(signedIn.id, service.account);
        click("⋯");
        choose(5);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.token.isEmpty());
        // Deletion drops the device from the gateway, and the app clears its token.
        assertFalse(Gateway.running.devices.containsValue(signedIn));
    }

    @Test public void tempoOutsideRangeSendsNothing() throws Exception {
        int jobs = Gateway.running.jobs.size();
        // 250 is above 60–200, so the form stops it and no job reaches the gateway.
        generate("250");
        assertEquals("BPM must be between 60 and 200", shadowOf(dialog()).getMessage().toString());
        assertFalse(service.busy);
        assertEquals(jobs, Gateway.running.jobs.size());
    }

    @Test public void failedJobLeavesStudioEmpty() throws Exception {
        // An unknown reference id makes the gateway fail the job.
        activity.screen.referenceId = "ref-unknown";
        generate("100");
        waitFor(() -> !service.busy);
        assertEquals("Generation failed", service.status);
        assertTrue(service.project.tracks.isEmpty());
    }

    @Test public void cancelStopsJobWithoutRefund() throws Exception {
        generate("100");
        waitFor(() -> !service.job.isEmpty());
        // Refreshes by hand so the button shows CANCEL for the job just started.
        activity.screen.refresh();
        assertEquals("CANCEL", activity.screen.generate.getText().toString());
        click("CANCEL");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> service.status.equals("Generation cancelled"));
        assertEquals("failed", Gateway.running.jobs.get(service.job).status);
        // Cancelling refunds nothing: credits stay at 9.
        assertEquals(9, account().credits);
        assertTrue(service.project.tracks.isEmpty());
    }

    @Test public void beatWithoutTracksLoadsItsMix() throws Exception {
        // With separation off the gateway returns only the mix, which becomes the single lane
        // without MIDI.
        Gateway.running.separate = false;
        generate("100");
        waitFor(() -> !service.busy);
        assertEquals("Mix ready; tracks unavailable", service.status);
        assertEquals(1, service.project.tracks.size());
        assertEquals("MIX", service.project.tracks.get(0).name);
        assertNull(service.project.tracks.get(0).midi);
    }
}
