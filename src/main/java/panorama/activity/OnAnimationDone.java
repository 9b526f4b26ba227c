/*
 * Callback that HomeAnimator invokes once, when its run completes.
 */
package panorama.activity;

interface OnAnimationDone {
    void onDone();
}
