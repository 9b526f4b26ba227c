/*
 * Runs the panorama capture screen. It lays out a camera preview surface and its overlay controls,
 * passes taps, touches and hardware keys to a CameraCapture instance, and reacts to that camera's
 * result, focus and frame callbacks. Startup builds the camera, handler and sensors first, then
 * the views, then the preferences. When the window gains focus, openCamera hands the preview start
 * to a new thread, and prepareCamera posts MESSAGE_LAYOUT_PREVIEW to uiHandler once a preview
 * runs. Frame callbacks move a progress bar inside a horizontal or vertical thumb strip chosen by
 * rotation, and refreshCaptureState starts the panorama from camera state 0 and stops it from
 * state 1.
 */
package panorama.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import com.b.CameraException;
import com.b.Size;
import com.alletro.AutoFocusListener;
import com.alletro.CameraCapture;
import com.alletro.FrameListener;
import com.alletro.ResultListener;
import com.landeza.cache.GifContent;
import com.landeza.cache.ImageDatabaseHelper;
import com.velraria.DeviceHelper;
import com.renrolin.DisplayUtil;
import com.effect.EffectUtil;
import com.ui.ActionListener;
import com.ui.PreviewGridView;
import com.ui.PreviewOverlayView;
import com.ui.RotateTextView;
import com.ui.RotationAnimator;
import com.bravador.util.ApplicationUtils;
import com.bravador.util.BitmapUtils;
import com.bravador.util.FileUtils;
import com.bravador.util.OrientationManager;
import com.bravador.util.PreferenceHelper;
import com.bravador.util.ShakeDetector;
import com.bravador.util.SoundPlayer;
import panorama.layout.EffectChooseLayout;
import panorama.layout.MenuDialog;
import panorama.layout.OnScreenLayout;

