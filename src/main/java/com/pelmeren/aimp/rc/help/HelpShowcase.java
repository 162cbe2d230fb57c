/*
 * Overlays help tips on a screen. addShowcase inflates a layout, moves its children into a parent
 * chosen by the subclass, optionally fades them in and waits for the next global layout to run
 * updateTips once. Panel callbacks flip mExpanded and run updateTips again. A click on the
 * R.id.help_close view fades the tips out, removes them and reports through Help that help was
 * shown. addShowcase must run first, since the other methods use mRootLayout and mViews.
 */
package com.pelmeren.aimp.rc.help;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;

import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.util.AnimatorAdapter;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides methods for showing {@link View}s, hierarchies, etc. for user guidance and help.
 */
public abstract class HelpShowcase implements ViewTreeObserver.OnGlobalLayoutListener,
		View.OnClickListener {

	private boolean mShowing;
	private boolean mExpanded;

	private Help mHelpListener;
	protected List<View> mViews;
	protected ViewGroup mRootLayout;
	/**
	 * Counts finished fade-outs so the block of tips is removed only when the last one ends.
	 */
	private int mFadedCount;

	private LayoutInflater mInflater;

	protected final int mLayoutId;
	private LayoutTransition mBackedLayoutTransition;

	protected HelpShowcase(int layoutId, Help helpListener, LayoutInflater inflater) {
		// Starts from the activity's default panel state; addShowcase replaces it when it is given
		// a panel.
		mExpanded = (GeneralActivity.DEFAULT_SLIDE_STATE == SlidingUpPanelLayout.PanelState.EXPANDED);
		mLayoutId = layoutId;
		mHelpListener = helpListener;
		mInflater = inflater;
	}

	@Override
	public void onClick(View v) {
		removeViews();
		mHelpListener.setHelpShowed(true);
		mShowing = false;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onGlobalLayout() {
		mShowing = true;

		updateTips();

		// Unregistering after the first call stops updateTips from running on every later layout.
		ViewTreeObserver observer = mRootLayout.getViewTreeObserver();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			observer.removeGlobalOnLayoutListener(this);
		} else {
			observer.removeOnGlobalLayoutListener(this);
		}
	}

	public void onPanelHidden() {
		mExpanded = true;
		updateTips();
	}

	public void onPanelShown() {
		mExpanded = false;
		updateTips();
	}

	public boolean isExpanded() {
		return this.mExpanded;
	}

	public void setExpanded(boolean mExpanded) {
		this.mExpanded = mExpanded;
	}

	public ViewGroup addShowcase(View directParent, boolean animation,
			SlidingUpPanelLayout panelLayout) {
		if (panelLayout != null) {
			mExpanded = panelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
		}

		// The tips go after the parent's existing children as one ordered block, which removeViews
		// relies on when it removes them by start index and count.
		mRootLayout = getDirectParent(directParent);
		mViews = getChildrenFrom(mLayoutId);
		for (View view : mViews) {
			mRootLayout.addView(view);
		}

		if (animation) {
			showViewsWithAnimation();
		}

		findViews();
		// Needs the inflated layout to contain R.id.help_close, which is found through mRootLayout
		// after the views are attached.
		setCloseListener();

		mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

		return mRootLayout;
	}

	/**
	 * Derived classes should override this method to provide direct parent for views.
	 * @param activityRoot the view passed to {@link #addShowcase}
	 */
	protected abstract ViewGroup getDirectParent(View activityRoot);

	public boolean isShowing() {
		return mShowing;
	}

	private void removeViews() {
		// Switched off so removing the faded views does not also play the root's layout
		// transition; it is restored once they are gone.
		disableLayoutAnimation();

		mFadedCount = 0;
		for (final View view : mViews) {
			ViewPropertyAnimator animator = view.animate().alpha(0).setDuration(300);
			animator.setListener(new AnimatorAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.GONE);

					mFadedCount++;
					// With three tips whose first sits at index 5, the third end callback removes
					// indices 5 to 7.
					if (mFadedCount == mViews.size()) {
						int startIndex = mRootLayout.indexOfChild(mViews.get(0));
						mRootLayout.removeViews(startIndex, mViews.size());
						mViews.clear();

						enableLayoutAnimation();
					}
				}
			});
		}
	}

	protected void disableLayoutAnimation() {
		mBackedLayoutTransition = mRootLayout.getLayoutTransition();
		mRootLayout.setLayoutTransition(null);
	}

	protected void enableLayoutAnimation() {
		mRootLayout.setLayoutTransition(mBackedLayoutTransition);
		mBackedLayoutTransition = null;
	}

	private void showViewsWithAnimation() {
		for (View view : mViews) {
			view.setAlpha(0);

			view.animate().alpha(1);
		}
	}

	private List<View> getChildrenFrom(final int showcaseLayoutId) {
		// Inflated without a parent and then emptied so each child is detached; addView on
		// mRootLayout would reject a view that still has a parent.
		ViewGroup helpRoot = (ViewGroup) mInflater.inflate(showcaseLayoutId, null);
		List<View> views = new ArrayList<>();
		for (int i = 0; i < helpRoot.getChildCount(); i++) {
			views.add(helpRoot.getChildAt(i));
		}

		helpRoot.removeAllViews();

		return views;
	}

	protected void findViews() {
	}

	protected void updateTips() {
	}

	protected void setCloseListener() {
		View closeView = mRootLayout.findViewById(R.id.help_close);
		closeView.setOnClickListener(this);
	}
}
