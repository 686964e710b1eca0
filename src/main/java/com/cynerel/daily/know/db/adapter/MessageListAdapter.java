/*
 * Backs a message list. Callers add batches at the tail or the head, and getView shows each
 * message's content and its time as formatted by DateHelper.timeLogic, in the shared typeface.
 */
package com.cynerel.daily.know.db.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynerel.daily.know.R;
import com.cynerel.daily.know.domain.MessageDomain;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.utils.DateHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * @discpription 消息列表适配器
 * 
 */
public class MessageListAdapter extends BaseAdapter {
	private List<MessageDomain> list = new ArrayList<MessageDomain>();
	private Context mContext;

	public MessageListAdapter(Context mContext) {
		this.mContext = mContext;
	}

	public void addListFoot(List<MessageDomain> list) {
		// Appends the items in their given order and redraws; the elements are added to this
		// adapter's own list, not the passed list.
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	public void addListHead(List<MessageDomain> list) {
		// Inserts the whole batch at the front in its own order: for example, [a, b] added to [c]
		// gives [a, b, c].
		this.list.addAll(0, list);
		notifyDataSetChanged();
	}

	/**
	 * Empties the list and refreshes it at once, since "ignore all" shows nothing after it.
	 */
	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	public List<MessageDomain> getList() {
		// Returns the live backing list; changing it directly does not call notifyDataSetChanged.
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child lookups and the typeface happen once per inflated row. Recycled rows reuse the
		// ViewHolder stored in their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.activity_notice_list_item, null);
			holder = new ViewHolder();
			holder.contentText = (TextView) convertView
					.findViewById(R.id.tv_message);
			holder.contentText.setTypeface(ZhidaoApplication.typeface);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.tv_message_time);
			holder.timeText.setTypeface(ZhidaoApplication.typeface);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MessageDomain message = list.get(position);
		holder.contentText.setText(message.getContent());
		holder.timeText.setText(DateHelper.timeLogic(message.getTime()));
		return convertView;
	}

	private class ViewHolder {

		private TextView contentText;

		private TextView timeText;

	}
}
