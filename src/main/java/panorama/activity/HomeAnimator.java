/*
 * Animates the home page's ball items so that each moves one slot, with one delayed message per 50
 * ms frame. computeDeltas must run first: it turns the home page's slot sizes, positions and text
 * sizes into per-frame steps for both directions. start copies the current slot metrics into
 * working arrays and posts the first frame. Each handled message advances every slot by one frame
 * and writes the values into that item's views. After the last frame, the ballItems array is
 * rotated to match, layoutAll runs, and the one-shot listener is notified.
 */
package panorama.activity;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.lang.reflect.Array;

class HomeAnimator extends Handler {
    final HomePageActivity homePage;
    /**
     * Per-slot fractions of the run at which each axis switches from its first to its second step:
     * row 0 is x and row 1 is y. With 10 frames this gives x breakpoints 8, 1, 5 and y breakpoints
     * 5, 5, 10.
     */
    private final float[][] fractions = new float[][]{new float[]{0.8f, 0.1f, 0.5f}, new float[]{0.5f, 0.5f, 1.0f}};
    /**
     * Working copies taken in start, so the per-frame updates do not write into the home page's
     * own arrays.
     */
    private float[] heights;
    /**
     * Size and text-size deltas are indexed [direction][slot] and added once per frame.
     */
    private float[][] heightDeltas;
    /**
     * 0 when start got toLeft: each item moves from slot i to slot i+1, and slot 2 wraps to 0. 1
     * for the opposite: slot i to slot i-1.
     */
    private byte direction;
    /**
     * Indexed [axis][slot], counted in frames.
     */
    private int[][] breakpoints;
    private float[] widths;
    private float[][] widthDeltas;
    private float[] xs;
    /**
     * Per-frame position steps indexed [slot][phase]. Phase 0 applies to steps before that slot's
     * breakpoint, and phase 1 to the rest.
     */
    private float[][] xOffsets;
    private float[] ys;
    private float[][] yOffsets;
    private float[] textSizes;
    private float[][] textSizeDeltas;
    private int frame = 0;
    private int frameCount;
    private boolean running;
    private OnAnimationDone listener;
    private float stepFactor;
    private long duration;

    /**
     * Adds the current phase's step to slot i's accumulated x. Because handleMessage has already
     * incremented frame, frame - 1 is the zero-based step that is compared with the breakpoint.
     */
    private float computeX(int i) {
        if (this.direction == 0) {
            if (this.frame - 1 < this.breakpoints[0][i]) {
                return this.xs[i] + this.xOffsets[i][0];
            }
            return this.xs[i] + this.xOffsets[i][1];
        } else if (this.frameCount - this.frame < this.breakpoints[0][((this.homePage.ballCount + i) - 1) % this.homePage.ballCount]) {
            return this.xs[i] - this.xOffsets[((this.homePage.ballCount + i) - 1) % this.homePage.ballCount][0];
        } else {
            return this.xs[i] - this.xOffsets[((this.homePage.ballCount + i) - 1) % this.homePage.ballCount][1];
        }
    }

    /**
     * Same scheme as computeX, on the y axis with breakpoints row 1.
     */
    private float computeY(int i) {
        if (this.direction == 0) {
            if (this.frame - 1 < this.breakpoints[1][i]) {
                return this.ys[i] + this.yOffsets[i][0];
            }
            return this.ys[i] + this.yOffsets[i][1];
        } else if (this.frameCount - this.frame < this.breakpoints[1][((this.homePage.ballCount + i) - 1) % this.homePage.ballCount]) {
            return this.ys[i] - this.yOffsets[((this.homePage.ballCount + i) - 1) % this.homePage.ballCount][0];
        } else {
            return this.ys[i] - this.yOffsets[((this.homePage.ballCount + i) - 1) % this.homePage.ballCount][1];
        }
    }

