/*
 * Drives the studio screen to add a vocal lane to a two-lane beat and arm it, then records into
 * it, renders a mix around it and drags its clip. addArmedVocal is the shared setup that all three
 * tests start from: it opens the beat, adds a lane through ADD REC and arms it, and checks that
 * the new lane is a vocal lane and the armed one. The recording test feeds a fake microphone
 * through Robolectric's static AudioRecord source, which quiet clears after each test.
 */
package com.jalbelix.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording a vocal take over the beat. */
public class VocalTest extends StudioTestSupport {
    @After public void quiet() { ShadowAudioRecord.clearSource(); }

    StudioProject.Track addArmedVocal() throws Exception {
        openBeat();
        click("ADD REC");
        settle();
        // The beat holds BASS and KEYS, so the added lane is the third track.
        StudioProject.Track vocal = service.project.tracks.get(2);
        assertTrue(vocal.vocal);
        click("ARM");
        assertEquals(vocal.id, service.armedTrackId);
        return vocal;
    }

    @Test public void recordsTakeIntoArmedLane() throws Exception {
        StudioProject.Track vocal = addArmedVocal();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int frame;
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Supplies 22050 frames in all, which is half a second at 44.1 kHz, and returns 0
                // on every later read.
                int count = Math.max(0, Math.min(size, 22050 - frame));
                // A 300 Hz sine at about a quarter of full scale, so the saved take should cross
                // zero about 600 times per second.
                for (int index = 0; index < count; index++, frame++) data[offset + index] = (short) (8000 * Math.sin(2 * Math.PI * 300 * frame / 44100.0));
                return count;
            }
        });
        // The later check of a 0.5 s take offset rests on this drag to 250.
        drag(activity.screen.seek, 250);
        click("PLAY");
        // PLAY with an armed lane first asks for the microphone permission, and the grant is then
        // delivered by hand, as the system dialog would do.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(MainActivity.RECORD, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(service.recording);
        assertEquals(vocal.id, service.project.recordingTarget);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("STOP REC", activity.screen.record.getText().toString());
        waitFor(() -> {
            java.io.File[] takes = service.project.directory.listFiles((dir, name) -> name.startsWith("take-"));
            // Waits until the take file holds a 44-byte WAV header plus all 22050 stereo 16-bit
            // frames before stopping.
            return takes.length == 1 && takes[0].length() >= 44 + 22050 * 4;
        });
        click("STOP REC");
        // Stopping finishes in the background, so the test waits until the lane has its take and
        // the service is no longer editing.
        waitFor(() -> vocal.hasTake && !service.editing);
        // Once recording ends, the target is the empty string, not null.
        assertEquals("", service.project.recordingTarget);
        assertTrue(vocal.source.getName().startsWith("take-"));
        assertEquals(0.5, vocal.offset, 1e-9);
        // 22050 frames at 44.1 kHz give a 0.5 s clip.
        assertEquals(0.5, vocal.audio.duration(), 1e-3);
        assertEquals(600, crossings(samples(vocal.source)), 10);
    }

    @Test public void armedLaneIsLeftOutOfTheMixWhileRecording() throws Exception {
        StudioProject.Track vocal = addArmedVocal();
        StudioProject.Track keys = service.project.tracks.get(1);
        service.project.recordingTarget = keys.id;
        // With KEYS marked as the recording target, only the 100 Hz BASS lane should sound, which
        // gives about 200 sign changes per second.
        assertEquals(200, crossings(renderMix()), 20);
        service.project.recordingTarget = "";
        click("ARMED");
        assertEquals("", service.armedTrackId);
        assertTrue(vocal.vocal);
    }

    @Test public void draggingClipMovesItWithinProject() throws Exception {
        StudioProject.Track vocal = addArmedVocal();
        StudioScreen.Wave wave = activity.screen.waves.get(2);
        assertEquals(vocal, wave.clip);
        float width = wave.getWidth();
        touch(wave, MotionEvent.ACTION_DOWN, 0);
        // Dragging across half the wave's width is expected to move the clip to 1.0 s.
        touch(wave, MotionEvent.ACTION_UP, width / 2);
        settle();
        assertEquals(1.0, vocal.offset, 1e-3);
        wave = activity.screen.waves.get(2);
        touch(wave, MotionEvent.ACTION_DOWN, 0);
        // This drag covers twice the distance of the first, yet the offset is expected to reach
        // only 1.5 s.
        touch(wave, MotionEvent.ACTION_UP, width);
        settle();
        assertEquals(1.5, vocal.offset, 1e-3);
        click("UNDO");
        settle();
        // UNDO reverts only the last drag, back to 1.0 s, and the lane is read from the project
        // again rather than through the earlier reference.
        assertEquals(1.0, service.project.tracks.get(2).offset, 1e-3);
    }
}
