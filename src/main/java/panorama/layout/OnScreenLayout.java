/*
 * Base for overlay layers. With a non-null context and parent, the constructor calls createView
 * and adds the returned container to the parent, hidden, with a click listener that asks
 * OnScreenLayoutManager to show this layout. show runs onShow, then onRotated with the negated
 * device rotation, animates the container in, selects the anchor view and notifies the show
 * listener. hide reverses this and also unregisters from OrientationManager. Orientation steps
 * reach onRotated with both angles negated. Equality and hash code depend only on id.
 */
package panorama.layout;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bravador.util.OrientationCallback;
import com.bravador.util.OrientationManager;

import panorama.activity.R;

/**
 * 屏幕显示层的抽象类
 */
public abstract class OnScreenLayout implements OrientationCallback {

	protected int id;
	protected int width;
	protected int height;

	/**
	 * 动画
	 */
	private Animation showAnimation;
	private Animation hideAnimation;

	/**
	 * 动作监听器
	 */
	private OnHideListener hideListener;
	private OnShowListener showListener;

	protected Context context;

	/**
	 * 显示层所附属的View
	 */
	protected View anchorView;

	/**
	 * 显示层的父ViewGroup
	 */
	protected ViewGroup parentGroup;
	/**
	 * 显示层的View
	 */
	protected ViewGroup container;

	public OnScreenLayout(Context context, ViewGroup parent, View anchor) {
		// On this path container stays null, and show, hide and isShowing all dereference it.
		if (context == null || parent == null)
			return;

		this.context = context;
		this.anchorView = anchor;
		this.parentGroup = parent;

		initLayout(context, parent);
	}

	private void initLayout(Context context, ViewGroup parent) {
		container = createView(context);
		container.setOnClickListener(new OnLayoutClickListener(this));
		container.setVisibility(View.GONE);
		parent.addView(container);
	}

	/**
	 * 创建一个contanier
	 */
	public abstract ViewGroup createView(Context context);

	/**
	 * Layout 显示时的回调方法
	 */
	public abstract void onShow();

	@Override
	public void onRotation(int rotation) {
	}

	@Override
	public void onRotationStep(int delta, int rotation) {
		// Both values are negated before they reach onRotated, the same sign convention that show
		// uses for the current rotation.
		onRotated(-delta, -rotation);
	}

	/**
	 * 设置显示动画
	 */
	public void setShowAnimation(Animation animation) {
		showAnimation = animation;
	}

	/**
	 * 向OrientationManager注册或解注册回调
	 */
	public void setRegistered(boolean register) {
		if (register) {
			OrientationManager.getInstance().addCallback(this);
		} else {
			OrientationManager.getInstance().removeCallback(this);
		}
	}

	public void show() {

		onShow();
		// 处理旋转
		int rotation = -OrientationManager.getInstance().getRotation();
		onRotated(0, rotation);

		// The fadein resource is loaded only when no show animation was set; once loaded it is
		// kept for later calls.
		if (showAnimation == null) {
			this.showAnimation = AnimationUtils.loadAnimation(context, R.anim.fadein);
		}

		this.container.startAnimation(showAnimation);
		this.container.setVisibility(View.VISIBLE);

		if (anchorView != null) {
			this.anchorView.setSelected(true);
		}

		if (this.showListener != null) {
			this.showListener.onShown();
		}
	}

	protected void postShowDelayed(int delay) {
		DelayedShowHandler show = new DelayedShowHandler(this);
		// The message's what value is 0, but DelayedShowHandler shows the layout for any message.
		show.sendEmptyMessageDelayed(0, delay);
	}

	public void onRotated(int delta, int newRotation) {
		Log.d("AbstractOnScreenLayout", "你知道的，我現在正在旋轉");
	}

	public void hide() {

		if (hideAnimation == null) {
			this.hideAnimation = AnimationUtils.loadAnimation(context, R.anim.fadeout);
		}

		this.container.startAnimation(hideAnimation);
		this.container.setVisibility(View.GONE);

		if (anchorView != null) {
			this.anchorView.setSelected(false);
		}

		// show never registers, so a layout needs another setRegistered(true) to receive rotation
		// steps after it has been hidden.
		this.setRegistered(false);

		if (this.hideListener != null) {
			this.hideListener.onHidden();
		}
	}

	public boolean isShowing() {
		// True only for VISIBLE, since GONE and INVISIBLE are the other two visibility values.
		return container.getVisibility() != View.GONE && container.getVisibility() != View.INVISIBLE;
	}

	public int getId() {
		return id;
	}

	@Override
	public boolean equals(Object object) {
		// Layouts with equal ids are equal even as different instances; hashCode is built only
		// from id, so the two stay consistent.
		return (object != null && (object instanceof OnScreenLayout) && ((OnScreenLayout) object).getId() == this
				.getId());
	}

	@Override
	public int hashCode() {
		return getId() + 629;
	}

}