    /**
     * Must run before start, because handleMessage reads every array built here. Run it again
     * after the home page's slot metrics change, since it stores their differences.
     */
    void computeDeltas() {
        // The duration is truncated to whole 50 ms frames: 520 ms gives 10 frames and a stepFactor
        // of 0.1.
        this.frameCount = (int) (this.duration / 50);
        this.stepFactor = 1.0f / this.frameCount;
        this.heightDeltas = new float[2][];
        this.widthDeltas = new float[2][];
        this.textSizeDeltas = new float[2][];
        // Row 0 steps each slot's size toward the next slot's (0 to 1, 1 to 2, 2 to 0). For
        // example, heights 100 and 160 in slots 0 and 1 over 10 frames give a step of 6 per frame.
        this.heightDeltas[0] = new float[]{this.stepFactor * (this.homePage.heights[1] - this.homePage.heights[0]), this.stepFactor * (this.homePage.heights[2] - this.homePage.heights[1]), this.stepFactor * (this.homePage.heights[0] - this.homePage.heights[2])};
        this.widthDeltas[0] = new float[]{this.stepFactor * (this.homePage.widths[1] - this.homePage.widths[0]), this.stepFactor * (this.homePage.widths[2] - this.homePage.widths[1]), this.stepFactor * (this.homePage.widths[0] - this.homePage.widths[2])};
        this.textSizeDeltas[0] = new float[]{this.stepFactor * (this.homePage.textSizes[1] - this.homePage.textSizes[0]), this.stepFactor * (this.homePage.textSizes[2] - this.homePage.textSizes[1]), this.stepFactor * (this.homePage.textSizes[0] - this.homePage.textSizes[2])};
        // Row 1 steps each slot's size toward the previous slot's (0 to 2, 1 to 0, 2 to 1).
        this.heightDeltas[1] = new float[]{this.stepFactor * (this.homePage.heights[2] - this.homePage.heights[0]), this.stepFactor * (this.homePage.heights[0] - this.homePage.heights[1]), this.stepFactor * (this.homePage.heights[1] - this.homePage.heights[2])};
        this.widthDeltas[1] = new float[]{this.stepFactor * (this.homePage.widths[2] - this.homePage.widths[0]), this.stepFactor * (this.homePage.widths[0] - this.homePage.widths[1]), this.stepFactor * (this.homePage.widths[1] - this.homePage.widths[2])};
        this.textSizeDeltas[1] = new float[]{this.stepFactor * (this.homePage.textSizes[2] - this.homePage.textSizes[0]), this.stepFactor * (this.homePage.textSizes[0] - this.homePage.textSizes[1]), this.stepFactor * (this.homePage.textSizes[1] - this.homePage.textSizes[2])};
        // fractions has three entries per row, so ballCount must not exceed 3.
        this.breakpoints = (int[][]) Array.newInstance(Integer.TYPE, new int[]{2, this.homePage.ballCount});
        for (int i = 0; i < this.breakpoints.length; i++) {
            for (int j = 0; j < this.breakpoints[i].length; j++) {
                this.breakpoints[i][j] = (int) (this.frameCount * this.fractions[i][j]);
            }
        }
        this.xOffsets = (float[][]) Array.newInstance(Float.TYPE, new int[]{this.homePage.ballCount, 2});
        this.yOffsets = (float[][]) Array.newInstance(Float.TYPE, new int[]{this.homePage.ballCount, 2});
        // Each step is a distance divided by the number of frames in its phase, so the steps add
        // up to the whole move. With 10 frames, slot 0 moves in x over steps 0 to 7 and in y over
        // steps 5 to 9.
        this.xOffsets[0][0] = ((float) (this.homePage.xPositions[1] - this.homePage.xPositions[0])) / this.breakpoints[0][0];
        this.xOffsets[0][1] = 0.0f;
        this.yOffsets[0][0] = 0.0f;
        this.yOffsets[0][1] = ((float) (this.homePage.yPositions[1] - this.homePage.yPositions[0])) / (this.frameCount - this.breakpoints[1][0]);
        this.xOffsets[1][0] = 0.0f;
        this.xOffsets[1][1] = ((float) (this.homePage.xPositions[2] - this.homePage.xPositions[1])) / (this.frameCount - this.breakpoints[0][1]);
        this.yOffsets[1][0] = ((float) (this.homePage.yPositions[2] - this.homePage.yPositions[1])) / this.breakpoints[1][1];
        this.yOffsets[1][1] = 0.0f;
        // Slot 2 reaches slot 0 by way of x = 0. Its x falls from x2 to 0 before the breakpoint
        // and rises from 0 to x0 after it.
        this.xOffsets[2][0] = ((float) ((-this.homePage.xPositions[2]) - 0)) / this.breakpoints[0][2];
        this.xOffsets[2][1] = ((float) (this.homePage.xPositions[0] + 0)) / (this.frameCount - this.breakpoints[0][2]);
        this.yOffsets[2][0] = ((float) (this.homePage.yPositions[0] - this.homePage.yPositions[2])) / this.breakpoints[1][2];
        // The y fraction 1.0 puts this breakpoint at frameCount, so no frames follow it and the
        // second step is simply 0.
        this.yOffsets[2][1] = 0.0f;
    }

