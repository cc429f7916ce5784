/*
 * Collects a pattern from touches on a 3x3 grid and draws the grid, with chosen cells filled and
 * joined by lines. On finger-up it hands a copy of the pattern to its OnPatternListener.
 * patternToString and stringToPattern convert between the cell list and the stored digit string,
 * and the same string is used to test whether a cell is already chosen, so each cell appears at
 * most once.
 */
package com.fenbevel.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 pattern the user draws by touch. A pattern is stored as the string of its cells'
 * indexes (row * 3 + column), e.g. "0124".
 */
public class LockPatternView extends View {
	public static class Cell {
		public final int row, column;

		public Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}
	}

	public interface OnPatternListener {
		void onPatternDetected(List<Cell> pattern);
	}

	/**
	 * The cells touched so far in the current gesture, in touch order.
	 */
	private final List<Cell> mPattern = new ArrayList<Cell>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPatternListener mListener;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStrokeWidth(8);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		mListener = listener;
	}

	/**
	 * Each digit d becomes the cell (d / 3, d % 3), so '5' is row 1, column 2.
	 */
	public static List<Cell> stringToPattern(String s) {
		List<Cell> pattern = new ArrayList<Cell>();
		for (int i = 0; i < s.length(); i++) {
			int index = s.charAt(i) - '0';
			pattern.add(new Cell(index / 3, index % 3));
		}
		return pattern;
	}

	public static String patternToString(List<Cell> pattern) {
		StringBuilder s = new StringBuilder();
		for (Cell c : pattern)
			s.append(c.row * 3 + c.column);
		return s.toString();
	}

	/** Logs the pattern's length only, as the pattern is the secret. */
	public static void printPattern(List<Cell> pattern) {
		Log.v("LockPatternView", "pattern of " + pattern.size() + " cells");
	}

	private float centerX(int column) {
		// Centers sit at 1/6, 3/6 and 5/6 of the width, so a 600 px wide view puts its columns at
		// 100, 300 and 500.
		return getWidth() * (2 * column + 1) / 6f;
	}

	private float centerY(int row) {
		return getHeight() * (2 * row + 1) / 6f;
	}

	private float radius() {
		// A ninth of the shorter side: a 600x900 view gives 66.7 px, leaving a 67 px gap between
		// circles whose centers are 200 px apart.
		return Math.min(getWidth(), getHeight()) / 9f;
	}

	/** A finger starts a new pattern on ACTION_DOWN, adds each cell whose circle it enters and ends it on ACTION_UP. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch drops the old pattern, so every gesture starts empty.
			mPattern.clear();
			// falls through: the touch down also hits its cell
		case MotionEvent.ACTION_MOVE:
			// Adds every cell whose circle holds the touch point and is not yet chosen. The digit
			// test works because indexes are single digits, 0-8.
			for (int row = 0; row < 3; row++)
				for (int column = 0; column < 3; column++)
					if (Math.hypot(event.getX() - centerX(column), event.getY() - centerY(row)) < radius()
							&& !patternToString(mPattern).contains("" + (row * 3 + column)))
						mPattern.add(new Cell(row, column));
			break;
		case MotionEvent.ACTION_UP:
			// A tap that hits no circle reports nothing.
			if (!mPattern.isEmpty() && mListener != null)
				mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
			break;
		}
		// Redraws after every event, so the filled cells follow the finger.
		invalidate();
		// Returning true keeps the gesture's MOVE and UP events coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String drawn = patternToString(mPattern);
		for (int i = 0; i < 9; i++) {
			// Chosen cells are filled and the rest outlined, all with the same paint and its 8 px
			// stroke.
			mPaint.setStyle(drawn.contains("" + i) ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(centerX(i % 3), centerY(i / 3), radius(), mPaint);
		}
		// Joins consecutive cells in touch order.
		for (int i = 1; i < mPattern.size(); i++) {
			Cell a = mPattern.get(i - 1), b = mPattern.get(i);
			canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), mPaint);
		}
	}
}
