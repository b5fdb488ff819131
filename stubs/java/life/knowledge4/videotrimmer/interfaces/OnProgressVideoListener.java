/*
 * Stand-in for the video trimmer library's progress listener (no registry here serves it).
 */
package life.knowledge4.videotrimmer.interfaces;

public interface OnProgressVideoListener {

    void updateProgress(int time, int max, float scale);
}
