/*
 * Custom View that draws a vertical wheel of adapter strings, five rows tall, with the current
 * item centred in a highlight box. Dragging changes scrollOffset, and each time the offset passes
 * a whole row applyOffset moves currentItem and keeps the remainder. On release, the fling speed
 * decides how many more rows to move before the wheel snaps back to offset zero. setCurrentItem is
 * the only path that notifies the registered listener; setAdapter only clamps the index silently.
 */
package com.obtenia.duefun.view.widget.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.obtenia.duefun.R;

/**
 * 滚轮选择控件：上下拖动/甩动切换当前项，松手后对齐到某一项
 */
public class WheelView extends View {

	/** 当前项改变时回调 */
	public interface OnWheelChangedListener {
		void onChanged(WheelView wheel, int oldValue, int newValue);
	}

	private static final int VISIBLE_ITEMS = 5; // 显示几行
	private static final int COLOR_CURRENT = 0xff333333;
	private static final int COLOR_OTHER = 0xff999999;

	/** 文字大小（像素），可在显示前修改 */
	public int TEXT_SIZE;

	private ArrayWheelAdapter<?> adapter;
	private int currentItem = 0;
	private boolean cyclic = false;
	private OnWheelChangedListener changedListener;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable bg;
	private Drawable val;

	// 拖动
	private float lastY;
	/**
	 * Drag pixels not yet turned into an item change; applyOffset keeps it within one row height
	 * either way.
	 */
	private int scrollOffset = 0; // 正数：内容向下移
	private VelocityTracker velocity;

	public WheelView(Context context) {
		super(context);
		setup(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	private void setup(Context context) {
		// The default is 20 dp, e.g. density 3 gives 60 px text and 120 px rows.
		TEXT_SIZE = (int) (20 * context.getResources().getDisplayMetrics().density);
		paint.setTextAlign(Paint.Align.CENTER);
		bg = context.getResources().getDrawable(R.drawable.wheel_bg);
		val = context.getResources().getDrawable(R.drawable.wheel_val);
	}

	public void setAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		int count = getCount();
		// Clamps without calling the listener, e.g. a day wheel at index 30 that is given a
		// 28-entry adapter drops to index 27.
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		scrollOffset = 0;
		requestLayout();
		invalidate();
	}

	/** 是否循环滚动 */
	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setOnChangedListener(OnWheelChangedListener l) {
		changedListener = l;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = getCount();
		if (count == 0) {
			return;
		}
		if (cyclic) {
			// Wraps in both directions, e.g. count 12 and index -1 gives ((-1 % 12) + 12) % 12 =
			// 11; the outer modulo fixes Java's negative remainder.
			index = ((index % count) + count) % count;
		} else {
			index = Math.max(0, Math.min(count - 1, index));
		}
		scrollOffset = 0;
		// Setting the same index only redraws; the listener fires only on a real change.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			if (changedListener != null) {
				changedListener.onChanged(this, old, index);
			}
		}
		invalidate();
	}

	private int getCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int getItemHeight() {
		return TEXT_SIZE * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paint.setTextSize(TEXT_SIZE);
		int maxLen = adapter == null ? 2 : Math.max(2, adapter.getMaximumLength());
		// Leaves room for the longest label plus two more digit widths, and always for at least
		// two characters.
		int w = (int) (paint.measureText("0") * (maxLen + 2)) + getPaddingLeft() + getPaddingRight();
		int h = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		int itemH = getItemHeight();
		int center = h / 2;
		bg.setBounds(0, 0, w, h);
		bg.draw(canvas);

		// 中间选中框
		val.setBounds(0, center - itemH / 2, w, center + itemH / 2);
		val.draw(canvas);

		paint.setTextSize(TEXT_SIZE);
		int count = getCount();
		// Moves the baseline so the glyphs are vertically centred on each row's y.
		float textOffset = -(paint.descent() + paint.ascent()) / 2;
		// half is 3, so seven rows are drawn: the five visible rows plus one past each edge for
		// rows sliding in during a drag.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic && count > 0) {
				index = ((index % count) + count) % count;
			}
			if (index < 0 || index >= count) {
				continue;
			}
			float y = center + i * itemH + scrollOffset;
			// The centre row is dark only while the drag is less than half a row; past that it
			// greys out before the selection changes.
			paint.setColor(i == 0 && Math.abs(scrollOffset) < itemH / 2 ? COLOR_CURRENT : COLOR_OTHER);
			canvas.drawText(adapter.getItem(index), w / 2f, y + textOffset, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getCount() == 0) {
			return true;
		}
		if (velocity == null) {
			// The tracker is recycled and nulled on every release, so each gesture gets a fresh
			// one here.
			velocity = VelocityTracker.obtain();
		}
		velocity.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over vertical drags once the wheel has the
				// touch.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			scrollOffset += (int) (ev.getY() - lastY);
			lastY = ev.getY();
			applyOffset();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 甩动：按速度多走几项，然后对齐
			velocity.computeCurrentVelocity(1000);
			// Velocity is in pixels per second, so 0.2 turns it into 0.2 s of extra travel, e.g.
			// 1000 px/s adds 200 px.
			float fling = velocity.getYVelocity() * 0.2f;
			velocity.recycle();
			velocity = null;
			// With 120 px rows, offset 50 and fling 200 give round(250 / 120) = 2; the steps are
			// subtracted because dragging down brings earlier items to the centre.
			int steps = Math.round((scrollOffset + fling) / getItemHeight());
			setCurrentItem(currentItem - steps);
			break;
		}
		return true;
	}

	/** 偏移超过一行时换当前项，不循环时在两端停住 */
	private void applyOffset() {
		int itemH = getItemHeight();
		int count = getCount();
		// Integer division truncates toward zero, so steps keeps the drag's sign, e.g. 250 / 120 =
		// 2 with 10 px left over.
		int steps = scrollOffset / itemH;
		if (steps != 0) {
			int offset = scrollOffset - steps * itemH;
			// setCurrentItem resets scrollOffset to zero, so the remainder is worked out before
			// the call and restored after it.
			setCurrentItem(currentItem - steps);
			scrollOffset = offset;
		}
		if (!cyclic) {
			// At the first or last item of a non-cyclic wheel, a drag past the end is dropped so
			// the wheel stops there.
			if (currentItem == 0 && scrollOffset > 0) {
				scrollOffset = 0;
			}
			if (currentItem == count - 1 && scrollOffset < 0) {
				scrollOffset = 0;
			}
		}
	}
}
