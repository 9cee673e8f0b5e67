/*
 * Checks that the drum MIDI StudioDrums builds from a snare lane reads back as pitch-38 notes, one
 * per hit, each shifted by the lane's offset.
 */
package com.jalbelix.android;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Rules the jobs rest on that the job tests do not reach. */
public class StudioRulesTest extends StudioTestSupport {
    @Test public void estimatedDrumMidiReadsBackWithItsHitTimes() throws Exception {
        // The 2 s lane plays a 50 ms 180 Hz burst every half second, at 0, 0.5, 1.0 and 1.5 s.
        File folder = project("hits", new String[]{"SNARE"}, time -> time % 0.5 < 0.05 ? 0.5 * Math.sin(2 * Math.PI * 180 * time) : 0);
        StudioProject.Track snare = new StudioProject.Track("SNARE", new File(folder, "snare.wav"), null);
        snare.offset = 0.25;
        ArrayList<Double> starts = new ArrayList<>();
        for (StudioMidi.Note note : StudioMidi.read(StudioDrums.midi(snare, folder), "SNARE")) {
            assertEquals(38, note.pitch);
            starts.add(note.start);
        }
        // Each burst start plus the 0.25 s offset gives these times.
        assertEquals(Arrays.asList(0.25, 0.75, 1.25, 1.75), starts);
    }
}
