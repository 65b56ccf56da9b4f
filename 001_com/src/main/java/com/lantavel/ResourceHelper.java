/*
 * Resolves drawables in two ways. getDrawableId reflects on the app's generated R$drawable class
 * and returns -1 when the class or the field lookup fails. loadDrawable decodes an image from the
 * classpath under /res/drawable/, using ViewFinder's class only to reach the resource loader.
 */
package com.lantavel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.io.InputStream;
import java.lang.reflect.Field;

public final class ResourceHelper
{

	public static int getDrawableId(Context cContext, String mName)
	{
		int mDrawableId = -1;
		try
		{
			Class<?> mCls = Class.forName(cContext.getPackageName() + ".R$drawable");
			Field mFld = mCls.getField(mName);
			mDrawableId = mFld.getInt(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return mDrawableId;
	}

	public static Drawable loadDrawable(String sPicName)
	{
		Drawable drawable = null;

		InputStream imageStream = ViewFinder.INSTANCE.getClass().getResourceAsStream("/res/drawable/" + sPicName);
		// The stream is closed right after decoding, and a failure to close it is only printed.
		Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
		try
		{
			if (imageStream != null)
				imageStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		byte[] chunk = bitmap == null ? null : bitmap.getNinePatchChunk();
		// A bitmap with a valid nine-patch chunk is wrapped as a NinePatchDrawable so it stretches
		// by its marked regions. An empty Rect gives it no padding.
		if (chunk != null && NinePatch.isNinePatchChunk(chunk))
		{
			drawable = new NinePatchDrawable(bitmap, chunk, new Rect(), sPicName);
		}
		else
		{
			// Any other result, including a null bitmap, becomes a plain BitmapDrawable.
			drawable = new BitmapDrawable(bitmap);
		}

		return drawable;
	}

}
