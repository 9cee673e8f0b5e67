/*
 * Parses a Standard MIDI File into timed notes, writes notes back out as a single-track MIDI file,
 * and renders notes to a simple sine-tone WAV preview. Reading gathers tempo and note events from
 * all tracks into one list. It then sorts them by tick and replays them to turn ticks into seconds
 * and pair each note-on with a note-off. Writing assumes the MIDI default tempo, so seconds map to
 * ticks at a fixed rate.
 */
package com.jalbelix.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class StudioMidi {
    /**
     * A note with start and end times in seconds, as produced by read, plus MIDI pitch and
     * velocity.
     */
    static class Note {
        double start, end;
        int pitch, velocity;
        Note(double start, double end, int pitch, int velocity) { this.start = start; this.end = end; this.pitch = pitch; this.velocity = velocity; }
        JSONObject json() throws Exception {
            return new JSONObject().put("start", start).put("end", end).put("pitch", pitch).put("velocity", velocity);
        }
    }

    static ArrayList<Note> read(File file, String kind) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        // Caps input at 8,000,000 bytes so the whole file can be held in memory before parsing.
        if (data.length > 8_000_000) throw new IOException("MIDI file too large");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (in.readInt() != 0x4d546864) throw new IOException("Invalid MIDI header");
        int headerLen = in.readInt();
        if (headerLen < 6 || headerLen > data.length) throw new IOException("Invalid header length");
        in.readUnsignedShort();
        int tracks = in.readUnsignedShort();
        int division = in.readUnsignedShort();
        // Only ticks-per-quarter division is accepted; values with the top bit set (SMPTE timing)
        // are rejected.
        if (division == 0 || division > 0x7fff) throw new IOException("Unsupported MIDI time division");
        // Header bytes beyond the six standard fields are skipped.
        in.skipBytes(headerLen - 6);
        ArrayList<Event> events = new ArrayList<>();
        for (int t = 0; t < tracks; t++) {
            if (in.readInt() != 0x4d54726b) throw new IOException("Invalid MIDI track");
            int length = in.readInt();
            // available() on a byte-array stream is the exact number of bytes left, so a chunk
            // cannot claim more than the file holds.
            if (length < 0 || length > in.available()) throw new IOException("Invalid track length");
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            DataInputStream chunk = new DataInputStream(new ByteArrayInputStream(bytes));
            // status carries running status across events; name ends up as the last track-name
            // meta event seen in this track.
            long tick = 0; int status = 0; String name = "";
            ArrayList<Event> trackEvents = new ArrayList<>();
            while (chunk.available() > 0) {
                tick += vlq(chunk);
                int next = chunk.readUnsignedByte();
                int data1 = -1;
                // meta and sysex events do not replace the running status
                int runningStatus = status;
                // A data byte reuses the current status and becomes the first data value; a
                // channel status byte updates running status; 0xF0 and above apply only to this
                // event and are undone at the end of the loop.
                if (next < 0x80) data1 = next; else if (next < 0xf0) { status = next; runningStatus = next; } else status = next;
                if (status == 0xff) {
                    int metaType = chunk.readUnsignedByte();
                    int metaLen = (int) vlq(chunk);
                    if (metaLen > chunk.available()) throw new IOException("Truncated MIDI");
                    byte[] metaData = new byte[metaLen];
                    chunk.readFully(metaData);
                    if (metaType == 3) name = new String(metaData, StandardCharsets.UTF_8);
                    // A tempo event's three bytes form a 24-bit microseconds-per-quarter value;
                    // tempo goes straight into events so it applies whatever track filter is used
                    // below.
                    if (metaType == 0x51 && metaLen == 3) events.add(new Event(tick, 1, ((metaData[0] & 255) << 16) | ((metaData[1] & 255) << 8) | (metaData[2] & 255), 0, ""));
                } else if (status == 0xf0 || status == 0xf7) {
                    int sysexLen = (int) vlq(chunk);
                    if (sysexLen > chunk.available()) throw new IOException("Truncated MIDI");
                    chunk.skipBytes(sysexLen);
                } else if (status >= 0x80 && status < 0xf0) {
                    int value1 = data1 >= 0 ? data1 : chunk.readUnsignedByte();
                    int command = status & 0xf0;
                    int value2 = command == 0xc0 || command == 0xd0 ? 0 : chunk.readUnsignedByte();
                    // Only note-on and note-off are kept; a note-on with velocity 0 is stored as a
                    // note-off (type 3).
                    if (command == 0x90 || command == 0x80) trackEvents.add(new Event(tick, command == 0x90 && value2 > 0 ? 2 : 3, value1, value2, ""));
                } else throw new IOException("Unsupported MIDI event");
                status = runningStatus;
            }
            String wantedPart = kind.toLowerCase(Locale.US);
            // "melody" matches tracks whose name contains "other", and "hats" maps to the empty
            // string, which every name contains, so all tracks are kept; unnamed tracks are always
            // kept.
            if (wantedPart.equals("melody")) wantedPart = "other";
            if (wantedPart.equals("hats")) wantedPart = "";
            if (name.isEmpty() || name.toLowerCase(Locale.US).contains(wantedPart)) events.addAll(trackEvents);
        }
        // List.sort is stable, so events on the same tick keep their track order.
        events.sort(Comparator.comparingLong(event -> event.tick));
        double micros = 500000, seconds = 0; long previous = 0;
        HashMap<Integer, ArrayDeque<double[]>> active = new HashMap<>();
        ArrayList<Note> notes = new ArrayList<>();
        for (Event event : events) {
            // Elapsed seconds use the tempo in force before this event, e.g. 960 ticks at division
            // 480 and 500000 µs per quarter add 960·500000/480/1e6 = 1.0 s.
            seconds += (event.tick - previous) * micros / division / 1_000_000;
            previous = event.tick;
            if (event.type == 1) { if (event.p > 0) micros = event.p; }
            else if (event.type == 2) active.computeIfAbsent(event.p, key -> new ArrayDeque<>()).add(new double[]{seconds, event.v});
            else if (active.containsKey(event.p) && !active.get(event.p).isEmpty()) {
                double[] start = active.get(event.p).remove();
                // Zero-length notes and notes ending after 600 s are dropped, as are note-offs
                // with no matching note-on.
                if (seconds > start[0] && seconds <= 600) notes.add(new Note(start[0], seconds, event.p, (int) start[1]));
            }
        }
        return notes;
    }

    /**
     * Reads up to four bytes of 7 bits each, high bit meaning more follow, e.g. 0x81 0x00 gives
     * 128; a fifth continuation byte is an error.
     */
    static long vlq(DataInputStream in) throws IOException {
        long value = 0;
        for (int i = 0; i < 4; i++) { int b = in.readUnsignedByte(); value = (value << 7) | (b & 127); if (b < 128) return value; }
        throw new IOException("Invalid MIDI delta");
    }

    /**
     * Packs 7-bit groups into buffer with the lowest group at the bottom and continuation bits on
     * the higher groups, then emits from the low byte up so the most significant group comes
     * first, e.g. 128 becomes buffer 0x8100, written as 0x81 0x00.
     */
    static void vlq(DataOutputStream out, long value) throws IOException {
        long buffer = value & 127;
        while ((value >>= 7) > 0) buffer = (buffer << 8) | ((value & 127) | 128);
        int b = (int) buffer;
        while (true) { out.writeByte(b); if ((b & 128) == 0) return; b >>>= 8; }
    }

    static File write(List<Note> notes, File directory) throws Exception {
        final int ticksPerQuarter = 480;
        ArrayList<Event> events = new ArrayList<>();
        for (Note note : notes) {
            // Seconds map to ticks at 960 per second, which is 480 per quarter at the MIDI default
            // of 120 bpm since no tempo event is written, e.g. 1.5 s becomes tick 1440.
            events.add(new Event(Math.round(note.start * ticksPerQuarter * 2), 2, note.pitch, note.velocity, ""));
            events.add(new Event(Math.round(note.end * ticksPerQuarter * 2), 3, note.pitch, 0, ""));
        }
        events.sort(Comparator.comparingLong(event -> event.tick));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{});
        long previous = 0;
        for (Event event : events) {
            // Deltas are non-negative because events were sorted by tick.
            vlq(out, event.tick - previous);
            previous = event.tick;
            out.writeByte(event.type == 2 ? 0x90 : 0x80);
            out.writeByte(event.p); out.writeByte(event.v);
        }
        // Zero delta followed by the end-of-track meta event.
        out.write(new byte[]{0, (byte) 0xff, 0x2f, 0});
        File file = new File(directory, "edited-" + UUID.randomUUID() + ".mid");
        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(file))) {
            // Header for format 0, one track, 480 ticks per quarter; the track body was buffered
            // first so its byte length is known here.
            output.writeInt(0x4d546864); output.writeInt(6); output.writeShort(0); output.writeShort(1); output.writeShort(ticksPerQuarter);
            output.writeInt(0x4d54726b); output.writeInt(bytes.size()); bytes.writeTo(output);
        }
        return file;
    }

    static File render(List<Note> notes, File directory, double duration) throws Exception {
        // Mono 16 kHz buffer with duration clamped to 1–600 seconds. Each note adds a sine at
        // 440·2^((pitch−69)/12) Hz, e.g. pitch 60 ≈ 261.6 Hz. The envelope has an 8 ms linear
        // attack, a 400-sample (25 ms) linear release and exp(−0.8·t) decay, and its peak is 0.18
        // scaled by velocity/127.
        int rate=16000; int frames=(int)(Math.min(600,Math.max(1,duration))*rate); float[] mono=new float[frames];
        for(Note note:notes){ int from=Math.max(0,(int)(note.start*rate)), to=Math.min(frames,(int)(note.end*rate)); double hz=440*Math.pow(2,(note.pitch-69)/12.0); for(int i=from;i<to;i++){double x=(i-from)/(double)rate; double env=Math.min(1,x/.008)*Math.min(1,(to-i)/400.0)*Math.exp(-x*.8); mono[i]+=(float)(0.18*env*note.velocity/127*Math.sin(Math.PI*2*hz*x));} }
        File file=new File(directory,"import-midi-"+UUID.randomUUID()+".wav");
        // tanh soft-clips the summed mix before scaling to 28000, and each sample is written low
        // byte first twice per frame, as identical left and right channels.
        try(RandomAccessFile out=new RandomAccessFile(file,"rw")){PcmAudio.wavHeader(out,frames,rate);for(float value:mono){short s=(short)(Math.tanh(value)*28000);out.writeByte(s&255);out.writeByte(s>>8);out.writeByte(s&255);out.writeByte(s>>8);}}
        return file;
    }

    /**
     * type is 1 for tempo (p holds microseconds per quarter), 2 for note-on and 3 for note-off,
     * with p the pitch and v the velocity.
     */
    static class Event { long tick; int type,p,v; String name; Event(long tick,int type,int p,int v,String name){this.tick=tick;this.type=type;this.p=p;this.v=v;this.name=name;}}
}