    HomeAnimator(HomePageActivity homePage, long duration) {
        this.homePage = homePage;
        this.duration = duration;
    }

    void setListener(OnAnimationDone listener) {
        this.listener = listener;
    }

    /**
     * Returns false without restarting or touching the snapshot and z-order if already running.
     */
    boolean start(boolean toLeft) {
        if (isRunning()) {
            return false;
        }
        this.frame = 0;
        this.direction = toLeft ? (byte) 0 : (byte) 1;
        // Copies, so the home page's arrays keep the starting metrics while the animation runs.
        this.heights = new float[]{this.homePage.heights[0], this.homePage.heights[1], this.homePage.heights[2]};
        this.widths = new float[]{this.homePage.widths[0], this.homePage.widths[1], this.homePage.widths[2]};
        this.xs = new float[]{this.homePage.xPositions[0], this.homePage.xPositions[1], this.homePage.xPositions[2]};
        this.ys = new float[]{this.homePage.yPositions[0], this.homePage.yPositions[1], this.homePage.yPositions[2]};
        this.textSizes = new float[]{this.homePage.textSizes[0], this.homePage.textSizes[1], this.homePage.textSizes[2]};
        // The item moving from slot 1 to slot 2 (toLeft), or from slot 2 to slot 1 (otherwise), is
        // drawn above its siblings.
        if (toLeft) {
            this.homePage.ballItems[1].container.bringToFront();
        } else {
            this.homePage.ballItems[2].container.bringToFront();
        }
        this.running = true;
        sendEmptyMessage(0);
        return true;
    }

    boolean isRunning() {
        return this.running;
    }

    @Override
    public void handleMessage(Message message) {
        this.frame++;
        for (int i = 0; i < this.homePage.ballCount; i++) {
            this.heights[i] = this.heights[i] + this.heightDeltas[this.direction][i];
            this.widths[i] = this.widths[i] + this.widthDeltas[this.direction][i];
            this.xs[i] = computeX(i);
            this.ys[i] = computeY(i);
            this.textSizes[i] = this.textSizes[i] + this.textSizeDeltas[this.direction][i];
            ItemHolder item = this.homePage.ballItems[i];
            AbsoluteLayout.LayoutParams lpC = (AbsoluteLayout.LayoutParams) item.container.getLayoutParams();
            // Values build up as floats and are only truncated when written to the layout params,
            // so rounding does not add up across frames.
            lpC.height = (int) this.heights[i];
            lpC.width = (int) this.widths[i];
            lpC.x = (int) this.xs[i];
            lpC.y = (int) this.ys[i];
            item.container.setLayoutParams(lpC);
            ViewGroup.LayoutParams lpThumb = item.thumbnail.getLayoutParams();
            // The thumbnail stays square at half the container's width.
            lpThumb.width = (int) (this.widths[i] * 0.5d);
            lpThumb.height = lpThumb.width;
            item.thumbnail.setLayoutParams(lpThumb);
            // The single-argument setTextSize takes scaled pixels.
            item.title.setTextSize(this.textSizes[i]);
        }
        if (this.frame < this.frameCount) {
            sendEmptyMessageDelayed(0, 50);
            return;
        }
        // animation finished: rotate the items to their new slots
        ItemHolder temp;
        if (this.direction == 0) {
            // The rotation matches where the frames left the views: direction 0 shifts every item
            // up one slot with slot 2 wrapping to 0, and direction 1 shifts every item down.
            temp = this.homePage.ballItems[2];
            this.homePage.ballItems[2] = this.homePage.ballItems[1];
            this.homePage.ballItems[1] = this.homePage.ballItems[0];
            this.homePage.ballItems[0] = temp;
        } else {
            temp = this.homePage.ballItems[0];
            this.homePage.ballItems[0] = this.homePage.ballItems[1];
            this.homePage.ballItems[1] = this.homePage.ballItems[2];
            this.homePage.ballItems[2] = temp;
        }
        this.homePage.layoutAll();
        // running is cleared before notifying, so isRunning is false inside onDone. The listener
        // is then dropped, so it fires for one run only.
        this.running = false;
        if (this.listener != null) {
            this.listener.onDone();
            setListener(null);
        }
    }
}
