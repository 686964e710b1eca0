package com.cynerel.daily.know.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cynerel.daily.know.R;

/**
 * 确认对话框(退出、清除缓存、解除绑定)
 * 
 * The confirm item reports index 0 and the cancel item index 1; the listener decides whether to
 * dismiss.
 */
public class ExitDialog extends Dialog implements View.OnClickListener {
	private TextView exitText;
	private ItemClickListener itemClickListener;

	public ExitDialog(Context context) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.auto_cacle_alter_dialog);
		exitText = (TextView) findViewById(R.id.exit_tv);
		findViewById(R.id.tv_confirm).setOnClickListener(this);
		findViewById(R.id.tv_cancel).setOnClickListener(this);
	}

	/**
	 * Replaces the question shown; without it the dialog asks whether to exit.
	 */
	public void setExitText(String text) {
		// exitText is looked up in the constructor, so this can be called before show().
		exitText.setText(text);
	}

	public void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public void onClick(View v) {
		// Only the two ids wired in the constructor reach this method.
		switch (v.getId()) {
		case R.id.tv_confirm:
			// setItemClickListener must be called before any click, because a null listener throws
			// here.
			itemClickListener.onItemClick(v, 0);
			break;
		case R.id.tv_cancel:
			itemClickListener.onItemClick(v, 1);
			break;
		}
	}

	public interface ItemClickListener {
		/**
		 * @param index 0 确定, 1 取消
		 */
		void onItemClick(View view, int index);
	}
}
