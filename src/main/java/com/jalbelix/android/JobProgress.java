/*
 * Builds the progress text for a generation job from its status and elapsed time, estimating a
 * total-time range from the last completed duration, or 300–540 seconds when none is known.
 */
package com.jalbelix.android;

import java.util.Locale;

/** Full-beat ETA text for generation jobs. */
final class JobProgress {
  /**
   * Negative seconds clamp to zero; 90 seconds prints "1.5 min".
   */
  static String minutes(long seconds) {
    return String.format(Locale.US, "%.1f min", Math.max(0, seconds) / 60.0);
  }

  static String describe(String status, long startedMs, long nowMs) {
    // A previous duration of zero selects the default bounds.
    return describe(status, startedMs, nowMs, 0);
  }

  static String describe(String status, long startedMs, long nowMs, long previousCompletedSeconds) {
    if (startedMs <= 0)
      return "Full beat ETA unavailable for this older job";
    long elapsed = Math.max(0, (nowMs - startedMs) / 1000L);
    // Without previous completions, fixed default bounds are used.
    long low = previousCompletedSeconds > 0 ? Math.max(1, previousCompletedSeconds * 3 / 4) : 300;
    long high = previousCompletedSeconds > 0 ? Math.max(low + 1, previousCompletedSeconds * 3 / 2) : 540;
    String range = "Full beat total: about " + minutes(low) + "–" + minutes(high)
      + (previousCompletedSeconds > 0 ? " (based on previous completions)" : " (preliminary estimate)");
    if (status.equals("queued"))
      return "Queued · 0% estimated · " + range + " · " + minutes(elapsed) + " elapsed; queue time may extend the total";
    // Any status other than queued, running or ready gives an empty string.
    if (!status.equals("running") && !status.equals("ready")) return "";
    if (elapsed >= high)
      return "Taking longer than estimated · Full beat ETA unavailable · "
        + minutes(elapsed) + " elapsed · Still preparing the full beat";
    // For 270 s elapsed against a high of 540 s, this gives 47%, and the remaining time reads
    // 0.5–4.5 min.
    int percent = (int) Math.min(95, elapsed * 95 / high);
    long remainingHigh = high - elapsed;
    String remaining = remainingHigh < 60 ? "less than 1 min"
      : minutes(Math.max(0, low - elapsed)) + "–" + minutes(remainingHigh);
    return percent + "% estimated · " + remaining + " remaining until full beat ready · "
      + range + " · Includes generation, tracks and loading";
  }
}
