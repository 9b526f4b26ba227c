/*
 * Draws a full-screen tutorial as a rotated bitmap view added to the given container. setVisible
 * decodes the tutorial and background images and fades the view in, or fades it out and frees the
 * images when the fade ends. setRotation turns the image, and both methods then call
 * updatePadding, which pads the view so the image keeps its aspect ratio, centered in the
 * container.
 */
package panorama.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ui.RotatedBitmapTextView;
import com.bravador.util.ApplicationUtils;
import com.bravador.util.BitmapUtils;

/**
 * Full-size tutorial image on the capture screen; a tap leaves the tutorial through panorama mode
 * View.GONE.
 */
class TutorialOverlay implements View.OnClickListener {
    final CaptureActivity activity;
    public TutorialOverlay(CaptureActivity captureActivity, ViewGroup container, Context context) {
        this.activity = captureActivity;
        this.container = container;
        view = new RotatedBitmapTextView(context);
        container.addView(view);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // The params are resized to fill the container only if the container assigned some.
        if(lp != null){
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(lp);
        }
        view.setOnClickListener(this);
    }

    /**
     * Letterboxes the image: the side that limits the fit fills the container, and the other side
     * is centered with equal padding.
     */
    private void updatePadding(){
        if(bitmap == null)
            return;
        int w = container.getWidth();
        int h = container.getHeight();
        // Before the container is measured, width falls back to screen height minus toolbar width
        // and height to screen width.
        if(w<1 || h<1){
            w = ApplicationUtils.getScreenHeight()-ApplicationUtils.getToolbarWidth();
            h = ApplicationUtils.getScreenWidth();
        }
        // A zero product means a dimension is still zero, so no padding is set.
        if(w*h==0)
            return;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // At 90 or 270 degrees the image is drawn sideways, so its sides are swapped for the fit.
        if(rotation == 270 || rotation == 90){
            bitmapWidth = bitmap.getHeight();
            bitmapHeight = bitmap.getWidth();
        }
        int vw;
        int vh;
        // Compares aspect ratios by cross-multiplying. For example, a 1000 by 500 container and an
        // 800 by 600 image give 400000 < 600000, so the height fills: vw is 666, vh is 500,
        // padding is 167 left and right and 0 top and bottom.
        if(bitmapWidth*h<bitmapHeight*w){
            vw = bitmapWidth*h/bitmapHeight;
            vh = h;
        }else{
            vh = bitmapHeight*w/bitmapWidth;
            vw = w;
        }
        int paddingLR = (w-vw)/2;
        int paddingTB = (h-vh)/2;
        view.setPadding(paddingLR,paddingTB,paddingLR, paddingTB);
    }

    public int getVisibility(){
        return view.getVisibility();
    }

    /**
     * Bitmaps are decoded lazily when shown and recycled once hidden and faded out, so they only
     * take memory while visible.
     */
    public void setVisible(int visibility) {
        if(visibility == View.VISIBLE){
            if(bitmap == null)
                bitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.panoram_tutor);
            if(bgBitmap == null)
                bgBitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.panoram_tutor_bg);
            view.setOverlayBitmap(bitmap);
            view.setBitmap(bgBitmap);
            view.setVisibility(visibility);
            view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fadein));
            // Padding is set after the bitmaps are in place, because updatePadding returns early
            // without one.
            updatePadding();
        }else{
            Animation fadeOut = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fadeout);
            final Bitmap fading = bitmap;
            final Bitmap fadingBg = bgBitmap;
            // The fading view still draws the bitmaps, so they are recycled when it ends.
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    BitmapUtils.recycleBitmap(fading);
                    BitmapUtils.recycleBitmap(fadingBg);
                }
            });
            view.startAnimation(fadeOut);
            // The fields are cleared right away, so the next show decodes fresh copies while the
            // old ones finish fading.
            view.setVisibility(View.GONE);
            bitmap = null;
            bgBitmap = null;
        }
    }
    public void setRotation(int degrees){
        // Normalizes inputs down to -360 into 0..359; for example, -90 becomes 270 and 450 becomes
        // 90.
        rotation = (degrees+360)%360;
        view.setRotationDegrees(rotation);
        updatePadding();
    }
    private ViewGroup container;
    private RotatedBitmapTextView view;
    private Bitmap bitmap;
    private Bitmap bgBitmap;
    private int rotation;
    @Override
    public void onClick(View v) {
        activity.setPanoramaMode(View.GONE);
    }
}
