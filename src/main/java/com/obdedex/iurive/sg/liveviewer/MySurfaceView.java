/*
 * Draws one live split as a self-repeating loop: each onDraw asks the native getFrame for a new
 * frame, copies it into a reused bitmap and schedules the next draw. The bitmap is fitted into the
 * view by pictureRect, then shifted and zoomed by transX, transY and scale, which touch changes
 * only in full-screen mode. capture renders the same picture off-screen and saves it as a PNG.
 */
package com.obdedex.iurive.sg.liveviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.obdedex.iurive.sg.accountsetting.SetupXMLManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One live picture: the latest frame of split index, taken from the native side and drawn at this
 * view's size, about 15 times a second. In full screen a pinch zooms and a drag pans it.
 */
public class MySurfaceView extends View {
	/**
	 * Size of the frame getFrame writes; pixels and frame are both allocated for exactly this many
	 * pixels, 320 × 240 = 76800 ints.
	 */
	private static final int FRAME_W = 320;
	private static final int FRAME_H = 240;
	/**
	 * Milliseconds between redraws; 1000 / 66 gives about 15 frames a second.
	 */
	private static final int FRAME_INTERVAL = 66;
	private static final float MAX_SCALE = 4f;

	/** frames drawn; LiveView reads and clears it every second */
	public int drawCount = 0;

	private Context context;
	private int width;
	private int height;
	private int index;
	private boolean scaleFull;
	private int[] pixels = new int[FRAME_W * FRAME_H];
	private Bitmap frame = Bitmap.createBitmap(FRAME_W, FRAME_H, Bitmap.Config.ARGB_8888);
	/**
	 * False until the first frame arrives and again after setChannel, so only black is drawn
	 * rather than a stale picture.
	 */
	private boolean hasFrame = false;

	private float scale = 1f;
	private float transX = 0f;
	private float transY = 0f;
	private float lastX;
	private float lastY;
	private ScaleGestureDetector scaleDetector;

	public MySurfaceView(Context context, int width, int height, int index, boolean scaleFull) {
		super(context);
		this.context = context;
		this.width = width;
		this.height = height;
		this.index = index;
		this.scaleFull = scaleFull;
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Zoom stays between 1 and MAX_SCALE: at scale 3 a pinch factor of 1.5 gives 4.5,
				// which is clamped to 4.
				scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				invalidate();
				return true;
			}
		});
	}

	public void SetIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	/** Shows split index's channel from now on. */
	public void setChannel(int index) {
		this.index = index;
		hasFrame = false;
		resetScaleAndTranselate();
	}

	public void setSurfaceSize(int width, int height) {
		this.width = width;
		this.height = height;
		requestLayout();
	}

	public void resetScaleAndTranselate() {
		scale = 1f;
		transX = 0f;
		transY = 0f;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A positive result means pixels holds a new frame; otherwise the previous bitmap is drawn
		// again unchanged.
		if (getFrame(index, pixels) > 0) {
			frame.setPixels(pixels, 0, FRAME_W, 0, 0, FRAME_W, FRAME_H);
			hasFrame = true;
			drawCount++;
		}
		drawPicture(canvas, getWidth(), getHeight());
		// the next frame; a view that is gone or detached is not drawn, which ends this
		postInvalidateDelayed(FRAME_INTERVAL);
	}

	private void drawPicture(Canvas canvas, int w, int h) {
		canvas.drawColor(Color.BLACK);
		if (hasFrame) {
			canvas.save();
			canvas.translate(transX, transY);
			// Scales about the view centre after the translate, so a pan moves the zoomed picture
			// by screen pixels.
			canvas.scale(scale, scale, w / 2f, h / 2f);
			canvas.drawBitmap(frame, null, pictureRect(w, h), null);
			canvas.restore();
		}
	}

	/** The whole view when scaling fully, else the largest centred rectangle of the frame's shape. */
	private Rect pictureRect(int w, int h) {
		if (scaleFull) {
			return new Rect(0, 0, w, h);
		}
		// Letterboxing example: a 1080×600 view gives pw = min(1080, 800) = 800 and ph = min(600,
		// 810) = 600, so the rect runs from 140,0 to 940,600.
		int pw = Math.min(w, h * FRAME_W / FRAME_H);
		int ph = Math.min(h, w * FRAME_H / FRAME_W);
		return new Rect((w - pw) / 2, (h - ph) / 2, (w + pw) / 2, (h + ph) / 2);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (SelectedDeviceInfor.fullscreenMode) {
			scaleDetector.onTouchEvent(event);
			// Panning needs one finger and a zoom above 1; two-finger moves go only to the pinch
			// detector.
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && scale > 1f) {
				transX += event.getX() - lastX;
				transY += event.getY() - lastY;
				invalidate();
			}
			lastX = event.getX();
			lastY = event.getY();
		}
		return super.onTouchEvent(event);
	}

	/** Saves the picture shown as a PNG in the save folder. */
	public void capture() {
		// Before layout getWidth and getHeight are 0, so the size given to the constructor or
		// setSurfaceSize is used.
		int w = getWidth() > 0 ? getWidth() : width;
		int h = getHeight() > 0 ? getHeight() : height;
		Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Uses the same drawing as the screen, including zoom and pan; with no frame yet the PNG
		// is plain black.
		drawPicture(new Canvas(shot), w, h);
		File dir = new File(new SetupXMLManager(context).loadSavePath());
		dir.mkdirs();
		// The number in the name is the split index plus one, so split 0 saves as …_CH1.png.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_CH" + (index + 1) + ".png";
		File file = new File(dir, name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			Log.i("cs", "capture : " + file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		shot.recycle();
	}

	private native int getFrame(int index, int[] pixels);
}
