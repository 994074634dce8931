/*
 * Sizes grid columns so that each column's width comes close to a per-screen target width taken
 * from ScreenUtils. The span count passed to the constructor is kept as the fixed starting point,
 * and each recomputation starts from it. The count is recomputed when the layout manager is
 * attached to a RecyclerView. If the view has no width yet, a one-shot global layout listener
 * retries once layout has happened. The weak reference is cleared on detach, and the computation
 * then returns the requested count unchanged.
 */
package com.selrovik.ahmad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Starts empty and is cleared again on detach, so computeSpanCount returns its argument
	 * unchanged whenever no RecyclerView is attached.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
	/**
	 * Mirrors the last value passed to setSpanCount.
	 */
	protected int spanCount;
	/**
	 * The span count asked for, the starting count for every computation.
	 */
	private final int requestedSpanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		requestedSpanCount = spanCount;
	}

	/**
	 * Returns the input count unchanged when nothing is attached, when the view has no width yet,
	 * or when ScreenUtils reports no column spec for the screen. Otherwise it returns a count
	 * between spanCount and spanCount + 8.
	 */
	protected final int computeSpanCount(int spanCount) {

		RecyclerView recycler = recyclerRef.get();
		if (recycler == null) {
			return spanCount;
		}
		if (recycler.getWidth() == 0) {
			// Each call made while the width is still 0 registers another listener. Each listener
			// removes itself after its first callback.
			SpanUpdateListener onGlobalLayoutListener = new SpanUpdateListener(recycler);
			ViewTreeObserver viewTreeObserver = recycler.getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener);
			return spanCount; // not ready to compute spans yet
		}

		Context context = recycler.getContext();
		if (ScreenUtils.hasColumnSpec(context)) { // column width spec available for this screen?
			int minError = Integer.MAX_VALUE;
			int lastMinError;
			int filledSpanCount;
			int idealColumnWidth;
			int totalWidth;
			int calculatedSpanCount;
			int maxSpanCount = 9;
			int err;
			lastMinError = minError;
			calculatedSpanCount = spanCount;
			filledSpanCount = spanCount;
			totalWidth = recycler.getWidth();
			// The ideal width is the spec width shared among the requested count. For example, a
			// spec width of 600 with spanCount 2 gives 300.
			idealColumnWidth = ScreenUtils.getColumnSpecWidth(context) / spanCount;
			// try span counts upwards from spanCount, keeping the one whose column width is closest to the ideal
			int i;
			// With totalWidth 1000 and ideal 300: count 2 gives 500 (error 200), count 3 gives 333
			// (error 33, kept), and count 4 gives 250 (error 50, worse than 33), so the loop stops
			// and returns 3.
			for (i = 0; i < maxSpanCount; i++) {
				calculatedSpanCount = spanCount + i;
				int columnWidth = totalWidth / calculatedSpanCount;
				err = Math.abs(columnWidth - idealColumnWidth);
				if (err < minError) {
					filledSpanCount = calculatedSpanCount;
					minError = err;
				} else if (err > lastMinError) { // getting worse
					break;
				}
				lastMinError = err;
			}
			return filledSpanCount;
		}

		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerRef = new WeakReference<RecyclerView>(recyclerView);
		setSpanCount(computeSpanCount(requestedSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * Recomputes from the requested count once the first layout pass has given the view a width,
	 * and applies the result to whatever GridLayoutManager the view holds at that moment.
	 */
	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanUpdateListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// Before Jelly Bean the removal method carries the older name
			// removeGlobalOnLayoutListener.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			layoutManager.setSpanCount(computeSpanCount(requestedSpanCount));
		}
	}
}
