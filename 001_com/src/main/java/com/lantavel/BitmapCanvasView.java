/*
 * Paints a button's content into a private ARGB_8888 bitmap, and onDraw copies that bitmap over
 * the normal button drawing. The public methods that take w and h get their canvas from
 * obtainCanvas, which creates the bitmap on first use and records the size. They draw over what is
 * already there and do not request a redraw. The methods without a size reuse the recorded size,
 * get a wiped canvas from createClearCanvas, and call postInvalidate. Every method stacks a
 * background layer and then a foreground layer through the draw*Layer helpers, where a null image
 * becomes a solid colour fill.
 */
package com.lantavel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class BitmapCanvasView extends SelectorButton {
	private static final Pattern ALNUM_PATTERN = Pattern.compile("[A-Za-z0-9]");
	
	private float paddingX = 0.0F;
	private float paddingY = 0.0F;
	
	public ItemState data;
	
	/**
	 * Size recorded by the last obtainCanvas call. The size-less methods reuse it, and while it is
	 * still zero they take the view's current size instead.
	 */
	private int canvasHeight = 0;
	private int canvasWidth = 0;
	
	/**
	 * Backing image for onDraw. obtainCanvas creates it only when it is null, so it keeps the size
	 * of the first call, and later w and h only change the recorded size and the drawing
	 * rectangles. recycle sets it back to null.
	 */
	private Bitmap bitmap = null;

	/**
	 * Text last passed to a drawTextOver* method. It is stored even when a drawable stopped it
	 * from being drawn.
	 */
	public String    text = "";

	public BitmapCanvasView(Context context) {
		super(context);
	}
	
	/**
	 * Rounds to the nearest pixel. For example, 17.5 dp at density 3 gives 52.5 + 0.5 = 53.
	 */
	private int dpToPx(float dp) {
		float density = getContext().getResources().getDisplayMetrics().density;
		return (int) (dp*density + 0.5f);
	}
	
	/**
	 * Hands back a canvas bound to the shared bitmap without clearing it, so earlier content stays
	 * underneath the new layers.
	 */
	private Canvas obtainCanvas(int w, int h) {
		if(bitmap == null) {
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);			
		}
		
		Canvas canvas;
	    if ((w >= 20) && (h >= 20) && bitmap == null) {
	    	canvas = null;
	    } else {
	    	canvas = new Canvas();
            canvas.setBitmap(bitmap);
            
            canvasWidth  = w;
            canvasHeight = h;
	    }
	    return canvas;
	}
	
	// 把图片拉伸绘制到整个区域。如果有9-patch信息，则按该信息进行拉伸后绘制。
	private void drawBitmapLayer(int w, int h, Bitmap bmp, int color, Canvas canvas) {
		// drawColor fills the whole canvas clip and not just w by h, so a null bitmap covers every
		// layer drawn before it.
		if (bmp == null) {
			canvas.drawColor(color);
        } else {
        	// A chunk is present only for bitmaps decoded from compiled nine-patch images, and
        	// NinePatch then stretches only the marked regions.
        	byte[] chunk = bmp.getNinePatchChunk();
     	    if (chunk != null) {     	    	
     	    	Rect dstRt = new Rect(0, 0, w, h);
     	    	NinePatch ninePatch = new NinePatch(bmp, chunk, null);
     	    	Paint paint = new android.graphics.Paint();
     	    	ninePatch.draw(canvas, dstRt, paint);
    	    } else {    	    	
    	    	Paint paint = new Paint();
				paint.setAntiAlias(true);   //抗锯齿
				paint.setDither(true);
    	    	
    	    	// Maps the full source onto the full target, so the bitmap is scaled to w by h
    	    	// even when that changes its aspect ratio.
    	    	Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
    	    	Rect dst = new Rect(0, 0, w, h);
             	canvas.drawBitmap(bmp, src, dst, paint);    // 应该使用dst绘制才能拉伸图片.      	    	
    	    }
        }
	}
	
	/**
	 * A null drawable fills the whole canvas with color. Otherwise the drawable is given bounds of
	 * w by h and draws into them.
	 */
	private void drawDrawableLayer(int w, int h, Drawable drawable, int color, Canvas canvas) {
		if (drawable == null) {
			canvas.drawColor(color);
        } else {
           	Rect r = new Rect(0, 0, w, h);
     	    drawable.setBounds(r);
     	    drawable.draw(canvas);
        }
	}
	
	private void drawTextLayer(int w, int h, String text, int color, int gravity, Canvas canvas) {
		// Null or empty text draws nothing.
		if (!TextUtils.isEmpty(text)) {
			int textsize = 0;
			if(ALNUM_PATTERN.matcher(text).find() || w <= h) {
				textsize = dpToPx(17.5f);
			} else {
				textsize = dpToPx(17.5f);
			}
			
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
					
			paint.setColor(color);		
			paint.setTextSize(textsize);	 
			
			int txtWidth  = (int) (paint.measureText(text) + 0.5f);
	        int txtHeight = 0;
			
	        Paint.FontMetrics fm = paint.getFontMetrics();
	        // Height runs from the top of the font to its descent, minus 5, which moves the
	        // centred text down slightly.
	        txtHeight = (int) (Math.ceil(fm.descent - fm.top) - 5);
	        
			// 水平、垂直居中。
			float x = (w - txtWidth) / 2;
			// The division is done on ints before the float conversion. For example, w 100 and
			// width 41 give x = 29; h 60 and height 25 give y = 17, and the baseline is then at
			// -ascent + 17.
			int y = (h - txtHeight) / 2;
			
			canvas.drawText(text, x, (int) -fm.ascent + y, paint);
		}
	}
	
	/**
	 * Erases the existing bitmap to fully transparent with a CLEAR transfer mode. It returns null
	 * when no bitmap exists, for example after recycle.
	 */
	private Canvas createClearCanvas() {
		Canvas canvas = new Canvas();
        if (canvas == null || bitmap == null) {
        	canvas = null;
        } else {
        	canvas.setBitmap(bitmap);
        	Paint paint = new Paint();
        	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        	canvas.drawPaint(paint);
        }
        return canvas;
	}
	
	/**
	 * After this call the size-less methods return false until a sized method creates a new
	 * bitmap.
	 */
	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = null;
	}	

	/**
	 * The drawable is drawn first using srcColor, then the bitmap on top using dstColor. A null
	 * srcBmp therefore covers the drawable layer completely.
	 */
	public boolean drawBitmapOverDrawable(int w, int h, Bitmap srcBmp, Drawable drawable, int srcColor, int dstColor) {
		boolean result = true;
		
		Canvas canvas = obtainCanvas(w, h);
		if (canvas == null) {
			result = false;
		} else {		
			drawDrawableLayer(w, h, drawable, srcColor, canvas); 
			
			drawBitmapLayer(w, h, srcBmp, dstColor, canvas);
		}
		
		return result;
	}
	
	/**
	 * srcDrawable is drawn first and dstDrawable on top. A null dstDrawable fills over everything
	 * with dstColor.
	 */
	public boolean drawDrawablesOver(int w, int h, Drawable dstDrawable, Drawable srcDrawable, int srcColor, int dstColor) {
		boolean result = true;
		
		Canvas canvas = obtainCanvas(w, h);
		if (canvas == null) {
			result = false;
		} else {
			drawDrawableLayer(w, h, srcDrawable, srcColor, canvas);
			drawDrawableLayer(w, h, dstDrawable, dstColor, canvas);
		}
		
		return result;
	}
	
	/**
	 * The bitmap, or bgColor when the bitmap is null, is drawn under the text, which is centred.
	 */
	public boolean drawTextOverBitmap(int w, int h, String text, Bitmap bmp, int bgColor, int textColor) {
		boolean result = true;
		
		Canvas canvas = obtainCanvas(w, h);
		if (canvas == null) {
			result = false;
		} else {
			drawBitmapLayer(w, h, bmp, bgColor, canvas);
			drawTextLayer(w, h, text, textColor, -1, canvas);
			
			this.text = text;
		}	
		
		return result;
	}
	
	public boolean drawTextOverDrawable(int w, int h, String text, Drawable drawable, int bgColor, int textColor) {
		boolean result = true;
		
		Canvas canvas = obtainCanvas(w, h);
		if (canvas == null) {
			result = false;
		} else {
			drawDrawableLayer(w, h, drawable, bgColor, canvas);
			
			// 只有没有背景图时才绘制文本
			drawTextLayer(w, h, drawable != null ? "" : text, textColor, -1, canvas);
			
			this.text = text;
		}	
		
		return result;
	}
	
	public boolean drawTextOverDrawableGravity(int w, int h, String text, Drawable drawable, int bgColor, int textColor, int gravity) {
		boolean result = true;
		
		Canvas canvas = obtainCanvas(w, h);
		if (canvas == null) {
			result = false;
		} else {
			drawDrawableLayer(w, h, drawable, bgColor, canvas);

			// 只有没有背景图时才绘制文本
			drawTextLayer(w, h, drawable != null ? "" : text, textColor, gravity, canvas);
			
			this.text = text;
		}	
		
		return result;
	}
		
	/**
	 * The bitmap is drawn over the drawable, and a null bmp floods the canvas with textColor.
	 */
	public boolean drawBitmapAndDrawable(Bitmap bmp, Drawable drawable, int bgColor, int textColor) {
		boolean result = true;
		
		if (canvasWidth <= 0) {
			canvasWidth = this.getWidth();
		}
		
		if (canvasHeight <= 0) {
			canvasHeight = this.getHeight();
		}
		
		Canvas canvas = createClearCanvas();
		if (canvas == null) {
			result = false;
		} else {		
			drawDrawableLayer(canvasWidth, canvasHeight, drawable, bgColor, canvas);
			drawBitmapLayer(canvasWidth, canvasHeight, bmp, textColor, canvas);

			postInvalidate();
		}

		return result;
	}
	
	/**
	 * bgDrawable is drawn first and drawable on top, and a null drawable floods the canvas with
	 * textColor.
	 */
	public boolean drawDrawables(Drawable drawable, Drawable bgDrawable, int bgColor, int textColor) {
		boolean result = true;
		
		if (canvasWidth <= 0) {
			canvasWidth = this.getWidth();
		}
		
		if (canvasHeight <= 0) {
			canvasHeight = this.getHeight();
		}
		
		Canvas canvas = createClearCanvas();
		if (canvas == null) {
			result = false;
		} else {		
			drawDrawableLayer(canvasWidth, canvasHeight, bgDrawable, bgColor, canvas);
			drawDrawableLayer(canvasWidth, canvasHeight, drawable, textColor, canvas);

			postInvalidate();
		}

		return result;
	}

	/**
	 * Redraws the whole bitmap as a background plus centred text, then schedules a repaint from
	 * any thread.
	 */
	public boolean drawTextAndBitmap(String text, Bitmap bmp, int bgColor, int textColor) {
		boolean result = true;
		
		if (canvasWidth <= 0) {
			canvasWidth = this.getWidth();
		}
		
		if (canvasHeight <= 0) {
			canvasHeight = this.getHeight();
		}
		
		Canvas canvas = createClearCanvas();
		if (canvas == null) {
			result = false;
		} else {
			drawBitmapLayer(canvasWidth, canvasHeight, bmp, bgColor, canvas);
			drawTextLayer(canvasWidth, canvasHeight, text, textColor, -1, canvas);
			postInvalidate();
		}	
		
		return result;
	}
	
	public boolean drawTextAndDrawable(String text, Drawable drawable, int bgColor, int textColor) {
		boolean result = true;
		
		if (canvasWidth <= 0) {
			canvasWidth = this.getWidth();
		}
		
		if (canvasHeight <= 0) {
			canvasHeight = this.getHeight();
		}
		
		Canvas canvas = createClearCanvas();
		if (canvas == null) {
			result = false;
		} else {		
			drawDrawableLayer(canvasWidth, canvasHeight, drawable, bgColor, canvas);
			drawTextLayer(canvasWidth, canvasHeight, text, textColor, -1, canvas);
		
			postInvalidate();
		}	
		
		return result;
	}
	
	/**
	 * gravity is passed through to drawTextLayer, which positions the text by centring.
	 */
	public boolean updateTextOverDrawableGravity(String text, Drawable drawable, int bgColor, int textColor, int gravity) {
		boolean result = true;
		
		if (canvasWidth <= 0) {
			canvasWidth = this.getWidth();
		}
		
		if (canvasHeight <= 0) {
			canvasHeight = this.getHeight();
		}
		
		Canvas canvas = createClearCanvas();
		if (canvas == null) {
			result = false;
		} else {		
			drawDrawableLayer(canvasWidth, canvasHeight, drawable, bgColor, canvas);
			drawTextLayer(canvasWidth, canvasHeight, text, textColor, gravity, canvas);
		
			postInvalidate();
		}	
		
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The button's own background and label are drawn first, then the bitmap is placed
		// unscaled at the top-left corner.
		super.onDraw(canvas);
		Paint paint = new Paint();
		if(bitmap != null)
			canvas.drawBitmap(bitmap, 0, 0, paint);
	}

}
