/*
 * An ImageView that turns raw touches into three callbacks: a confirmed single tap, a double tap,
 * and a pinch that spreads the fingers apart. Every touch event goes first to a scale detector and
 * then to a gesture detector. The detectors' inner listeners read the listener fields, which may
 * be null, only at the moment a gesture is recognized, so listeners can be set or replaced at any
 * time.
 */
package cc.on.epaper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public final class GestureImageView extends ImageView {

	GestureDetector gestureDetector;
	ScaleGestureDetector scaleDetector;
	
	OnClickListener singleTapListener;
	public final OnClickListener getSingleTapListener() {
		return singleTapListener;
	}
	public final void setSingleTapListener(OnClickListener singleTapListener) {
		this.singleTapListener = singleTapListener;
	}
	
	DoubleTapListener doubleTapListener;
	public final DoubleTapListener getDoubleTapListener() {
		return doubleTapListener;
	}
	public final void setDoubleTapListener(DoubleTapListener doubleTapListener) {
		this.doubleTapListener = doubleTapListener;
	}
	public interface DoubleTapListener {
		public void onDoubleTap();
	}
	
	PinchZoomOutListener pinchZoomOutListener;
	public final PinchZoomOutListener getOnPinchZoomOutListener() {
		return pinchZoomOutListener;
	}
	public final void setOnPinchZoomOutListener(
			PinchZoomOutListener pinchZoomOutListener) {
		this.pinchZoomOutListener = pinchZoomOutListener;
	}
	public interface PinchZoomOutListener { public void onPinchZoomOut(); }
	
	public GestureImageView(Context context) {
		super(context);
		
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
	         public boolean onDoubleTap(MotionEvent e) {
	            	if(doubleTapListener != null) doubleTapListener.onDoubleTap();
	                return super.onDoubleTap(e);
	            }

	         public boolean onSingleTapConfirmed(MotionEvent e) {
	            	if(singleTapListener != null) singleTapListener.onClick(GestureImageView.this);
	                return super.onSingleTapConfirmed(e);
	            }
		});
		
		final int OFFSET_THRESHOLD = 100;
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			// Set in onScaleBegin and cleared in onScaleEnd, so each gesture can report at most
			// one pinch-out.
			boolean scaling = false;
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				scaling = true;
				return super.onScaleBegin(detector);
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				boolean wasScaling = scaling;
				scaling = false;
	            // Compares the span at the final scale event with the span just before it, not
	            // with the gesture's start; e.g. previous 300 and current 401 fires, because 401 -
	            // 100 = 301 > 300, while current 400 does not.
	            if(wasScaling && (detector.getCurrentSpan() - OFFSET_THRESHOLD > detector.getPreviousSpan())) {
	            	if(pinchZoomOutListener != null) pinchZoomOutListener.onPinchZoomOut();
	            }
				super.onScaleEnd(detector);
			}
		});
	}
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each detector call sits left of ||, so both detectors always see the event, scale first;
		// super.onTouchEvent is never called, so ordinary click listeners are not fired by touches
		// on this view.
		boolean consumed = false;
		consumed = scaleDetector.onTouchEvent(event) || consumed;
		consumed = gestureDetector.onTouchEvent(event) || consumed;
		return consumed;
	}

}
