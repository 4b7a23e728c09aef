// Stand-in for the maker's native face-action detection, which can't be had. It is no face model: an
// action counts as done when the mean luma of a frame's NV21 Y plane has moved far enough from the first
// frame seen for that action. The higher the sensitivity, the smaller the move.
package com.netease.nis.alivedetected;

final class NativeDetector {
    private final int threshold;
    private int baseline = -1;

    NativeDetector(int sensitivity) {
        threshold = 48 / (sensitivity + 1);
    }

    boolean isActionDone(byte[] nv21, int width, int height) {
        int pixels = Math.min(width * height, nv21.length);
        long sum = 0;
        for (int i = 0; i < pixels; i++) {
            sum += nv21[i] & 0xFF;
        }
        int mean = pixels == 0 ? 0 : (int) (sum / pixels);
        if (baseline < 0) {
            baseline = mean;
            return false;
        }
        if (Math.abs(mean - baseline) < threshold) {
            return false;
        }
        baseline = -1;
        return true;
    }
}
