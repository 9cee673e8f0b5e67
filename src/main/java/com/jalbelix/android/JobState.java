/*
 * Maps a job status and its track status to whether the job has finished and to the label shown
 * for it.
 */
package com.jalbelix.android;

/** Non-Android job state rules and labels. */
public final class JobState {
  /**
   * A job is finished when generation failed, or when the mix is ready and its tracks reached
   * ready or failed; null arguments simply compare unequal.
   */
  public static boolean finished(String status, String trackStatus) {
    return "failed".equals(status)
      || ("ready".equals(status) && ("ready".equals(trackStatus) || "failed".equals(trackStatus)));
  }

  public static String label(String status, String trackStatus) {
    if ("failed".equals(status)) return "Generation failed";
    if ("ready".equals(status)) {
      if ("ready".equals(trackStatus)) return "Beat and tracks ready";
      return "failed".equals(trackStatus) ? "Mix ready; tracks unavailable"
        : "Mix ready · preparing tracks";
    }
    return "queued".equals(status) ? "Queued · timing not available yet"
      : "Generating · timing not available yet";
  }
}
