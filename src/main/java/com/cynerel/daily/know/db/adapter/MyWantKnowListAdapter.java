/*
 * Backs a list of the user's own "want know" posts, and each row shows the post time, praise count
 * and HTML content. The add methods append or prepend to one shared list and ask the list view to
 * redraw, and getView then binds each row from that list. Content of 150 characters or more starts
 * collapsed to its first 150 characters. Tapping the content view or the look-all bar switches it
 * between collapsed and full text, with the current state kept in a keyed tag on the content view.
 */
package com.cynerel.daily.know.db.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynerel.daily.know.R;
import com.cynerel.daily.know.domain.IWantKnowDomain;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.utils.DateHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import cynerel.text.Html;

import java.util.ArrayList;
import java.util.List;

public class MyWantKnowListAdapter extends BaseAdapter {
	/**
	 * Single backing store read by getCount, getItem and getView; getList hands out this same
	 * instance, so edits made through it reach the screen only after a later notify.
	 */
	private List<IWantKnowDomain> list = new ArrayList<IWantKnowDomain>();
	private ImageLoader mImageLoader;
	private Context mContext;

	public MyWantKnowListAdapter(Context mContext){
		this.mContext = mContext;
		this.mImageLoader = ImageLoader.getInstance();
	}
	
	/**
	 * Appends after existing rows, e.g. 10 rows plus a batch of 5 gives the new entries positions
	 * 10 to 14.
	 */
	public void addListFoot(List<IWantKnowDomain> list){
		this.list.addAll(list);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Inserts the batch at the top in its given order, shifting every existing row down by the
	 * batch size.
	 */
	public void addListHead(List<IWantKnowDomain> list){
		this.list.addAll(0, list);
		this.notifyDataSetChanged();
	}
	
	public void addHead(IWantKnowDomain iwant){
		list.add(0, iwant);
		notifyDataSetChanged();
	}
	
	/**
	 * Only empties the list; unlike the add methods it does not notify, so a visible list keeps
	 * its old rows until a later add calls notifyDataSetChanged.
	 */
	public void clear() {
		list.clear();
	}
	
	public List<IWantKnowDomain> getList(){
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

	/**
	 * The position doubles as the id, so ids shift whenever rows are inserted at the head.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated, its views looked up and given the app typeface once; a recycled
		// row reuses the holder stored in its tag.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_mywantknow_list_item, null);
			holder = new ViewHolder();
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_wantknow_time);
			holder.timeText.setTypeface(ZhidaoApplication.typeface);
			holder.zanText = (TextView) convertView.findViewById(R.id.tv_wantknow_zan);
			holder.zanText.setTypeface(ZhidaoApplication.typeface);
			holder.contentText = (cynerel.text.TextView) convertView.findViewById(R.id.tv_wantknow_content);
			holder.contentText.setTypeface(ZhidaoApplication.typeface);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		IWantKnowDomain iWantKnow = list.get(position);
		final String timeFormat = DateHelper.dateToString(iWantKnow.getIwantTime(), "yyyy-MM-dd HH:mm:ss");
		holder.timeText.setText(timeFormat);
		holder.zanText.setText(iWantKnow.getIwantPraiseNum()+"赞");
		final cynerel.text.TextView contentTv = (cynerel.text.TextView) convertView.findViewById(R.id.tv_wantknow_content);
		contentTv.setTypeface(ZhidaoApplication.typeface);
		final LinearLayout lookAllLayout = (LinearLayout) convertView.findViewById(R.id.ll_look_all);
		final String content = iWantKnow.getIwantContent();
		contentTv.setText(Html.fromHtml(content));
		// Worked threshold: a 150-character post is cut to characters 0 to 149 plus "......" and
		// shows the bar, while a 149-character post is shown whole.
		if(content.length()>=150){
			contentTv.setTag(R.id.tv_wantknow_content, false);//设置成缩略了
			contentTv.setText(Html.fromHtml(content.subSequence(0, 150)+"......"));
			((TextView)lookAllLayout.findViewById(R.id.tv_look_all)).setText(R.string.look_all);
			((ImageView)lookAllLayout.findViewById(R.id.iv_look_all)).setImageResource(R.drawable.ic_launch);
			lookAllLayout.setVisibility(View.VISIBLE);
			// Both listeners read the tag at click time rather than a captured flag, so clicking
			// either view flips the same shared state.
			contentTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A null tag marks short content, so listeners left on a recycled view by a
					// former long row do nothing.
					if(contentTv.getTag(R.id.tv_wantknow_content) != null){
						boolean showAll = (Boolean) contentTv.getTag(R.id.tv_wantknow_content);
						if(showAll){
							contentTv.setTag(R.id.tv_wantknow_content, false);//设置成缩略了
							contentTv.setText(Html.fromHtml(content.subSequence(0, 150)+"......"));
							((TextView)lookAllLayout.findViewById(R.id.tv_look_all)).setText(R.string.look_all);
							((ImageView)lookAllLayout.findViewById(R.id.iv_look_all)).setImageResource(R.drawable.ic_launch);
						}else{
							contentTv.setTag(R.id.tv_wantknow_content, true);//设置成全部显示了
							contentTv.setText(Html.fromHtml(content));
							((TextView)lookAllLayout.findViewById(R.id.tv_look_all)).setText(R.string.pack_up);
							((ImageView)lookAllLayout.findViewById(R.id.iv_look_all)).setImageResource(R.drawable.ic_packup);
						}
					}
				}
			});
			lookAllLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(contentTv.getTag(R.id.tv_wantknow_content) != null){
						boolean showAll = (Boolean) contentTv.getTag(R.id.tv_wantknow_content);
						if(showAll){
							contentTv.setTag(R.id.tv_wantknow_content, false);//设置成缩略了
							contentTv.setText(Html.fromHtml(content.subSequence(0, 150)+"......"));
							((TextView)lookAllLayout.findViewById(R.id.tv_look_all)).setText(R.string.look_all);
							((ImageView)lookAllLayout.findViewById(R.id.iv_look_all)).setImageResource(R.drawable.ic_launch);
						}else{
							contentTv.setTag(R.id.tv_wantknow_content, true);//设置成全部显示了
							contentTv.setText(Html.fromHtml(content));
							((TextView)lookAllLayout.findViewById(R.id.tv_look_all)).setText(R.string.pack_up);
							((ImageView)lookAllLayout.findViewById(R.id.iv_look_all)).setImageResource(R.drawable.ic_packup);
						}
					}
				}
			});
		}else{
			// Clearing the tag makes any inherited listeners inert, and INVISIBLE hides the bar
			// while keeping its space in the row layout.
			contentTv.setTag(R.id.tv_wantknow_content, null);
			lookAllLayout.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	
	/**
	 * Caches the row's views found at inflate time so rebinding a recycled row skips those
	 * lookups.
	 */
	private class ViewHolder{
		private TextView timeText,zanText;
		private cynerel.text.TextView contentText;
	}
}
