/*
 * A focusable image view that forwards its touch, key, focus and draw events to one listener. A
 * touch down takes focus and reports the raw screen x, moves report drags and an up reports
 * release. Left and right d-pad presses report a step size that grows while presses repeat, and
 * any key release resets it. A d-pad center press reports a selection. Key, focus and draw
 * handling skip a null listener, but touch handling calls it directly, so a listener must be set
 * before touches arrive.
 */
package com.alnelix.classicalringtone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A simple overlay view for the markers, which can be dragged in the x direction within the view.
 */
public class MarkerView extends androidx.appcompat.widget.AppCompatImageView
{
  /**
   * Counts onKeyDown calls since the last key up, including auto-repeats of a held key. It drives
   * the step size.
   */
  private int mPressCount;
  private MarkerListener mListener;

  public MarkerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // Focus is needed so d-pad key events reach this view.
    setFocusable(true);
    mPressCount = 0;

    mListener = null;
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    if (mListener != null) {
      // Lets the listener react each time the marker is drawn.
      mListener.onRedraw();
    }
  }

  @Override
  protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    if (gainFocus) {
      if (mListener != null) {
        // Only focus gain is reported; focus loss is passed to the superclass alone.
        mListener.onFocused(this);
      }
    }

    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    mPressCount++;

    // Integer division makes the step grow slowly. Press 1 gives sqrt(1+0) = 1, press 6 gives
    // sqrt(1+3) = 2, and press 16 gives sqrt(1+8) = 3.
    int stepSize = (int)Math.sqrt(1 + mPressCount / 2);

    if (mListener != null) {
      if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
        mListener.onLeftStep(this, stepSize);
        return true;
      }
      else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
        mListener.onRightStep(this, stepSize);
        return true;
      }
      else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
        mListener.onSelected(this);
        return true;
      }
    }
    // Other keys, or any key when no listener is set, fall through to the default handling.
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Any key release resets the count, so the next press starts again at step 1.
    mPressCount = 0;
    if (mListener != null) {
      mListener.onKeyReleased();
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    switch(event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Taking focus on touch sends the listener an onFocused call before onPressed.
        requestFocus();
        mListener.onPressed(this, event.getRawX());
        break;
      case MotionEvent.ACTION_MOVE:
        mListener.onDrag(this, event.getRawX());
        break;
      case MotionEvent.ACTION_UP:
        mListener.onReleased(this);
        break;
    }
    // Every touch event is consumed, including unmatched actions, so the rest of the gesture keeps
    // coming to this view.
    return true;
  }

  public void setListener(MarkerListener listener)
  {
    mListener = listener;
  }

  public interface MarkerListener
  {
    void onKeyReleased();

    void onPressed(MarkerView sender, float x);
    void onDrag(MarkerView sender, float x);
    void onReleased(MarkerView sender);
    void onFocused(MarkerView markerView);
    void onSelected(MarkerView markerView);

    void onLeftStep(MarkerView markerView, int stepSize);
    void onRightStep(MarkerView markerView, int stepSize);

    void onRedraw();
  }
}
