package com.cynerel.daily.know.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cynerel.daily.know.R;

/**
 * 网络异常界面
 * 
 * Starts hidden; the screen shows it when a load fails with nothing to show, and a click on it
 * calls the listener to retry.
 */
public class NetworkExceptionView extends LinearLayout implements View.OnClickListener {
	private OnClickNetworkListener mListener;

	public NetworkExceptionView(Context context) {
		this(context, null);
	}

	public NetworkExceptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Passing true attaches the inflated layout as a child of this LinearLayout.
		LayoutInflater.from(context).inflate(R.layout.exception_no_network_layout, this, true);
		// The whole view is the click target, not just a button inside it.
		setOnClickListener(this);
		setVisibility(View.GONE);
	}

	public void setOnClickNetworkListener(OnClickNetworkListener listener) {
		this.mListener = listener;
	}

	public void setVisible() {
		setVisibility(View.VISIBLE);
	}

	public void setGone() {
		setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// A click with no listener set throws, so call setOnClickNetworkListener first.
		mListener.onClickNetwork();
	}

	public interface OnClickNetworkListener {
		void onClickNetwork();
	}
}
