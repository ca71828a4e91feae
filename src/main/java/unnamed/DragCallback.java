/*
 * Base drag callback whose hooks do nothing by default, so a subclass overrides only what it needs
 * and must supply tryCaptureView.
 */
package unnamed;

import android.view.View;

public abstract class DragCallback
{
	public void onViewCaptured(View capturedChild, int activePointerId)
	{
	}

	public boolean isEdgeLocked(int edgeFlags)
	{
		return false;
	}

	public void onEdgeTouched(int edgeFlags, int pointerId)
	{
	}

	public void onEdgeDragStarted(int edgeFlags, int pointerId)
	{
	}

	/**
	 * Identity mapping: child order is unchanged unless overridden.
	 */
	public int getOrderedChildIndex(int index)
	{
		return index;
	}

	public void onViewDragStateChanged(int state)
	{
	}

	public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy)
	{
	}

	public abstract boolean tryCaptureView(View view, int i);

	public void onViewReleased(View releasedChild, float xvel, float yvel)
	{
	}

	/**
	 * Both clamp methods return 0 unless overridden, whatever position or delta is passed.
	 */
	public int clampViewPositionHorizontal(View child, int left, int dx)
	{
		return 0;
	}

	public int clampViewPositionVertical(View child, int top, int dy)
	{
		return 0;
	}

	/**
	 * Both drag ranges default to 0.
	 */
	public int getViewHorizontalDragRange(View child)
	{
		return 0;
	}

	public int getViewVerticalDragRange(View child)
	{
		return 0;
	}
}
