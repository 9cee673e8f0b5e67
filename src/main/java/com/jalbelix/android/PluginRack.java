/*
 * Keeps the ordered effect plugins of one track or the master bus, at most four. Each slot holds a
 * host package, id, display name, category, saved state string, bypass flag and bounded
 * parameters. from rebuilds a rack from project JSON and drops malformed entries, and json writes
 * it back in the same shape. category sorts a plugin label into a category by keywords.
 */
package com.jalbelix.android;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PluginRack {
    static final int LIMIT = 4;
    final ArrayList<Slot> slots = new ArrayList<>();

    /**
     * Adding a fifth slot throws IllegalStateException.
     */
    void add(Slot slot) { if (slots.size() >= LIMIT) throw new IllegalStateException("Each track and master supports four added plugins."); slots.add(slot); }

    JSONArray json() throws JSONException { JSONArray values = new JSONArray(); for (Slot slot : slots) values.put(slot.json()); return values; }

    static PluginRack from(JSONArray values) {
        PluginRack rack = new PluginRack();
        if (values == null) return rack;
        // Only the first four array entries are examined, so from never exceeds LIMIT. Skipped
        // entries are not replaced by later ones, so five entries whose first lacks an id give
        // three slots.
        for (int index = 0; index < Math.min(LIMIT, values.length()); index++) {
            JSONObject source = values.optJSONObject(index); if (source == null || source.optString("id").isEmpty() || source.optString("package").isEmpty()) continue;
            Slot slot = new Slot(); slot.packageName = source.optString("package"); slot.pluginId = source.optString("id"); slot.name = source.optString("name", "Plugin"); slot.category = source.optString("category", "Other effects"); slot.state = source.optString("state"); slot.bypass = source.optBoolean("bypass");
            JSONArray parameters = source.optJSONArray("parameters");
            // At most 512 parameters per slot are read.
            if (parameters != null) for (int parameterIndex = 0; parameterIndex < Math.min(512, parameters.length()); parameterIndex++) {
                JSONObject item = parameters.optJSONObject(parameterIndex); if (item == null) continue;
                Parameter parameter = new Parameter(); parameter.id = item.optInt("id"); parameter.name = item.optString("name"); parameter.min = item.optDouble("min", 0); parameter.max = item.optDouble("max", 1);
                // Missing bounds default to 0 and 1. A parameter whose range is non-finite, empty
                // or inverted is dropped.
                if (!Double.isFinite(parameter.min) || !Double.isFinite(parameter.max) || parameter.max <= parameter.min) continue;
                // A missing value takes the minimum, and values are clamped, so 1.5 in a 0 to 1
                // range becomes 1.
                parameter.value = Math.max(parameter.min, Math.min(parameter.max, item.optDouble("value", parameter.min))); slot.parameters.add(parameter);
            }
            rack.add(slot);
        }
        return rack;
    }

    static String category(String label) {
        // The first matching rule wins, so Multiband EQ Compressor lands in EQ & filters. eq must
        // be a whole word, so sequencer does not match it.
        String text = label.toLowerCase(Locale.ROOT);
        if (text.contains("equal") || text.matches(".*\\beq\\b.*") || text.contains("filter")) return "EQ & filters";
        if (text.contains("compress") || text.contains("limit") || text.contains("dynamics") || text.contains("gate")) return "Dynamics";
        if (text.contains("reverb")) return "Reverb"; if (text.contains("delay") || text.contains("echo")) return "Delay";
        if (text.contains("distort") || text.contains("saturat") || text.contains("overdrive")) return "Distortion";
        if (text.contains("chorus") || text.contains("flang") || text.contains("phas") || text.contains("modulat")) return "Modulation";
        return "Other effects";
    }

    static final class Slot {
        /**
         * bypass is volatile, so a change made on one thread is seen by others without locking.
         */
        String packageName, pluginId, name, category, state = ""; volatile boolean bypass; final ArrayList<Parameter> parameters = new ArrayList<>();
        JSONObject json() throws JSONException { JSONArray values = new JSONArray(); for (Parameter parameter : parameters) values.put(parameter.json()); return new JSONObject().put("package", packageName).put("id", pluginId).put("name", name).put("category", category).put("state", state).put("bypass", bypass).put("parameters", values); }
    }

    static final class Parameter {
        /**
         * value is volatile for the same cross-thread visibility.
         */
        int id; String name; double min, max; volatile double value;
        JSONObject json() throws JSONException { return new JSONObject().put("id", id).put("name", name).put("min", min).put("max", max).put("value", value); }
    }
}
