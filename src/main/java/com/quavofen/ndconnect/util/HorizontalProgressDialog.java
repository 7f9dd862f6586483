/*
 * ProgressDialog variant whose percent and number text views can be shown or hidden; the
 * visibilities are stored at construction and applied in onCreate by reflection on
 * ProgressDialog's private fields.
 */
package com.quavofen.ndconnect.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class HorizontalProgressDialog extends ProgressDialog {
	private int percentVisibility = View.VISIBLE;
	private int numberVisibility = View.VISIBLE;

	public HorizontalProgressDialog(Context context, int percentVisibility,
			int numberVisibility) {
		super(context);

		this.percentVisibility = percentVisibility;
		this.numberVisibility = numberVisibility;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Applied after super.onCreate, which builds the dialog's layout and its text views.
		setFieldVisibility("mProgressPercent", percentVisibility);
		setFieldVisibility("mProgressNumber", numberVisibility);
	}
	
	/**
	 * Modify visibility of a ProgressDialog text field through reflection
	 */
	private void setFieldVisibility(String fieldName, int visibility) {
		try {
			Method setVisibility = TextView.class.getMethod("setVisibility",
					int.class);

			for (Field field : getClass().getSuperclass()
					.getDeclaredFields()) {
				// Names match ignoring case; any reflection failure, including a missing or null
				// field, is swallowed and leaves the view as it was.
				if (field.getName().equalsIgnoreCase(fieldName)) {
					field.setAccessible(true);

					Object visible = field.get(this);
					setVisibility.invoke((TextView) visible, visibility);
				}
			}
		} catch (Exception ee) {
		}
	}			
}