/**
 * Implements the click, long-click, touch, camera result, focus, frame and action listener
 * interfaces itself, so one instance is registered on its buttons and on the camera. Each handler
 * dispatches on the view id or on the callback code. View references are filled in by initViews
 * and are null before onCreate reaches it.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends BaseActivity implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener, ResultListener, AutoFocusListener,
        FrameListener, ActionListener {
    /**
     * Message ids posted to uiHandler and handled by CaptureHandlerCallback. onPause removes the
     * open and refresh messages so they cannot run after the camera has been reset.
     */
    static final int MESSAGE_CAMERA_PREPARE_OPEN = 1100;
    static final int MESSAGE_CAMERA_DO_OPEN = 1101;
    static final int MESSAGE_REFRESH_CAPTURE_STATE = 1105;
    static final int MESSAGE_START_TIPS = 1108;
    static final int MESSAGE_LAYOUT_PREVIEW = 1102;

    /**
     * Size last applied to the camera SurfaceView through setPreviewSize; layoutPreview also
     * writes these before it applies them.
     */
    private int previewWidth, previewHeight;
    RelativeLayout rootLayout;
    private ImageView homeButton, helpButton, randomButton, effectButton;
    ImageView flashButton;
    private ImageView galleryButton, captureButton;
    private View captureLayout;
    private View hThumbLayout, vThumbLayout;
    private View hMoveBar, vMoveBar;
    private Button gridButton;
    private View effectLayout;
    View focusView;
    TutorialOverlay tutorialOverlay;

    private SurfaceView cameraView;
    private ViewGroup controlLayout;
    private ViewGroup effectSelectLayout, rightLayout;
    private OnScreenLayout effectPanel;
    MenuDialog menuDialog;
    private PreviewGridView gridView;
    private Animation focusAnimation;

    private OrientationListener orientationListener;
    /**
     * Bitmap currently shown on the gallery button. It is recycled when replaced and in onDestroy,
     * and onTouch checks isRecycled on it.
     */
    private Bitmap thumbnailBitmap;
    private Drawable buttonDrawable;

    /**
     * Started in onResume and stopped in onPause; its listener is set in initSensor.
     */
    private ShakeDetector sensorWatcher;
    private SoundPlayer soundPlayer;
    private ImageDatabaseHelper recentPhotos;
    /**
     * Created in initCamera on the thread that runs onCreate, so messages posted from the preview
     * thread are handled on that thread.
     */
    Handler uiHandler;

    RotateTextView tipText;
    ViewGroup middleLayout;
    private AudioManager audioManager;
    Dialog panoramaDialog;
    /**
     * Set in initCamera and nulled in onDestroy. Every method except stopRecordingIfNeeded and
     * onAnimationEnd uses it without a null check, so they expect to run between those two points.
     */
    CameraCapture camera;

    private int effectId;
    /**
     * Effect restored by a long press on the random button, after an earlier long press switched
     * to effect 0.
     */
    private int lastEffectId;
    /**
     * -1 means the ringer mode has not been read yet; isRingerSilent fills this once and reuses it
     * afterwards.
     */
    private int ringerMode = -1;
    /**
     * Progress code last stored by onFrame: 240 after a start frame, 242 once the bar has been
     * reset to its edge. Codes 242, 243 and 244 branch on it.
     */
    private int panoramaState;

    private boolean captureKeyHandled = false;
    /**
     * False from onResume until layoutPreview finishes; the effect button ignores clicks while it
     * is false.
     */
    private boolean previewReady;
    /**
     * Set in prepareCamera from the camera's torch support. It decides whether the flash button is
     * shown and rotated, and whether the grid button sits above it.
     */
    boolean hasTorch;
    /**
     * True between an accepted tap-to-focus request and onFocus; flash toggling is skipped while
     * it is set.
     */
    private boolean focusing;

    /**
     * Set true in onResume and cleared when Back finishes the activity, so a result that arrives
     * during finish does not open the gallery.
     */
    private boolean canOpenGallery;
    /**
     * Checked by openCamera and prepareCamera so no preview starts between onPause and onResume.
     */
    boolean paused;
    boolean gridEnabled;
    /**
     * Holds "torch" or "off" as written in this class. It is loaded from preferences, toggled by
     * the flash button and saved in onPause.
     */
    private String flashMode;

    /** flag for exit tips. */
    boolean exitPending;
    /**
     * Volatile so a write made on another thread is seen here. While true, openCamera returns
     * early, so only one preview start is in flight at a time.
     */
    private volatile boolean cameraBusy;

    /**
     * Only the exact string "torch" selects the torch icon; any other value, null included,
     * selects the off icon. touched picks the pressed variant.
     */
    private int getFlashDrawable(String mode, boolean touched) {
        if ("torch".equals(mode))
            return touched ? R.drawable.flash_torch_touch : R.drawable.flash_torch;
        else
            return touched ? R.drawable.flash_off_touch : R.drawable.flash_off;
    }

    /**
     * Resets the move bar to its starting edge for a rotation. 90 and 270 put the vertical bar at
     * the bottom or top; 0 and 180 put the horizontal bar at the left or right. Any other angle
     * changes nothing.
     */
    private void layoutMoveBar(int orientation, int state) {
        if (orientation == 90) {
            vMoveBar.setBackgroundResource(R.drawable.move_t);
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) vMoveBar
                    .getLayoutParams();
            flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            flp.topMargin = 0;
            flp.bottomMargin = 2;
            flp.leftMargin = 0;
            flp.rightMargin = 0;

            vMoveBar.setLayoutParams(flp);
        } else if (orientation == 270) {
            vMoveBar.setBackgroundResource(R.drawable.move_b);
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) vMoveBar
                    .getLayoutParams();
            flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            flp.topMargin = 2;
            flp.bottomMargin = 0;
            flp.leftMargin = 0;
            flp.rightMargin = 0;

            vMoveBar.setLayoutParams(flp);
        } else if (orientation == 0) {
            hMoveBar.setBackgroundResource(R.drawable.move_r);
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) hMoveBar
                    .getLayoutParams();
            flp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            flp.topMargin = 0;
            flp.bottomMargin = 0;
            flp.leftMargin = 0;
            flp.rightMargin = 0;
            hMoveBar.setLayoutParams(flp);

            // Padding is in pixels: 6 on the bar's starting side and 4 on the far side. The 180
            // branch swaps the two to mirror the layout.
            hThumbLayout.setPadding(6, hThumbLayout.getPaddingTop(), 4,
                    hThumbLayout.getPaddingBottom());
        } else if (orientation == 180) {
            hMoveBar.setBackgroundResource(R.drawable.move_l);
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) hMoveBar
                    .getLayoutParams();
            flp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            flp.topMargin = 0;
            flp.bottomMargin = 0;
            flp.leftMargin = 0;
            flp.rightMargin = 0;
            hMoveBar.setLayoutParams(flp);

            hThumbLayout.setPadding(4, hThumbLayout.getPaddingTop(), 6,
                    hThumbLayout.getPaddingBottom());
        }
    }

    /**
     * Moves the bar along its strip in proportion to a progress step from 1 to 12; steps outside
     * 1..12 are ignored. The free length (strip minus bar) is split into 11 whole-pixel steps, and
     * step n offsets the bar by n-1 of them. Rotations 180 and 270 always count from the opposite
     * edge and override the invert argument.
     */
    private void positionMoveBar(int orientation, boolean invert, int state) {
        if (orientation == 180 || orientation == 270) {
            invert = true;
        }
        if (state > 0 && state < 13) {
            if (orientation == 90 || orientation == 270) {
                int containLength = vThumbLayout.getHeight();
                int barLength = vMoveBar.getHeight();
                // Example: a strip of 305 and a bar of 80 give 225/11 = 20 px per step, so step 5
                // offsets 80 and step 12 offsets 220, leaving 5 px unused because of integer
                // division. The clamp below only takes effect when the strip is shorter than the
                // bar.
                int length = ((containLength - barLength) / 11) * (state - 1);
                if (barLength + length > containLength) {
                    length = containLength - barLength;
                }

                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) vMoveBar
                        .getLayoutParams();
                // If the bar has no layout params yet, this step is skipped and the bar stays
                // where it is.
                if (flp != null) {
                    if (invert) {
                        flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        flp.topMargin = length;
                        flp.bottomMargin = 0;
                    } else {
                        flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        flp.topMargin = 0;
                        flp.bottomMargin = length;
                    }

                    vMoveBar.setLayoutParams(flp);
                }
            } else {
                int containLength = hThumbLayout.getWidth();
                int barLength = hMoveBar.getWidth();
                int length = ((containLength - barLength) / 11) * (state - 1);
                if (barLength + length > containLength) {
                    length = containLength - barLength;
                }

                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) hMoveBar
                        .getLayoutParams();
                if (flp != null) {
                    if (invert) {
                        flp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

                        flp.leftMargin = 0;
                        flp.rightMargin = 0;

                        // Horizontal progress is applied as padding on the strip's far edge, not
                        // as a bar margin. An offset of zero keeps the existing padding instead of
                        // writing 0.
                        hThumbLayout.setPadding(hThumbLayout.getPaddingLeft(),
                                hThumbLayout.getPaddingTop(),
                                length == 0 ? hThumbLayout.getPaddingRight() : length,
                                hThumbLayout.getPaddingBottom());
                    } else {
                        flp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

                        flp.leftMargin = 0;
                        flp.rightMargin = 0;

                        hThumbLayout.setPadding(length == 0 ? hThumbLayout.getPaddingLeft()
                                : length, hThumbLayout.getPaddingTop(),
                                hThumbLayout.getPaddingRight(), hThumbLayout.getPaddingBottom());
                    }
                    hMoveBar.setLayoutParams(flp);
                }
            }
        }
    }

    /**
     * Creates the grid overlay the first time it is shown, sized to the middle area's width minus
     * the right toolbar's width and to the toolbar's height. After that it only toggles
     * visibility. The button background follows the flag even when the grid was never created, and
     * an unmeasured layout gives the grid zero size.
     */
    void setGridVisible(boolean visible) {
        if (visible) {
            if (gridView == null) {
                gridView = new PreviewGridView(this);
                middleLayout.addView(gridView, middleLayout.getWidth() - rightLayout.getWidth(),
                        rightLayout.getHeight());
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) gridView.getLayoutParams();
                lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            }
            gridView.setVisibility(View.VISIBLE);
            gridButton.setBackgroundResource(R.drawable.butn_bg_grid_on);
        } else {
            gridButton.setBackgroundResource(R.drawable.butn_bg_grid_off);
            if (gridView != null)
                gridView.setVisibility(View.INVISIBLE);
        }
    }

    /** Current state of rotation. */
    private int displayRotation, viewRotation;
    /**
     * Turns the control icons against the device rotation. Each angle becomes (360 - d) % 360, so
     * 90 becomes 270 and 0 stays 0. If the converted angle changed, every listed icon animates
     * from old to new. If it did not change but viewRotation is 0 (hiding the controls resets it),
     * only the corner buttons turn again from 0, and the effect, gallery and capture buttons stay
     * as they are.
     */
    void rotateViews(int oldDegree, int newDegree) {
        // The raw device angle is stored before conversion, so the next call passes it back in as
        // oldDegree.
        displayRotation = newDegree;
        oldDegree = (360 - oldDegree) % 360;
        newDegree = (360 - newDegree) % 360;
        if (oldDegree != newDegree) {
            RotationAnimator.animateRotation(effectButton, oldDegree, newDegree);
            RotationAnimator.animateRotation(galleryButton, oldDegree, newDegree);
            RotationAnimator.animateRotation(captureButton, oldDegree, newDegree);

            RotationAnimator.animateRotation(homeButton, oldDegree, newDegree);
            RotationAnimator.animateRotation(randomButton, oldDegree, newDegree);
            if (hasTorch)
                RotationAnimator.animateRotation(flashButton, oldDegree, newDegree);
            RotationAnimator.animateRotation(helpButton, oldDegree, newDegree);
            RotationAnimator.animateRotation(gridButton, oldDegree, newDegree);

            viewRotation = newDegree;
        } else if (viewRotation == 0) {
            if (newDegree != 0) {
                RotationAnimator.animateRotation(homeButton, 0, newDegree);
                RotationAnimator.animateRotation(randomButton, 0, newDegree);
                if (hasTorch)
                    RotationAnimator.animateRotation(flashButton, 0, newDegree);
                RotationAnimator.animateRotation(helpButton, 0, newDegree);
                RotationAnimator.animateRotation(gridButton, 0, newDegree);

                viewRotation = newDegree;
            }
        }
    }

    /**
     * Any value other than View.VISIBLE hides the effect area and the corner buttons, stops their
     * running animations and zeroes viewRotation, so the next show rotates them from 0 again.
     * Showing first rotates from displayRotation to the current orientation. It reveals the flash
     * button only when hasTorch and reapplies the grid flag only if the grid was created.
     */
    private void setControlsVisible(int state) {
        if (state != View.VISIBLE) {
            effectLayout.setVisibility(View.GONE);
            flashButton.clearAnimation();
            flashButton.setVisibility(View.GONE);
            helpButton.clearAnimation();
            helpButton.setVisibility(View.GONE);
            homeButton.clearAnimation();
            homeButton.setVisibility(View.GONE);
            viewRotation = 0;
            if (gridButton != null) {
                gridButton.clearAnimation();
                gridButton.setVisibility(View.GONE);
            }
            if (gridView != null) {
                gridView.clearAnimation();
                gridView.setVisibility(View.GONE);
            }
        } else {
            int orientation = OrientationManager.getInstance().getRotation();
            rotateViews(displayRotation, orientation);
            effectLayout.setVisibility(View.VISIBLE);
            if (hasTorch)
                flashButton.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.VISIBLE);
            homeButton.setVisibility(View.VISIBLE);
            if (gridButton != null) {
                gridButton.setVisibility(View.VISIBLE);
            }
            if (gridView != null)
                setGridVisible(gridEnabled);
        }
    }

    /**
     * Applies the preview size to the SurfaceView and records it. A width below getScreenHeight()
     * gets the solid toolbar background and is centred in the space left of the toolbar: with 800,
     * a 100 toolbar and a width of 640, the area is 700 and the left margin is 30. A full width
     * gets the other background and no margin.
     */
    private void setPreviewSize(int width, int height) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cameraView
                .getLayoutParams();
        if (lp != null) {
            lp.width = width;
            lp.height = height;

            final int screenHeight = ApplicationUtils.getScreenHeight();
            if (width < screenHeight) {
                rightLayout.setBackgroundResource(R.drawable.camera_toolbar_solid);
                int areaWidth = screenHeight - ApplicationUtils.getToolbarWidth();
                if (width < areaWidth) {
                    lp.leftMargin = (areaWidth - width) / 2;
                } else
                    lp.leftMargin = 0;
            } else {
                rightLayout.setBackgroundResource(R.drawable.camera_toolbar_r);
                lp.leftMargin = 0;
            }
            cameraView.setLayoutParams(lp);
        }
        // Recorded even when the view has no layout params yet.
        previewWidth = width;
        previewHeight = height;
        
        cameraView.invalidate();
    }

    /** Sets the preview UI based on the panorama mode. */
    void setPanoramaMode(int mode) {
        // VISIBLE shows the tutorial and hides the controls, both thumb strips and the tip. Any
        // other value hides the tutorial, restores the controls and the tip, turns the tip to the
        // current rotation and picks the thumb strip for it.
        if (mode == View.VISIBLE) {
            tutorialOverlay.setVisible(View.VISIBLE);
            setControlsVisible(View.GONE);

            hThumbLayout.setVisibility(View.GONE);
            vThumbLayout.setVisibility(View.GONE);

            tipText.setVisibility(View.GONE);
        } else {
            tutorialOverlay.setVisible(View.GONE);
            setControlsVisible(View.VISIBLE);

            tipText.setVisibility(View.VISIBLE);
            tipText.setAngle(OrientationManager.getInstance().getRotation());

            setThumbOrientation(OrientationManager.getInstance().getRotation());
        }
    }

    void setThumbOrientation(int orientation) {
        // 90 and 270 use the vertical strip and every other angle uses the horizontal one. The
        // chosen strip's bar is then reset to its starting edge.
        if (orientation == 90 || orientation == 270) {
            vThumbLayout.setVisibility(View.VISIBLE);
            hThumbLayout.setVisibility(View.GONE);
        } else {
            vThumbLayout.setVisibility(View.GONE);
            hThumbLayout.setVisibility(View.VISIBLE);
        }

        layoutMoveBar(orientation, 242);
    }

    private void playCaptureSound(int soundId) {
        // Plays only when the CaptureSound preference (default on) is set, the cached ringer mode
        // is normal and a player exists. The sound is loaded again on every call before it plays.
        boolean enabled = PreferenceHelper.getBoolean("CaptureSound", true);
        if (!isRingerSilent() && enabled && soundPlayer != null) {
            soundPlayer.load(soundId);
            soundPlayer.play();
        }
    }

    private void loadDrawables() {
        // updateThumbnail reads this drawable's intrinsic size to size the cropped thumbnail.
        buttonDrawable = getResources().getDrawable(R.drawable.camera_button_r);
    }

    private void initCamera() {
        // Builds the camera and registers this activity for its picture, focus and frame
        // callbacks, then creates the handler, sensors and orientation tracking. It must run
        // before initViews, which adds the camera as the surface callback, and before
        // loadPreferences, whose setEffect calls into the camera.
        camera = new CameraCapture();
        // set handlers for callbacks
        camera.setPictureCallback(this);
        camera.setFocusListener(this);
        camera.setFrameListener(this);

        recentPhotos = ApplicationUtils.acquireDatabase();
        soundPlayer = new SoundPlayer(this);
        uiHandler = new Handler(new CaptureHandlerCallback(this));
        sensorWatcher = new ShakeDetector(this);
        initSensor();

        orientationListener = new OrientationListener(this);
        int orientationAccuracy = 2;
        // Keeps only the top 8 bits of the device id. One matching value lowers the orientation
        // accuracy argument from 2 to 0.
        int hwId = DeviceHelper.deviceId & ~0xffffff;
        if (hwId == 117440512)
            orientationAccuracy = 0;

        // The orientation offset defaults to 90. Above Gingerbread, a display whose rotation reads
        // 0 or 180 uses 0 instead.
        OrientationManager.getInstance().setOffset(90);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            Display display = getWindowManager().getDefaultDisplay();
            int rotation = DisplayUtil.getDisplayRotation(display);
            if (rotation == 0 || rotation == 180) {
                OrientationManager.getInstance().setOffset(0);
            }
        }

        // The callback is added after start; onDestroy removes it before stop.
        OrientationManager.getInstance().start(this, orientationAccuracy);
        OrientationManager.getInstance().addCallback(orientationListener);
    }

    private void initViews() {
        // Finds the controls and registers this activity as their touch and click handler. It then
        // attaches the camera to the surface holder and adds the preview overlay, the tutorial
        // overlay and a grid button built in code. Both thumb strips start GONE until
        // setThumbOrientation picks one.
        rootLayout = (RelativeLayout) findViewById(R.id.layout_root);

        effectButton = (ImageView) findViewById(R.id.button_effect);
        effectButton.setOnTouchListener(this);
        effectButton.setOnClickListener(this);

        captureButton = (ImageView) findViewById(R.id.button_capture);
        galleryButton = (ImageView) findViewById(R.id.button_gallery);

        galleryButton.setOnTouchListener(this);
        galleryButton.setOnClickListener(this);

        captureLayout = findViewById(R.id.layout_capture);
        captureLayout.setOnTouchListener(this);
        captureLayout.setOnClickListener(this);

        homeButton = (ImageView) findViewById(R.id.button_home);
        homeButton.setOnTouchListener(this);
        homeButton.setOnClickListener(this);

        randomButton = (ImageView) findViewById(R.id.button_random);
        randomButton.setOnTouchListener(this);
        randomButton.setOnClickListener(this);
        randomButton.setOnLongClickListener(this);

        helpButton = (ImageView) findViewById(R.id.button_help);
        helpButton.setOnTouchListener(this);
        helpButton.setOnClickListener(this);

        flashButton = (ImageView) findViewById(R.id.button_flash);
        flashButton.setOnTouchListener(this);
        flashButton.setOnClickListener(this);

        vThumbLayout = findViewById(R.id.layout_thumb_v);
        vThumbLayout.setVisibility(View.GONE);
        hThumbLayout = findViewById(R.id.layout_thumb_h);
        hThumbLayout.setVisibility(View.GONE);

        vMoveBar = vThumbLayout.findViewById(R.id.view_move_v);
        hMoveBar = hThumbLayout.findViewById(R.id.view_move_h);

        tipText = (RotateTextView) findViewById(R.id.panorama_tip);
        tipText.setText(R.string.pmk_tip_begin);

        effectLayout = findViewById(R.id.layout_effect);
        focusView = findViewById(R.id.view_focus);

        cameraView = (SurfaceView) findViewById(R.id.view_camera);
        // From here the camera receives the surface holder's lifecycle callbacks; onDestroy
        // removes it again.
        cameraView.getHolder().addCallback(camera);
        cameraView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        cameraView.setOnClickListener(this);

        middleLayout = (ViewGroup) findViewById(R.id.layout_middle);
        controlLayout = (ViewGroup) findViewById(R.id.layout_contrl);
        effectSelectLayout = (ViewGroup) findViewById(R.id.layout_select_effect);
        rightLayout = (ViewGroup) findViewById(R.id.layout_right);

        FrameLayout component = (FrameLayout) findViewById(R.id.view_panorama);
        tutorialOverlay = new TutorialOverlay(this, component, this);
        tutorialOverlay.setVisible(View.GONE);

        PreviewOverlayView previewOverlay = new PreviewOverlayView(this);
        // Index 0 places the overlay beneath the other children of middleLayout.
        middleLayout.addView(previewOverlay, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // init grid button
        gridButton = new Button(this);
        gridButton.setBackgroundResource(R.drawable.butn_bg_grid_on);
        controlLayout.addView(gridButton,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        gridButton.setOnClickListener(new CaptureToggleListener(this));

        focusAnimation = AnimationUtils.loadAnimation(this, R.anim.focus_anim);
    }

    private void loadPreferences() {
        // Restores the saved effect, grid flag and flash mode. setEffect writes effect_id straight
        // back and needs both the camera and the text_effect view, so this runs last in onCreate.
        effectId = PreferenceHelper.getInt("effect_id", 0);
        setEffect(effectId);
        gridEnabled = PreferenceHelper.getBoolean("grid_state", false);
        flashMode = PreferenceHelper.getString("flash_mode", "off");
    }

    void checkFirstLaunch() {
        // launch times count
        int launchCount = PreferenceHelper.getInt("capture_launch_count", 0);
        if (launchCount < 1) {
            launchCount++;
            PreferenceHelper.putInt("capture_launch_count", launchCount);

            setPanoramaMode(View.VISIBLE);
            tutorialOverlay.setRotation(360 - OrientationManager.getInstance().getRotation());
            uiHandler.sendEmptyMessageDelayed(MESSAGE_START_TIPS, 3000L);
        } else {
            setPanoramaMode(View.GONE);
        }
    }

    private void startFocusAnimation() {
        // Restores the focus icon that onFocus clears, brings the marker above the preview and
        // plays focus_anim.
        focusView.setBackgroundResource(R.drawable.icon_focus_b);
        focusView.setVisibility(View.VISIBLE);
        focusView.bringToFront();
        focusView.startAnimation(focusAnimation);
    }

    /** Opens camera asynchronously. */
    void openCamera() {
        // Returns early when a preview already runs, the activity is paused or another start is in
        // flight. Otherwise the SurfaceView is first sized to getScreenHeight() by
        // getScreenWidth(), and the start is handed to a new thread named openCamera. cameraBusy
        // is raised on the calling thread before that thread starts, so a second call in between
        // is also rejected.
        if (camera.isPreviewing() || paused || cameraBusy)
            return;

        setPreviewSize(ApplicationUtils.getScreenHeight(), ApplicationUtils.getScreenWidth());

        cameraBusy = true;
        Thread thread = new Thread(new PreviewStartRunnable(this));
        thread.setName("openCamera");
        thread.start();
    }

    /**
     * Prepares and starts preview.
     * 
     * @return whether succeed
     */
    boolean prepareCamera() {
        // Held true for the whole start attempt. Failures thrown as exceptions or errors are
        // caught and logged below, so the method still reaches the clear at the end.
        cameraBusy = true;

        if (!camera.isPreviewing()) {
            try {
                // A pause that arrives before this point skips starting the preview, so the method
                // reports false.
                if (!paused) {
                    camera.startPreview();
                    hasTorch = camera.isFlashModeSupported("torch");
                }

                // Above Gingerbread, a running front camera gets its display orientation from the
                // current display.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                    if (camera.isPreviewing() && (camera.isFrontCamera())) {
                        int rotation = DisplayUtil.getCameraRotation(getWindowManager()
                                .getDefaultDisplay());
                        camera.setDisplayOrientation(rotation);
                    }
                }
            } catch (CameraException e) {
                Log.e("CaptureActivity", e.toString());
            } catch (Exception e) {
                Log.e("CaptureActivity", e.toString());
            } catch (Error e) {
                Log.e("CaptureActivity", e.toString());
            }
        }

        // The layout is requested through the handler rather than done here, so the view changes
        // run on the handler's thread. Nothing is posted when paused or when the preview did not
        // start.
        if (!paused && uiHandler != null && camera.isPreviewing()) {
            uiHandler.sendEmptyMessage(MESSAGE_LAYOUT_PREVIEW);
        }

        cameraBusy = false;
        return camera.isPreviewing();
    }

    void layoutPreview() {
        // Fits the camera preview into the screen and positions every overlay relative to it. A
        // preview whose height equals getScreenWidth() and whose width fits getScreenHeight() is
        // used as is. One relatively taller than the screen is scaled to height getScreenWidth():
        // 800x600 on 800x480 gives 800*480 < 600*800, so 640x480. Otherwise the width becomes
        // getScreenHeight(): 1280x720 on 800x480 gives 800x450.
        if (!camera.isPreviewing())
            return;

        int screenHeight = ApplicationUtils.getScreenHeight();
        int screenWidth = ApplicationUtils.getScreenWidth();

        controlLayout.setVisibility(View.VISIBLE);

        Size size = camera.getPreviewSize();
        if (size.height == screenWidth && size.width <= screenHeight) {
            previewWidth = size.width;
            previewHeight = size.height;
        } else if (size.width * screenWidth < size.height * screenHeight) {
            previewWidth = size.width * screenWidth / size.height;
            previewHeight = screenWidth;
        } else {
            previewWidth = screenHeight;
            previewHeight = size.height * screenHeight / size.width;
        }

        int areaWidth = screenHeight - ApplicationUtils.getToolbarWidth();
        // layout the camera SurfaceView
        setPreviewSize(previewWidth, previewHeight);

        // Controls keep a 10 dp inset. bottomMargin adds the band left under a shorter preview,
        // and leftMargin adds half the gap beside a narrower one. For example, a width of 480 with
        // a preview height of 450 adds 30, and an area of 700 with a preview width of 640 adds 30.
        // A preview wider than the area adds nothing.
        int controlMargin = (int) getResources().getDimension(R.dimen.dp_10);
        int bottomMargin = controlMargin;
        if (previewHeight < screenWidth) {
            bottomMargin += screenWidth - previewHeight;
        }
        int leftMargin = controlMargin;
        leftMargin += (areaWidth - Math.min(previewWidth, areaWidth)) / 2;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) hThumbLayout.getLayoutParams();
        if (lp != null) {
            // The horizontal strip spans 0.618 of the area left of the toolbar, and the vertical
            // strip spans 0.618 of getScreenWidth(). An area of 700 gives a 432 px strip.
            lp.width = (int) (areaWidth * 0.618f);
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.bottomMargin = bottomMargin;

            hThumbLayout.setLayoutParams(lp);
        }

        lp = (FrameLayout.LayoutParams) vThumbLayout.getLayoutParams();
        if (lp != null) {
            lp.height = (int) (screenWidth * 0.618f);
            lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            // The vertical strip uses leftMargin as its right inset, mirroring the home button on
            // the opposite side.
            lp.rightMargin = leftMargin;
            vThumbLayout.setLayoutParams(lp);
        }

        lp = (FrameLayout.LayoutParams) homeButton.getLayoutParams();
        if (lp != null) {
            lp.topMargin = controlMargin;
            lp.leftMargin = leftMargin;
            lp.gravity = Gravity.TOP | Gravity.LEFT;

            homeButton.setLayoutParams(lp);
        }

        lp = (FrameLayout.LayoutParams) effectLayout.getLayoutParams();
        if (lp != null) {
            lp.topMargin = controlMargin;
            lp.rightMargin = leftMargin;
            lp.gravity = Gravity.TOP | Gravity.RIGHT;

            effectLayout.setLayoutParams(lp);
        }

        lp = (FrameLayout.LayoutParams) flashButton.getLayoutParams();
        if (lp != null) {
            lp.bottomMargin = bottomMargin;
            lp.leftMargin = leftMargin;
            lp.gravity = Gravity.BOTTOM | Gravity.LEFT;

            flashButton.setLayoutParams(lp);
        }

        lp = (FrameLayout.LayoutParams) helpButton.getLayoutParams();
        if (lp != null) {
            lp.bottomMargin = bottomMargin;
            lp.rightMargin = leftMargin;
            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;

            helpButton.setLayoutParams(lp);
        }

        lp = (FrameLayout.LayoutParams) gridButton.getLayoutParams();
        if (lp != null) {
            // The grid button is a square sized from the help icon's height and is stacked one
            // button plus the inset above the flash button. Without a torch it takes the flash
            // button's own slot.
            int buttonHeight = helpButton.getBackground().getIntrinsicHeight();
            lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp.leftMargin = leftMargin;
            lp.bottomMargin = controlMargin + bottomMargin + buttonHeight;
            lp.height = buttonHeight;
            lp.width = buttonHeight;
            if (!hasTorch) lp.bottomMargin = bottomMargin;
            gridButton.setLayoutParams(lp);
        }

        // Picks the thumb strip for the current rotation and reapplies the saved grid flag.
        setThumbOrientation(OrientationManager.getInstance().getRotation());
        setGridVisible(gridEnabled);

        // The focus marker becomes a square twice its icon's width. This is skipped while the
        // marker has no background.
        if (focusView != null && focusView.getBackground() != null) {
            ViewGroup.LayoutParams fvlp = focusView.getLayoutParams();
            fvlp.width = focusView.getBackground().getIntrinsicWidth() * 2;
            fvlp.height = fvlp.width;
        }

        // Only from this point does the effect button accept clicks.
        previewReady = true;
    }

    void updateFlashButton() {
        // When the camera reports torch support, this shows the icon for the saved mode, applies
        // that mode to the camera and re-registers the handlers. Otherwise it sets the size_52_52
        // drawable and removes both handlers, so touches and clicks on the flash button do
        // nothing.
        if (camera.isTorchSupported(this)) {
            int flashDrawable = getFlashDrawable(flashMode, false);
            flashButton.setBackgroundResource(flashDrawable);
            camera.setTorch("torch".equals(flashMode));
            flashButton.setOnClickListener(this);
            flashButton.setOnTouchListener(this);
        } else {
            flashButton.setBackgroundResource(R.drawable.size_52_52);

            flashButton.setOnClickListener(null);
            flashButton.setOnTouchListener(null);
        }
    }

    private void updateThumbnail() {
        // Shows the newest saved item on the gallery button when the image database is ready and
        // has one; otherwise it shows the default gallery icon at full opacity. The crop size is
        // the button drawable's intrinsic size minus 9 px, falling back to the view's measured
        // size. The previous bitmap is recycled only after the button holds the new one.
        GifContent latest = null;
        if (ImageDatabaseHelper.isReady()) {
            latest = recentPhotos.queryLatest();
        }

        if (latest != null) {
            int width = galleryButton.getWidth();
            int height = galleryButton.getHeight();
            if (buttonDrawable != null) {
                width = buttonDrawable.getIntrinsicWidth() - 9;
                height = buttonDrawable.getIntrinsicHeight() - 9;
            }

            galleryButton.setBackgroundResource(R.drawable.camera_button_thumb);
            Bitmap bitmap = BitmapUtils.centerCrop(latest.thumb, width, height);
            galleryButton.setImageBitmap(bitmap);
            // Alpha 200 dims the photo; the default-icon branch restores 255.
            galleryButton.setAlpha(200);

            latest.recycleThumb();

            BitmapUtils.recycleBitmap(thumbnailBitmap);
            thumbnailBitmap = bitmap;
        } else {
            galleryButton.setBackgroundResource(R.drawable.camera_button_r);
            galleryButton.setImageResource(R.drawable.gallery_normal);
            galleryButton.setAlpha(255);
        }
    }

    private void showEffectPanel() {
        // Reuses the overlay held by OnScreenLayoutManager or builds a new effect panel. On first
        // build it points the manager at controlLayout, then asks the manager to show the panel.
        effectPanel = OnScreenLayoutManager.getInstance().getCurrentOverlay();
        if (effectPanel == null) {
            effectPanel = new EffectChooseLayout(this, effectSelectLayout, effectButton);
            OnScreenLayoutManager.getInstance().setContainer(this, controlLayout);
            effectPanel.setRegistered(true);
        }
        OnScreenLayoutManager.getInstance().show(effectPanel);
    }

    private void openGallery() {
        ActivityStack.restartActivity(this, GalleryActivity.class);
    }

    private void handleCaptureTrigger() {
        // Shared entry for the capture area and the camera and centre keys, and it does nothing
        // without enough storage. From panorama state 0 it asks for focus first; if focus started,
        // onFocus continues the capture later. If focus did not start, or the state is already
        // past 0, it goes straight to refreshCaptureState.
        if (!hasEnoughStorage()) {
            return;
        }

        // remove effect panel first
        if (effectPanel != null && effectPanel.isShowing()) {
            OnScreenLayoutManager.getInstance().show(effectPanel);
        }

        if (camera.getPanoramaState() == 0) {
            if (camera.startAutoFocus(false)) {
                // focus, start animation
                startFocusAnimation();
                tipText.setText(R.string.auto_focus_ing);
            } else {
                // no focus, start recording
                refreshCaptureState();
            }
        } else {
            refreshCaptureState();
        }
    }

    /** Stops the capturing process if it is running. */
    void stopRecordingIfNeeded() {
        // Acts only at state 1, because refreshCaptureState would start a new panorama from state
        // 0.
        if (camera != null && camera.getPanoramaState() == 1)
            refreshCaptureState();
    }

    private void refreshCaptureState() {
        // Resets the bar to step 1 and hides the tutorial before any state change. It then starts
        // the panorama from camera state 0 or stops it from state 1, and sets the tip and capture
        // button for the returned state. Without a running preview the state stays 0 and only the
        // idle tip and button are set.
        positionMoveBar(OrientationManager.getInstance().getRotation(), false, 1);
        setPanoramaMode(View.GONE);

        int state = 0;
        if (camera.isPreviewing()) {
            state = camera.getPanoramaState();
            if (state == 1) {
                state = camera.stopPanorama();
                // Leaving state 1 restores the controls and plays the end sound. A result of 2
                // also opens the non-cancelable dialog, which onResult and onResume dismiss.
                if (state != 1) {
                    setControlsVisible(View.VISIBLE);
                    playCaptureSound(R.raw.take_video_end);
                }
                if (state == 2) {
                    showPanoramaDialog();
                }
            } else if (state == 0) {
                state = camera.startPanorama();
                // Entering state 1 hides the controls, plays the start sound and reapplies the
                // grid, because hiding the controls also hid the grid.
                if (state == 1) {
                    setControlsVisible(View.GONE);
                    playCaptureSound(R.raw.take_video_start);
                    setGridVisible(gridEnabled);
                }
            }
        }

        if (state == 1) {
            tipText.setText(R.string.pmk_tip_process);
            captureButton.setBackgroundResource(R.drawable.capture_i_touch);
        } else if (state == 2) {
            tipText.setText("");
            captureButton.setBackgroundResource(R.drawable.capture_i);
            captureLayout.setBackgroundResource(R.drawable.capture_bg);
        } else {
            tipText.setText(R.string.pmk_tip_begin);
            captureButton.setBackgroundResource(R.drawable.capture_i);
            captureLayout.setBackgroundResource(R.drawable.capture_bg);
        }
    }

    private void toggleMenuDialog() {
        // The menu key alternately builds and dismisses the dialog, and a new dialog is sized to
        // rootLayout's current dimensions.
        if (menuDialog != null) {
            menuDialog.dismiss();
            menuDialog = null;
        } else {
            menuDialog = new MenuDialog(this, R.style.FrameStyle);
            menuDialog.setWindowSize(rootLayout.getWidth(), rootLayout.getHeight());
            menuDialog.setListener(new MenuChoiceListener(this));
            menuDialog.show();
        }
    }

    private void initSensor() {
        // Sends detector events to a CaptureEventListener bound to this activity; initCamera calls
        // this right after building the detector.
        sensorWatcher.setListener(new CaptureEventListener(this));
    }

    @Override
    public void onAnimationEnd() {
        Log.v("CaptureActivity", "onSizeChanged");
        // Asks the handler for a new layout pass, but only while a preview runs.
        if (camera != null && camera.isPreviewing()) {
            uiHandler.sendEmptyMessage(MESSAGE_LAYOUT_PREVIEW);
        }
    }

    @Override
    public boolean onResult(int code, int data, CameraCapture capture) {
        // Code 1 resets the tip and drops the dialog. Code 0 refreshes the thumbnail, then either
        // returns to the caller or opens the gallery. Other codes do nothing, and the return value
        // is always true.
        switch (code) {
        case 1:
            tipText.setText(R.string.pmk_tip_begin);
            dismissPanoramaDialog();
            break;
        case 0:
            dismissPanoramaDialog();
            String filePath = capture.getSavedPath();
            updateThumbnail();

            // check if is with result intent
            if (getCallingActivity() != null) {
                // For a caller expecting a result, the saved file is copied to the EXTRA_OUTPUT
                // path unless that path resolves inside this app's data directory. RESULT_OK is
                // then returned with the launching intent.
                Intent intent = getIntent();
                Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (output != null && output.getPath() != null
                        && !isInsideDataDir(output.getPath())) {
                    FileUtils.copyFile(filePath, output.getPath());
                }

                setResult(RESULT_OK, intent);
                finish();
            } else {
                // canOpenGallery is false after a Back exit, so a late result does not reopen the
                // gallery.
                if (canOpenGallery) {
                    tipText.setText("");
                    ActivityStack.restartActivity(this, GalleryActivity.class);
                } else {
                    tipText.setText(R.string.pmk_tip_begin);
                }
            }
            break;
        }
        return true;
    }

    @Override
    public boolean onFocus(boolean success, boolean trigger, CameraCapture capture) {
        // Clears focusing and the focus icon whatever the outcome. Only a callback with trigger
        // false continues into refreshCaptureState, and capture continues whether or not focus
        // succeeded. The capture path requests focus with false and the tap-to-focus path with
        // true.
        focusing = false;
        focusView.setBackgroundResource(0);

        if (!trigger) {
            tipText.setText("");
            refreshCaptureState();
        }

        return true;
    }

    /** Sets current effects for rendering. */
    public void setEffect(int id) {
        // The id is persisted on every change, and onDestroy writes it once more.
        effectId = id;
        PreferenceHelper.putInt("effect_id", effectId);
        // The effect id is saved and passed to the camera before the label is updated.
        camera.setEffect(id);

        // text_effect must already be in the content view, so this can only run after
        // setContentView.
        TextView textView = (TextView) findViewById(R.id.text_effect);
        textView.setText(EffectUtil.getEffectName(id));
    }

    @Override
    public boolean onFrame(int code, int data, CameraCapture capture) {
        // Turns frame progress into move bar updates and refresh requests posted to uiHandler, so
        // refreshCaptureState runs on the handler's thread. Code 240 with data 1 records 240 and
        // moves the bar to step 1, and negative data asks for a refresh. Code 241 always asks for
        // one. Codes 243 and 244 ask unless the recorded code is 240.
        switch (code) {
        case 240:
            if (data == 1) {
                panoramaState = 240;
                positionMoveBar(OrientationManager.getInstance().getRotation(), false, data);
            } else if (data < 0)
                uiHandler.sendEmptyMessage(MESSAGE_REFRESH_CAPTURE_STATE);
            break;
        case 241:
            uiHandler.sendEmptyMessage(MESSAGE_REFRESH_CAPTURE_STATE);
            break;
        case 242:
            // A recorded 241 asks for a refresh. Otherwise the first 242 after 240 records 242 and
            // resets the bar to its edge, a positive value moves the bar to that step, and a
            // negative value asks for a refresh.
            if (panoramaState == 241) {
                uiHandler.sendEmptyMessage(MESSAGE_REFRESH_CAPTURE_STATE);
            } else {
                if (panoramaState == 240) {
                    panoramaState = 242;
                    layoutMoveBar(OrientationManager.getInstance().getRotation(), panoramaState);
                }
                if (data > 0) {
                    positionMoveBar(OrientationManager.getInstance().getRotation(), false, data);
                } else if (data < 0) {
                    uiHandler.sendEmptyMessage(MESSAGE_REFRESH_CAPTURE_STATE);
                }
            }
            // Step 12 is the bar's last position in positionMoveBar and also asks for a refresh.
            if (data == 12) {
                uiHandler.sendEmptyMessage(MESSAGE_REFRESH_CAPTURE_STATE);
            }
            break;
        case 243:
        case 244:
            if (panoramaState != 240)
                uiHandler.sendEmptyMessage(MESSAGE_REFRESH_CAPTURE_STATE);
            break;
        }
        return true;
    }

    public void showPanoramaDialog() {
        // Replaces any open dialog with a non-cancelable one and reduces its x offset by half the
        // toolbar width divided by the display density. A toolbar of 120 at density 2 lowers lp.x
        // by 30.
        dismissPanoramaDialog();

        panoramaDialog = new Dialog(this, R.style.DialogStyle);
        panoramaDialog.setContentView(R.layout.dialog_panorama);
        panoramaDialog.setCancelable(false);
        WindowManager.LayoutParams lp = panoramaDialog.getWindow().getAttributes();
        lp.x = (int) (lp.x - ApplicationUtils.getToolbarWidth() / ApplicationUtils.getDensity() / 2.0F);
        panoramaDialog.onWindowAttributesChanged(lp);

        panoramaDialog.show();
    }

    private boolean isInsideDataDir(String path) {
        // Compares canonical paths, so ".." segments and symbolic links are resolved before the
        // check. Matching the base itself or the base plus a separator keeps a sibling such as
        // dir2 from counting as inside dir. A path that cannot be resolved counts as inside, so no
        // copy is made.
        try {
            String target = new File(path).getCanonicalPath();
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    public void dismissPanoramaDialog() {
        // Does nothing when no dialog is open. Clearing the field lets showPanoramaDialog start
        // fresh.
        if (panoramaDialog != null) {
            panoramaDialog.dismiss();
            panoramaDialog = null;
        }
    }

    protected boolean isRingerSilent() {
        // Looks up the audio service and reads the ringer mode on first use, then returns the
        // cached mode, so later ringer changes are not picked up. Vibrate and silent both count as
        // silent.
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        if (ringerMode == -1) {
            ringerMode = audioManager.getRingerMode();
        }

        return ringerMode != AudioManager.RINGER_MODE_NORMAL;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_gallery:
            // The gallery opens only when the panorama is not at state 1 and the button still
            // accepts clicks. The button is then made unclickable until onResume re-enables it, so
            // repeated taps launch only once.
            if (camera.getPanoramaState() != 1 && v.isClickable()) {
                openGallery();

                v.setClickable(false);
            }
            break;
        case R.id.button_help:
            // Reopens the tutorial, turned to match the current rotation.
            tutorialOverlay.setRotation(360 - OrientationManager.getInstance().getRotation());
            setPanoramaMode(View.VISIBLE);
            break;
        case R.id.view_camera:
            // focusing is set only when the camera accepted the focus request.
            if (camera.startAutoFocus(true)) {
                focusing = true;
                startFocusAnimation();
            }
            break;
        case R.id.button_random:
            // Picks a random effect id, passing the current one.
            setEffect(EffectUtil.getRandomEffectId(effectId));
            break;
        case R.id.layout_capture:
            handleCaptureTrigger();
            break;
        case R.id.button_home:
            ActivityStack.finishAllExceptHome(this);
            break;
        case R.id.button_effect:
            // Effect choice is ignored until the preview is laid out and while the panorama is at
            // state 1.
            if (previewReady && camera.getPanoramaState() != 1)
                showEffectPanel();
            break;
        case View.NO_ID:
            // Views without an id land here; the current front-camera flag is stored.
            PreferenceHelper.getBoolean("CameraFront", false);
            PreferenceHelper.putBoolean("CameraFront", camera.isFrontCamera());
            break;
        }

    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout comes first, then the drawables, then the camera, then the
        // views that bind to the camera, and finally the preferences that call into both.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_capture);
        loadDrawables();
        initCamera();
        initViews();
        loadPreferences();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Detaches the camera from the surface and from its three callbacks before dropping it. It
        // then stops orientation tracking, saves the effect id once more and releases the photo
        // database, the thumbnail bitmap and the overlay container.
        cameraView.getHolder().removeCallback(camera);
        camera.setPictureCallback(null);
        camera.setFocusListener(null);
        camera.setFrameListener(null);
        camera = null;

        OrientationManager.getInstance().removeCallback(orientationListener);
        OrientationManager.getInstance().stop(this);

        PreferenceHelper.putInt("effect_id", effectId);

        recentPhotos = null;

        ApplicationUtils.releaseDatabase();
        BitmapUtils.recycleBitmap(thumbnailBitmap);

        OnScreenLayoutManager.getInstance().setContainer(this, null);

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int,
     * android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in layers: close the tutorial, else hide an open effect overlay, else
        // finish when a home page activity is in the stack, else require a second press within the
        // exit window. The first press sets exitPending, posts message 1107 after 3 seconds and
        // shows a toast.
        boolean ret = true;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (tutorialOverlay.getVisibility() == View.VISIBLE) {
                setPanoramaMode(View.GONE);
            } else if (OnScreenLayoutManager.getInstance().getCurrentOverlay() != null
                    && OnScreenLayoutManager.getInstance().getCurrentOverlay().isShowing()) {
                OnScreenLayoutManager.getInstance().show(effectPanel);
            } else if (ActivityStack.countActivities(HomePageActivity.class) > 0) {
                // canOpenGallery is cleared so a result that arrives during finish does not start
                // the gallery.
                canOpenGallery = false;
                finish();
            } else {
                if (!exitPending) {
                    exitPending = true;
                    uiHandler.sendEmptyMessageDelayed(1107, 3000L);
                    showToast(R.string.back_click_exit);
                } else {
                    // A second Back while exitPending is still set finishes this activity and
                    // every stacked activity.
                    canOpenGallery = false;
                    finish();
                    ActivityStack.finishAll(this);
                }
            }
            break;
        case KeyEvent.KEYCODE_MENU:
            toggleMenuDialog();
            break;
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            // captureKeyHandled blocks key repeats while the key is held, and the 1500 ms interval
            // limits how fast triggers can follow each other. onKeyUp clears the flag.
            if (!captureKeyHandled && isIntervalElapsed(1500L)) {
                captureKeyHandled = true;
                handleCaptureTrigger();
            }
            break;
        default:
            // Other keys keep the default behaviour and return value.
            ret = super.onKeyDown(keyCode, event);
            break;
        }

        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;
        // ignore repeated capture triggers while the key is held down
        switch (keyCode) {
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            // reset state for the capture key
            captureKeyHandled = false;
            break;
        default:
            ret = super.onKeyUp(keyCode, event);
            break;
        }

        return ret;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.View.OnLongClickListener#onLongClick
     * (android.view.View)
     */
    @Override
    public boolean onLongClick(View v) {
        // A long press on random toggles between effect 0 and the last non-zero effect. From
        // effect 5 it saves 5 and sets 0, and the next long press restores 5. Returning true stops
        // the click from firing as well.
        boolean ret = true;
        switch (v.getId()) {
        case R.id.button_random:
            if (effectId != 0) {
                lastEffectId = effectId;
                setEffect(0);
            } else
                setEffect(lastEffectId);
            break;
        default:
            ret = false;
            break;
        }

        return ret;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        // paused is set first so a preview start or pending open skips the camera. A panorama at
        // state 1 is stopped before the camera is reset. Pending open and refresh messages are
        // dropped, and sensors and orientation stop. Grid and flash choices are saved, and any
        // open menu, effect panel and tutorial are closed.
        paused = true;

        stopRecordingIfNeeded();

        tipText.setVisibility(View.GONE);
        uiHandler.removeMessages(MESSAGE_CAMERA_PREPARE_OPEN);
        uiHandler.removeMessages(MESSAGE_CAMERA_DO_OPEN);
        uiHandler.removeMessages(MESSAGE_REFRESH_CAPTURE_STATE);
        camera.setPaused(true);
        camera.reset();

        sensorWatcher.stop();
        OrientationManager.getInstance().disable();

        PreferenceHelper.putBoolean("grid_state", gridEnabled);
        PreferenceHelper.putString("flash_mode", flashMode);
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
            menuDialog = null;
        }
        if (effectPanel != null && effectPanel.isShowing()) {
            OnScreenLayoutManager.getInstance().show(effectPanel);
        }
        if (tutorialOverlay != null && tutorialOverlay.getVisibility() == View.VISIBLE) {
            setPanoramaMode(View.GONE);
        }

        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Resets the state for this resume: previewReady stays false until layoutPreview runs, the
        // gallery button accepts clicks again and canOpenGallery is restored. The camera is only
        // unpaused here; the preview itself is opened from onWindowFocusChanged.
        tipText.setText(R.string.pmk_tip_begin);

        previewReady = false;
        paused = false;

        OrientationManager.getInstance().enable();

        galleryButton.setClickable(true);

        sensorWatcher.start();

        canOpenGallery = true;
        updateThumbnail();

        camera.setPaused(false);

        dismissPanoramaDialog();

        // Reread from preferences, matching the value onPause saved.
        gridEnabled = PreferenceHelper.getBoolean("grid_state", false);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.View.OnTouchListener#onTouch(android
     * .view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Swaps button backgrounds between pressed and released looks. Returning false at the end
        // lets each view go on to its own click and long-click handling.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            switch (v.getId()) {
            case R.id.view_camera:
                // Returning true here consumes the down event for the camera view.
                return true;
            case R.id.button_home:
                v.setBackgroundResource(R.drawable.home_button_touch);
                break;
            case R.id.button_help:
                v.setBackgroundResource(R.drawable.i_touch);
                break;
            case R.id.button_random:
                v.setBackgroundResource(R.drawable.effect_random_touch);
                break;
            case R.id.layout_capture:
                captureButton.setBackgroundResource(R.drawable.capture_i_touch);
                break;
            case R.id.button_flash:
                v.setBackgroundResource(getFlashDrawable(flashMode, true));
                break;
            case R.id.button_effect:
            case R.id.button_gallery:
                v.setBackgroundResource(R.drawable.camera_button_touch_r);
                break;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            switch (v.getId()) {
            case R.id.layout_capture:
                captureButton.setBackgroundResource(R.drawable.capture_i);
                captureLayout.setBackgroundResource(R.drawable.capture_bg);
                break;
            case R.id.button_home:
                v.setBackgroundResource(R.drawable.home_button);
                break;
            case R.id.button_random:
                v.setBackgroundResource(R.drawable.effect_random);
                break;
            case R.id.button_flash:
                // The torch toggles only on a real release, not on cancel or outside, and not
                // while tap-to-focus is pending. The background is redrawn either way.
                if (!focusing && event.getAction() == MotionEvent.ACTION_UP) {
                    if (!"torch".equals(flashMode)) {
                        flashMode = "torch";
                        camera.setTorch(true);
                    } else {
                        flashMode = "off";
                        camera.setTorch(false);
                    }
                }
                v.setBackgroundResource(getFlashDrawable(flashMode, false));
                break;
            case R.id.button_help:
                v.setBackgroundResource(R.drawable.i_normal);
                break;
            case R.id.button_effect:
                v.setBackgroundResource(R.drawable.butn_bg_effect);
                break;
            case R.id.button_gallery:
                // On release, the gallery button shows the thumbnail frame only while a live
                // thumbnail bitmap exists.
                boolean thumbRecycled = thumbnailBitmap == null || thumbnailBitmap.isRecycled();
                v.setBackgroundResource(thumbRecycled ? R.drawable.camera_button_r
                        : R.drawable.camera_button_thumb);
                break;
            }
            break;
        }

        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("CaptureActivity", "onWindowFocusChanged");

        // Gaining focus shows the tip and opens the camera. openCamera's own checks return early
        // on repeated focus gains while a preview runs or a start is in flight.
        if (hasFocus) {
            tipText.setVisibility(View.VISIBLE);
            openCamera();
        }
    }

}
