package com.garroria.apns.uilib;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Progress dialog of the pairing and format screens; the two numbers are the dialog's inner
 * padding in dp, left/right and top/bottom.
 */
public class CustomProgressDialog extends ProgressDialog {
	private final int paddingX;
	private final int paddingY;

	public CustomProgressDialog(Activity activity, int paddingX, int paddingY) {
		super(activity);
		this.paddingX = paddingX;
		this.paddingY = paddingY;
	}

	@Override
	public void show() {
		super.show();
		float density = getContext().getResources().getDisplayMetrics().density;
		getWindow().getDecorView().setPadding((int) (paddingX * density), (int) (paddingY * density),
				(int) (paddingX * density), (int) (paddingY * density));
	}
}
