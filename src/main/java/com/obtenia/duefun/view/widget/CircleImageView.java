/*
 * Draws the ImageView's drawable as a circle. onDraw turns the drawable into a bitmap,
 * centre-crops it with a shader matrix onto the largest circle that fits the padded content area,
 * and then strokes an optional border on that circle. Border width and colour come only from XML
 * attributes; the code-only constructor keeps width 0 and black. onDraw does not call super, so
 * normal ImageView drawing and the scale type are not used.
 */
package com.obtenia.duefun.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtenia.duefun.R;

/**
 * 圆形头像：图片裁成圆形，外加一圈边框
 * 没有图片时什么都不画；不是 BitmapDrawable 的图先画到一张 bitmap 上再裁。
 */
public class CircleImageView extends ImageView {

	/**
	 * Border width in pixels; the image circle shrinks by this amount so the border stays inside
	 * the content area.
	 */
	private int borderWidth = 0;
	private int borderColor = Color.BLACK;

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attributes are read once here, and the TypedArray is recycled as soon as the values
		// are copied out.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (d == null || w <= 0 || h <= 0) {
			return;
		}
		// Runs on every draw; a drawable that is not a BitmapDrawable gets a new bitmap allocated
		// each time.
		Bitmap bmp = toBitmap(d, w, h);

		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		// Example: a 100x80 content area gives a radius of 40, centred at (50,40) plus the padding
		// offsets.
		float radius = Math.min(w, h) / 2f;

		// center crop 到圆的外接正方形
		float size = radius * 2;
		// Taking the larger ratio fills the square on both axes and crops whatever overflows. A
		// 200x100 bitmap in an 80 square gives max(0.4, 0.8) = 0.8, so it becomes 160x80 and is
		// shifted until its centre lies on (cx, cy).
		float scale = Math.max(size / bmp.getWidth(), size / bmp.getHeight());
		matrix.reset();
		matrix.setScale(scale, scale);
		matrix.postTranslate(cx - bmp.getWidth() * scale / 2f, cy - bmp.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		bitmapPaint.setShader(shader);
		// The image circle uses the radius minus the full border width, leaving a ring for the
		// border.
		canvas.drawCircle(cx, cy, radius - borderWidth, bitmapPaint);

		// 边框
		if (borderWidth > 0) {
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(borderColor);
			// A stroke is centred on its path, so placing it at radius minus half the width keeps
			// the border exactly inside the circle. For example, width 4 on radius 40 strokes at
			// 38 and covers 36 to 40.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}

	private Bitmap toBitmap(Drawable d, int w, int h) {
		if (d instanceof BitmapDrawable) {
			return ((BitmapDrawable) d).getBitmap();
		}
		// Drawables that report no intrinsic size, such as colour drawables (-1), use the content
		// area size instead.
		int bw = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : w;
		int bh = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : h;
		Bitmap bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		// setBounds changes the same drawable instance that the ImageView positions, so its bounds
		// are saved here and restored after drawing.
		Rect old = d.copyBounds();
		d.setBounds(0, 0, bw, bh);
		d.draw(c);
		d.setBounds(old); // 还原 ImageView 设的位置
		return bmp;
	}
}
