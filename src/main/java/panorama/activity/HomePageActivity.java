/*
 * Home screen that places three round buttons (share, gallery and capture) at sizes and positions
 * derived from the window size, and rotates them with a HomeAnimator on a fling or a tap. onCreate
 * finds the views, wraps each ball in an ItemHolder and allocates the per-ball geometry arrays. It
 * then runs layoutBalls to compute the geometry and layoutAll to apply it, and
 * onConfigurationChanged repeats both steps. Touches on the root layout and on each ball go to one
 * GestureDetector, and onFling turns the gesture into a direction for animateTo. A tap on a ball
 * gives it a touched look and launches its activity; onResume restores the normal look, and the
 * activity finishes itself on pause unless it started another activity itself.
 */
package panorama.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravador.util.MenuPopup;
import panorama.activity.share.ShareActivity;

/**
 * Home page. It has three `balls` that launch the capture, gallery and
 * share activities. Swiping or tapping rotates the balls with an animation.
 */
public class HomePageActivity extends BaseActivity
	implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener {
	private long lastBackPressTime;//上次按返回键的时间
	private MenuPopup menuHelper;//菜单弹出
	/**
	 * Set by startActivity, then read and cleared by onPause; while it is true, pausing does not
	 * finish the activity.
	 */
	private boolean launchingActivity;
	/**
	 * Index order is fixed by onCreate: 0 is share, 1 is gallery and 2 is capture. The geometry
	 * arrays below use the same indices.
	 */
	ItemHolder ballItems[];
	private View ballRoot;
	private View captureBall, shareBall, galleryBall;
	private View aboutLabel, moreLabel, settingLabel;
	private ImageView captureIcon, shareIcon, galleryIcon;
	private TextView captureText, shareText, galleryText;
	private GestureDetector gestureDetector;//手势识别
	private HomeAnimator ballAnimator;//动画类
	/**
	 * Direction of the last animation started by animateTo. It stays null until the first
	 * animation, and while it is null layoutBall applies no title padding.
	 */
	private Boolean forward;
	int ballCount;//按钮数目
	/**
	 * Index of the ball on which the current touch began, or -1 when it began on the root layout.
	 * onFling picks its direction rules by this value.
	 */
	private int activeBall = -1;//活动球索引
	/**
	 * Gallery ball's center in window coordinates; a fling that starts off the balls below this
	 * line is reversed.
	 */
	private int splitY;// 分割y坐标
	/**
	 * Filled by layoutBalls. The x and y values are top-left corners for the AbsoluteLayout, not
	 * centers.
	 */
	int[] xPositions, yPositions, widths, heights;
	float[] textSizes;
	private boolean textPadded;//文本填充
	/**
	 * Each title's height, captured by the first animateTo. It stays null until then, which turns
	 * off the padding check in layoutBall.
	 */
	private int[] originalTextHeights;
	private int indexOfBall(View ball) {//返回球的索引位置
		int i = 0;
		// Compares by identity, so only the exact container view stored in an ItemHolder matches;
		// any other view gives -1.
		for(ItemHolder b : ballItems) if(b.container == ball) return i; else ++i;
		return -1;
	}
	private int measureTextHeight(TextView textView) {//返回文本高度
		String label = textView.getText().toString();
		float[] widths = new float[label.length()];
		TextPaint paint = textView.getPaint();
		paint.getTextWidths(label, widths);
		Rect r = new Rect();
		// Height of the tight box around the glyphs at the paint's current text size, not the
		// view's laid-out height.
		paint.getTextBounds(label, 0, label.length(), r);
		return r.height();
	}
	private String getShortVersion(){//返回版本信息
		String versionName = null;
		try {
			//获得包管理器
			PackageManager pm = this.getPackageManager();
			//得到该应用的信息
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
			// Drops the last dot-separated part, so "1.2.3" becomes "1.2". A name with no dot
			// makes substring throw, and the catch turns that into null.
			versionName = versionName.substring(0, versionName.lastIndexOf("."));
		} catch (Exception e) {
			e.printStackTrace();
			versionName = null;
		}
		// Null when the package lookup or the trimming fails; the caller then shows " V null".
		return versionName;
	}
	private void layoutBalls(int winWidth, int winHeight) {//布局按钮
		((TextView)findViewById(R.id.home_logo_text)).setText(" V " + getShortVersion());
		View view = findViewById(R.id.home_logo);
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// The logo takes 33% of the window height. The ball area takes 52% and sits right under
		// the logo, with the logo height as its top margin.
		lp.height = (int)(winHeight * 0.33f);
		int rootHeight = (int)(winHeight * 0.52f);
		int logoHeight = lp.height;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ballRoot.getLayoutParams();
		params.height = rootHeight;
		params.width = winWidth;
		params.topMargin = logoHeight;
		// Sizes scale with the root height. A 1000 px window gives rootHeight 520, so capture is
		// 364 high and (int)(364*0.805)=293 wide.
		heights[0] = (int)(rootHeight * 0.3f);//share
		heights[1] = (int)(rootHeight * 0.505f);//gallery
		heights[2] = (int)(rootHeight * 0.7f);//capture
		widths[0] = (int)(heights[0] * 0.805f);
		widths[1] = (int)(heights[1] * 0.805f);
		widths[2] = (int)(heights[2] * 0.805f);
		// These are ball centers, as fractions of the area; the loop below shifts them to top-left
		// corners.
		yPositions[0] = (int)(rootHeight * 0.15f);//share
		yPositions[1] = (int)(rootHeight * 0.373f);//gallery
		yPositions[2] = (int)(rootHeight * 0.65f);//capture
		xPositions[0] = (int)(winWidth * 0.3f);//share
		xPositions[1] = (int)(winWidth * 0.8f);//gallery
		xPositions[2] = (int)(winWidth * 0.354f);//capture
		// Taken before the centers become corners and offset by the logo height, so it is the
		// gallery center in window space: with rootHeight 520 and a 330 logo, 193 + 330 = 523.
		splitY = yPositions[1] + logoHeight;
		for (int i = 0; i < xPositions.length; i++) {
			// Capture's center y of 338 with height 364 becomes a top of 338 - 182 = 156.
			xPositions[i] = xPositions[i] - widths[i]/2;
			yPositions[i] = yPositions[i] - heights[i]/2;
		}
		// Text scales with ball height relative to capture. In the 1000 px example gallery gets
		// 262/364*20 ≈ 14.4 and share gets 156/364*20 ≈ 8.6.
		textSizes[2] = 20;//capture
		textSizes[1] = heights[1]/(float)heights[2] * 20;//gallery
		textSizes[0] = heights[0]/(float)heights[2] * 20;//share
		// Called only once every array holds the new geometry, so the animator's deltas come from
		// final values.
		ballAnimator.computeDeltas();
	}
	private void launchFromBall(View ball, Intent intent) {
		// Share (0) and gallery (1) rotate first, forward for gallery, and hand the intent to an
		// IntentLauncher as the animation's done callback. Capture (2) starts at once.
		int index = indexOfBall(ball);
		if(index == 0 || index == 1) {
			animateTo(index == 1, new IntentLauncher(this, intent));
		} else {
			startActivity(intent);
		}
	}
	private void animateTo(boolean forward, OnAnimationDone callback) {
		// A request made while an animation is running is dropped, along with its callback.
		if(!ballAnimator.isRunning()) {
			// The first animation records each title's laid-out height. It also stores each
			// title's measured text height in the ItemHolder's index field, which layoutBall then
			// keeps as a running maximum.
			if(originalTextHeights == null) {
				originalTextHeights = new int[ballCount];
				for(int i = 0; i < ballCount; i++) {
					originalTextHeights[i] = ballItems[i].title.getHeight();
					ballItems[i].index = measureTextHeight(ballItems[i].title);
				}
			}
			// Kept so layoutBall can tell forward from backward when it decides the title padding.
			this.forward = forward;
			ballAnimator.setListener(callback);
			ballAnimator.start(forward);
		}
	}
	private void layoutBall(int n) {//布局按钮
		ItemHolder item = ballItems[n];
		View container = item.container;
		container.clearAnimation();
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) container.getLayoutParams();
		params.height = heights[n];
		params.width = widths[n];
		params.x = xPositions[n];
		params.y = yPositions[n];
		container.setLayoutParams(params);
		ViewGroup.LayoutParams thumbParams = item.thumbnail.getLayoutParams();
		// The thumbnail is a square half the ball's width.
		thumbParams.width = (int)(widths[n] * 0.5);
		thumbParams.height = thumbParams.width;
		item.thumbnail.setLayoutParams(thumbParams);
		// Measured before the new text size is set, so it reflects the previous size.
		int height = measureTextHeight(item.title);
		item.title.setTextSize(textSizes[n]);
		// index holds the largest text height seen for this ball, so height - index is zero or
		// negative.
		item.index = Math.max(height, item.index);
		// Padding is cleared unless padding has been switched on, the last animation went forward
		// and this is the gallery ball.
		if(!textPadded || forward == null || !forward || n != 1) {
			item.title.setPadding(0, 0, 0, 0);
		} else {
			item.title.setPadding(0, height - item.index, 0, 0);
		}
		int currentHeight = item.title.getHeight();
		// Capture has no next ball. For share and gallery, once the title is at least as tall as
		// the next ball's original title, padding is switched on for good and applied here.
		if(n != 2 && originalTextHeights != null) {
			if(currentHeight >= originalTextHeights[n + 1]) {
				textPadded = true;
				item.title.setPadding(0, height - item.index, 0, 0);
			}
		}
	}
	/**
	 * Lays out every ball, from the last to the first.
	 */
	final void layoutAll() {
		// Runs from capture down to share, so ball n+1 is laid out before ball n.
		for(int i = ballCount - 1; i > -1; i--) {
			layoutBall(i);
		}
	}
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.ball_share:
				// Taps during a running animation are ignored. Otherwise the ball gets its touched
				// drawables and white text, which onResume resets.
				if(!ballAnimator.isRunning()){
					shareBall.setBackgroundResource(R.drawable.home_ball_share_touch);
					shareIcon.setImageResource(R.drawable.home_share_touch);
					shareText.setTextColor(getResources().getColor(R.color.color_white));
					launchFromBall(shareBall, new Intent(this, ShareActivity.class));
				}
				break;
			case R.id.ball_gallery:
				if(!ballAnimator.isRunning()){
					galleryBall.setBackgroundResource(R.drawable.home_ball_gallery_touch);
					galleryIcon.setImageResource(R.drawable.home_gallery_touch);
					galleryText.setTextColor(getResources().getColor(R.color.color_white));
					launchFromBall(galleryBall, new Intent(this, BrowserActivity.class));
				}
				break;
			case R.id.ball_capture:
				if(!ballAnimator.isRunning()){
					captureBall.setBackgroundResource(R.drawable.home_ball_capture_touch);
					captureIcon.setImageResource(R.drawable.home_capture_touch);
					captureText.setTextColor(getResources().getColor(R.color.color_white));
					launchFromBall(captureBall, new Intent(this, CaptureActivity.class));
				}
				break;
			case R.id.home_about:
				Intent aboutIntent = new Intent(this, AboutActivity.class);
				this.startActivity(aboutIntent);
				break;
			case R.id.home_setting:
				Intent settingIntent = new Intent(this, SettingActivity.class);
				this.startActivity(settingIntent);
				break;
			case R.id.home_more:
				Intent moreIntent = new Intent(this, PopularizeActivity.class);
				this.startActivity(moreIntent);
				break;
			default:
				break;
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {//配置改变时重新布局
		super.onConfigurationChanged(newConfig);
		// The display size is read again, and the whole geometry is recomputed and reapplied.
		Display d = getWindow().getWindowManager().getDefaultDisplay();
		layoutBalls(d.getWidth(), d.getHeight());
		layoutAll();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_homepage);
		Display d = getWindow().getWindowManager().getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();
		ballRoot = findViewById(R.id.layout_ball_root);
		shareBall = findViewById(R.id.ball_share);
		galleryBall = findViewById(R.id.ball_gallery);
		captureBall = findViewById(R.id.ball_capture);
		
		shareIcon = (ImageView) findViewById(R.id.img_share);
		galleryIcon = (ImageView) findViewById(R.id.img_gallery);
		captureIcon = (ImageView) findViewById(R.id.img_capture);
		
		shareText = (TextView)findViewById(R.id.text_share);
		galleryText = (TextView)findViewById(R.id.text_gallery);
		captureText = (TextView)findViewById(R.id.text_capture);
		
		aboutLabel = findViewById(R.id.home_about_t);
		moreLabel = findViewById(R.id.home_more_t);
		settingLabel = findViewById(R.id.home_setting_t);
		
		ballItems = new ItemHolder[] {
				new ItemHolder(this, shareBall, shareIcon, shareText),
				new ItemHolder(this, galleryBall, galleryIcon, galleryText),
				new ItemHolder(this, captureBall, captureIcon, captureText)
		};
		// Always 3 here. The arrays below are sized to it and indexed like ballItems.
		ballCount = ballItems.length;
		xPositions = new int[ballCount];
		yPositions = new int[ballCount];
		widths = new int[ballCount];
		heights = new int[ballCount];
		textSizes = new float[ballCount];
		if(height <= 800){
			this.ballAnimator = new HomeAnimator(this, 500);
		} else {
			ballAnimator = new HomeAnimator(this, 500);
		}

		// ballAnimator must exist before this call, because layoutBalls ends by calling its
		// computeDeltas.
		layoutBalls(width, height);
		layoutAll();
		shareBall.setOnClickListener(this);
		galleryBall.setOnClickListener(this);
		captureBall.setOnClickListener(this);
		findViewById(R.id.home_about).setOnClickListener(this);
		findViewById(R.id.home_about).setOnTouchListener(this);
		findViewById(R.id.home_setting).setOnClickListener(this);
		findViewById(R.id.home_setting).setOnTouchListener(this);
		findViewById(R.id.home_more).setOnClickListener(this);
		findViewById(R.id.home_more).setOnTouchListener(this);
		findViewById(R.id.layout_root).setOnTouchListener(this);
		// A long-clickable view consumes the down event itself, so it keeps getting the move and
		// up events the detector needs to report a fling.
		findViewById(R.id.layout_root).setLongClickable(true);
		shareBall.setOnTouchListener(this);
		shareBall.setLongClickable(true);
		galleryBall.setOnTouchListener(this);
		galleryBall.setLongClickable(true);
		captureBall.setOnTouchListener(this);
		captureBall.setLongClickable(true);
		gestureDetector = new GestureDetector(this);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// menuHelper is created only here, so onMenuOpened relies on this having run first.
		menuHelper = new MenuPopup(this);
		menuHelper.populateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	public boolean onDown(MotionEvent e) {
		return false;
	}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float x1 = e1.getX(), x2 = e2.getX(), y1 = e1.getY(), y2 = e2.getY();
		Boolean forward = null;
		// No ball was touched, so a horizontal move of more than 50 px decides: rightward means
		// forward, and a start below splitY reverses it. For example, 80 px right from y 600 with
		// splitY 523 gives backward.
		if(activeBall <= -1 || activeBall >= ballCount) {
			if(x2 - x1 > 50) {
				forward = true;/*右滑*/
			} else if(x1 - x2 > 50) {
				forward = false;/*左滑*/
			} else {
				return false;/*滑动距离不够*/
			}
			/*从分割线下方开始滑动时，方向反转*/
			if(y1 > splitY) {
				forward = !forward;
			}
		} else {
			// A ball was touched, so the dominant axis and its sign select from that ball's rules.
			// On capture (2), deltaX 80 with deltaY 10 gives backward; on gallery, a horizontal
			// fling follows the sign of deltaY.
			float deltaX = x2 - x1, deltaY = y2 - y1;
			if(Math.abs(deltaX) > Math.abs(deltaY)) {
				if(deltaX > 50) {
					switch(activeBall) {
						case 0: forward = true; break;
						case 1: forward =  deltaY > 0; break;
						case 2: forward = false;
					}
				} else if(deltaX < -50) {
					switch(activeBall) {
						case 0: forward = false; break;
						case 1: forward =  deltaY > 0; break;
						case 2: forward = true;
					}
				}
			} else {
				if(deltaY > 50) {
					switch(activeBall) {
						case 0: forward = false; break;
						case 1: forward =  true; break;
						case 2: forward = false;
					}
				} else if(deltaY < -50) {
					switch(activeBall) {
						case 0: forward = true; break;
						case 1: forward =  false; break;
						case 2: forward = true;
					}
				}
			}
		}
		// Stays null when the dominant axis moved 50 px or less, and then the fling is not
		// consumed.
		if(forward != null) {
			animateTo(forward, null);
			return true;
		}
		return false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long currentTime = System.currentTimeMillis();
			// A second back press within 3000 ms finishes this activity, calls
			// ActivityStack.finishAll and passes the key to super. Otherwise the toast is shown,
			// the time is recorded and the key is reported unhandled.
			if (currentTime - lastBackPressTime < 3000) {
				finish();
				ActivityStack.finishAll(this);
			} else {
				showToast(R.string.back_click_exit);
				lastBackPressTime = currentTime;
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	public void onLongPress(MotionEvent e) { }
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The popup is anchored on the root layout.
		return menuHelper.toggle(featureId, menu, findViewById(R.id.layout_root));
	}
	@Override
	protected void onPause() {
		// Any pause not caused by this activity's own startActivity, such as leaving by the home
		// key, finishes the activity. The flag is cleared for the next pause.
		if(!launchingActivity) finish();
		launchingActivity = false;
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Hides the hint labels and restores the normal drawables and black text that a tap on a
		// ball changed before launching.
		aboutLabel.setVisibility(View.GONE);
		settingLabel.setVisibility(View.GONE);
		moreLabel.setVisibility(View.GONE);
		captureBall.setBackgroundResource(R.drawable.home_ball);
		captureIcon.setImageResource(R.drawable.home_capture);
		captureText.setTextColor(getResources().getColor(R.color.color_black));
		shareBall.setBackgroundResource(R.drawable.home_ball);
		shareIcon.setImageResource(R.drawable.home_share);
		shareText.setTextColor(getResources().getColor(R.color.color_black));
		galleryBall.setBackgroundResource(R.drawable.home_ball);
		galleryIcon.setImageResource(R.drawable.home_gallery);
		galleryText.setTextColor(getResources().getColor(R.color.color_black));
	}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	public void onShowPress(MotionEvent e) { }
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed = false;
		switch(v.getId()) {
			// For the root, the detector's result is returned directly, and the label handling
			// below is skipped.
			case R.id.layout_root:
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					activeBall = -1;
				}
				return gestureDetector.onTouchEvent(event);

			case R.id.ball_share:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					activeBall = indexOfBall(shareBall);
				}
				// Ball touches feed the detector but its result is ignored; the method returns
				// false so the click listener still runs.
				gestureDetector.onTouchEvent(event);
				break;
			case R.id.ball_gallery:
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					activeBall = indexOfBall(galleryBall);
				}
				gestureDetector.onTouchEvent(event);
				break;
			case R.id.ball_capture:
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					activeBall = indexOfBall(captureBall);
				}
				gestureDetector.onTouchEvent(event);
				break;
		}
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				switch(v.getId()){
					// A hint label shows while about, setting or more is pressed. consumed stays
					// false, so their click listeners still fire.
					case R.id.home_about:
						aboutLabel.setVisibility(View.VISIBLE);
						consumed = false;
						break;
					case R.id.home_setting:
						settingLabel.setVisibility(View.VISIBLE);
						consumed = false;
						break;
					case R.id.home_more:
						moreLabel.setVisibility(View.VISIBLE);
						consumed = false;
						break;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
				consumed = false;
				switch (v.getId()){
					case R.id.home_about:
						aboutLabel.setVisibility(View.GONE);
						break;
					case R.id.home_setting:
						settingLabel.setVisibility(View.GONE);
						break;
					case R.id.home_more:
						moreLabel.setVisibility(View.GONE);
						break;
				}
				break;
		}
		// Always false for any view other than the root.
		return consumed;
	}
	/**
	 * Marks that another activity is being launched, so that onPause()
	 * does not finish this one.
	 */
	@Override
	public void startActivity(Intent intent) {
		// Set before the launch, so the pause that the launch causes leaves this activity alive.
		launchingActivity = true;
		super.startActivity(intent);
	}
}
