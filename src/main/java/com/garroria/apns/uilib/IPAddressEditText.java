package com.garroria.apns.uilib;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

/**
 * One-line field for a dotted IPv4 address: digits and dots only, 15 characters at most.
 */
public class IPAddressEditText extends EditText {
	public IPAddressEditText(Context context) {
		super(context);
		setSingleLine(true);
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		setKeyListener(DigitsKeyListener.getInstance("0123456789."));
		setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
	}
}
