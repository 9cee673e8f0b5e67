/*
 * Holds a beat project: tracks with audio, mix levels, time offset, optional MIDI notes and effect
 * settings, plus master effects, name and lyrics. snapshot turns the whole state into JSON text,
 * which save writes as project.json and the undo and redo stacks store. restore parses such text
 * back, resolving file names inside directory and decoding each track's audio. checkpoint has to
 * run before an edit so the state before it can be undone, and directory must be set before save
 * or restore.
 */
package com.jalbelix.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StudioProject {
    static final class Track {
        String id = UUID.randomUUID().toString();
        String name;
        File original;
        File source;
        PcmAudio audio;
        volatile float db = 0f;
        volatile boolean mute = false;
        volatile boolean solo = false;
        double offset = 0;
        boolean vocal = false;
        boolean hasTake = false;
        ArrayList<StudioMidi.Note> midi;
        StudioDsp.Settings fx = new StudioDsp.Settings();
        Track(String n, File f, PcmAudio a) { name = n; source = f; original = f; audio = a; }
        /**
         * Matching is exact and case-sensitive, so only these three names count as drums.
         */
        boolean drum() { return name.equals("KICK") || name.equals("SNARE") || name.equals("HATS"); }
        JSONObject json() throws JSONException {
            JSONArray n = new JSONArray();
            // Any failure from a note is rethrown as JSONException, so json() throws only that one
            // checked type.
            if (midi != null) for (StudioMidi.Note note : midi) try { n.put(note.json()); } catch (Exception e) { throw new JSONException(e.getMessage()); }
            // Files are stored by name only and resolved against the project directory on restore;
            // a null midi list is written as JSON null so it comes back null rather than empty.
            return new JSONObject().put("id", id).put("name", name).put("original", original.getName()).put("source", source.getName()).put("db", db).put("mute", mute).put("solo", solo).put("offset", offset).put("vocal", vocal).put("hasTake", hasTake).put("midi", midi == null ? JSONObject.NULL : n).put("fx", fx.json());
        }
    }
    final ArrayList<Track> tracks = new ArrayList<>();
    StudioDsp.Settings master = new StudioDsp.Settings();
    volatile String recordingTarget = "";
    String name = "Untitled beat";
    String lyrics = "";
    File directory;
    final ArrayDeque<String> undo = new ArrayDeque<>();
    final ArrayDeque<String> redo = new ArrayDeque<>();
    /**
     * The end of the latest track: a 10 s track at offset 2 and an 11 s track at offset 0 give 12.
     * No tracks gives 0.
     */
    double duration() { double d = 0; for (Track t : tracks) d = Math.max(d, t.audio.duration() + t.offset); return d; }
    String snapshot() throws JSONException {
        JSONArray a = new JSONArray(); for (Track t : tracks) a.put(t.json());
        return new JSONObject().put("version", 1).put("name", name).put("lyrics", lyrics).put("master", master.json()).put("tracks", a).toString();
    }
    // Keeps at most 30 undo states; any new edit invalidates the redo history.
    void checkpoint() { try { undo.addLast(snapshot()); while (undo.size() > 30) undo.removeFirst(); redo.clear(); } catch (Exception ignored) { } }
    void save() throws Exception {
        if (directory == null) throw new IOException("Open a beat first");
        // Write to a temporary file first, then replace the project file in one move.
        File tmp = new File(directory, "project.json.part");
        TextFiles.writeString(tmp.toPath(), snapshot());
        Files.move(tmp.toPath(), new File(directory, "project.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    // Resolves a file name inside dir, rejecting names that would escape it.
    static File child(File dir, String name) throws IOException {
        File f = new File(dir, name);
        // "../x.wav" has a canonical parent other than dir and is rejected; "pcm/a.wav" is
        // rejected too, since the parent must be dir itself.
        if (!f.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile())) throw new IOException("Invalid project file");
        return f;
    }
    void restore(String raw) throws Exception {
        // All tracks are parsed and decoded into a new list first, so a bad entry throws before
        // the current tracks are replaced.
        JSONObject o = new JSONObject(raw); ArrayList<Track> list = new ArrayList<>(); JSONArray a = o.getJSONArray("tracks");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i); File source = child(directory, j.getString("source"));
            Track t = new Track(j.getString("name"), source, PcmAudio.decode(source, new File(directory, "pcm")));
            t.id = j.optString("id", t.id); t.original = child(directory, j.getString("original"));
            // Missing mute, solo, vocal and hasTake flags default to false.
            t.db = (float) j.optDouble("db"); t.mute = j.optBoolean("mute"); t.solo = j.optBoolean("solo");
            t.offset = j.optDouble("offset"); t.vocal = j.optBoolean("vocal"); t.hasTake = j.optBoolean("hasTake");
            if (j.optJSONArray("midi") != null) { t.midi = new ArrayList<>(); JSONArray m = j.getJSONArray("midi");
                for (int k = 0; k < m.length(); k++) { JSONObject n = m.getJSONObject(k); t.midi.add(new StudioMidi.Note(n.getDouble("start"), n.getDouble("end"), n.getInt("pitch"), n.getInt("velocity"))); } }
            t.fx = StudioDsp.Settings.from(j.optJSONObject("fx")); list.add(t);
        }
        tracks.clear(); tracks.addAll(list); master = StudioDsp.Settings.from(o.optJSONObject("master")); name = o.optString("name", "Untitled beat"); lyrics = o.optString("lyrics", "");
    }
    /**
     * The current state goes onto redo only after restore succeeds, so a failed restore leaves
     * both stacks unchanged; redo mirrors this, and neither trims the stack to 30.
     */
    void undo() throws Exception { if (undo.isEmpty()) return; String s = snapshot(); restore(undo.peekLast()); undo.removeLast(); redo.addLast(s); }
    void redo() throws Exception { if (redo.isEmpty()) return; String s = snapshot(); restore(redo.peekLast()); redo.removeLast(); undo.addLast(s); }
}
