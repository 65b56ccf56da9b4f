/*
 * Looks up views by resource name. It reflects on the app's R$id class for a static field with
 * that name and passes its value to findViewById. A failed lookup prints the error and uses -1.
 * INSTANCE gives ResourceHelper a class reference for loading classpath resources.
 */
package com.lantavel;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.reflect.Field;

public final class ViewFinder {
	static float cachedDensity = -1;
	public static final ViewFinder INSTANCE = new ViewFinder();

	public static int getIdResource(Context context, String mName) {
		int id = -1;
		try {
			Class<?> mCls = Class.forName(context.getPackageName() + ".R$id");
			Field mFld = mCls.getField(mName);
			id = mFld.getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	public static View findViewByName(Activity activity, String pName) {
		return activity.findViewById(getIdResource(activity, pName));
	}

}
