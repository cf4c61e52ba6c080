/*
 * Plays parts of one Lottie animation that holds a block of frames per server region, for the
 * connecting, connected and disconnect states. init fills a static map from the server_code string
 * array, giving each code a start frame; until it runs, every play call returns without touching
 * the view. The play methods turn a region's frames into progress fractions of the 102-frame
 * length and hand a Segment to the private playSegment, which sets up and starts the view. Each
 * instance remembers the last region passed in, for the overloads that take none.
 */
package com.pelsavio.util;

import android.content.Context;

import androidx.collection.ArrayMap;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.pelsavio.wifiprotection.us.R;

public class LottieUtil {
    /**
     * Set by the overloads that take a region code and read by the overloads that take none.
     */
    String mCurrentRegion = "";
    private static final ArrayMap<String, Integer> startFrameMap = new ArrayMap<>();
    private static final double TOTAL_LENGTH = 102.0;

    public static void init(Context context) {
        String[] serverCodeArray = context.getResources().getStringArray(R.array.server_code);
        int i = 1;
        for (String code : serverCodeArray) {
            // The k-th code (counting from 0) gets start frame 1 + 4k, so the first three get 1, 5
            // and 9; a code listed twice keeps the later frame.
            startFrameMap.put(code, i);
            i += 4;
        }
    }

    public void playConnecting(LottieAnimationView animationView, String regionCode) {
        mCurrentRegion = regionCode;
        playSegment(animationView,regionCode, "connecting");
    }

    public void playConnected(LottieAnimationView animationView) {
        playSegment(animationView,mCurrentRegion, "connected");
    }

    public void playConnected(LottieAnimationView animationView,String regionCode) {
        mCurrentRegion = regionCode;
        playSegment(animationView, regionCode,"connected");
    }
    public void playDisconnect(LottieAnimationView animationView) {
        playSegment(animationView, mCurrentRegion, "disconnect");
    }

    public void playDisconnect(LottieAnimationView animationView,String regionCode) {
        mCurrentRegion = regionCode;
        playSegment(animationView, regionCode, "disconnect");
    }

    public void playSegment(LottieAnimationView animationView,String regionCode,String status) {
        // Each region owns four frames from its start frame: connecting, connected, disconnect
        if (!startFrameMap.containsKey(regionCode))
            return;
        int startFrame = startFrameMap.get(regionCode);
        // With start frame 5, connecting loops 5/102 to 6/102, connected loops 6/102 to 8/102 and
        // disconnect plays 8/102 to 9/102 once. The prefix and compound assignments run left to
        // right, so each end value builds on the changed start.
        if (status.equals("connecting")) {
            playSegment(animationView,new Segment(startFrame /
                    TOTAL_LENGTH, ++startFrame /
                    TOTAL_LENGTH, true));
        } else if (status.equals("connected")) {
            playSegment(animationView,new Segment((startFrame + 1) /
                    TOTAL_LENGTH, (startFrame += 3) /
                    TOTAL_LENGTH, true));
        } else if (status.equals("disconnect")) {
            playSegment(animationView,new Segment((startFrame += 3) /
                    TOTAL_LENGTH, ++startFrame /
                    TOTAL_LENGTH, false));
        }
    }

    private void playSegment(LottieAnimationView animationView, Segment segment) {
        animationView.setMinAndMaxProgress((float) segment.getStartPercent(), (float) segment.getEndPercent());
        // Looping segments repeat from the start of the range, while a repeat count of 0 plays the
        // range once and stops at its end; speed 1 undoes the speed 0 left by resetMap.
        animationView.setRepeatMode(LottieDrawable.RESTART);
        if (segment.isLoop()) {
            animationView.setRepeatCount(LottieDrawable.INFINITE);
        } else {
            animationView.setRepeatCount(0);
        }
        animationView.setSpeed(1);
        animationView.playAnimation();
    }

    public void resetMap(LottieAnimationView animationView) {
        // The upper bound equals 1/102, and with speed 0 the view is started but its progress does
        // not advance.
        animationView.setMinAndMaxProgress(0.004f, 0.009803922f);
        animationView.setRepeatMode(LottieDrawable.RESTART);
        animationView.setRepeatCount(0);
        animationView.setSpeed(0);
        animationView.playAnimation();
    }

    /**
     * Immutable range of progress fractions (0 to 1 of the whole animation), plus whether to loop
     * it.
     */
    public static class Segment {
        private final double startPercent;
        private final double endPercent;
        private final boolean loop;

        Segment(double startPercent, double endPercent, boolean loop) {
            this.startPercent = startPercent;
            this.endPercent = endPercent;
            this.loop = loop;
        }

        public double getStartPercent() {
            return startPercent;
        }

        public double getEndPercent() {
            return endPercent;
        }

        public boolean isLoop() {
            return loop;
        }
    }
}
