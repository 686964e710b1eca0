/*
 * Backs the main "want know" feed, and each row shows the author name, time, an avatar picked from
 * a numeric icon code, the praise count and state, and HTML content. Long content can be collapsed
 * and expanded from the content view or the look-all bar. On a tap on the like icon or bar the
 * adapter only reports the row position to the registered ZanOnClickListener. The entry itself is
 * edited, with a redraw, through changePraiseStatu and changePraiseNum. Content text size is read
 * from the "MfontSize" shared value on every bind.
 */
package com.cynerel.daily.know.db.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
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
import com.cynerel.daily.know.utils.LogUtils;
import com.cynerel.daily.know.utils.StorageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import cynerel.text.Html;

import java.util.ArrayList;
import java.util.List;

public class WantKnowListAdapter extends BaseAdapter {
	private List<IWantKnowDomain> list = new ArrayList<IWantKnowDomain>();
	private ImageLoader mImageLoader;
	private Context mContext;
	private DisplayImageOptions options;
	/**
	 * Null until setZanOnClickListener is called, and like taps are ignored while it is null.
	 */
	private ZanOnClickListener zanOnClickListener;

	public WantKnowListAdapter(Context mContext){
		this.mContext = mContext;
		mImageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.bg_default)
				.showImageForEmptyUri(R.drawable.bg_default)
				.showImageOnFail(R.drawable.bg_default)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();
	}
	
	/**
	 * Position indexes the current list, so it must be taken before any head insertion shifts the
	 * rows.
	 */
	public void changePraiseStatu(int position,boolean isPraised){
		list.get(position).setPraised(isPraised);
		notifyDataSetChanged();
	}
	/**
	 * inc 0 means a praise was withdrawn and any other value means one was added, and the step is
	 * one whatever inc is; e.g. a count of 5 becomes 4 with inc 0 and 6 with inc 1 or -1.
	 */
	public void changePraiseNum(int position,int inc){
		int result;
		if(inc == 0){// 0代表赞取消了，所以要减
			result = list.get(position).getIwantPraiseNum()-1;
		}else{
			result = list.get(position).getIwantPraiseNum()+1;
		}
		list.get(position).setIwantPraiseNum(result);
		notifyDataSetChanged();
	}
	
	public boolean getPraiseStatu(int position){
		return list.get(position).isPraised();
	}
	
	/**
	 * Only empties the list; it does not notify the view.
	 */
	public void clear() {
		list.clear();
	}
	
	/**
	 * Clears every entry's praised flag in one pass, then redraws once.
	 */
	public void resetPraiseStatu(){
		for(IWantKnowDomain d : list){
			d.setPraised(false);
		}
		this.notifyDataSetChanged();
	}

	public void addHead(IWantKnowDomain iwant) {
		list.add(0, iwant);
		notifyDataSetChanged();
	}

	public void addListFoot(List<IWantKnowDomain> list) {
		this.list.addAll(list);
		this.notifyDataSetChanged();
	}

	public void addListHead(List<IWantKnowDomain> list) {
		this.list.addAll(0, list);
		this.notifyDataSetChanged();
	}

	public List<IWantKnowDomain> getList() {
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
		// The position doubles as the id, so ids shift after head insertions.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up and given the app typeface only on inflate; recycled rows reuse the
		// holder from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.fragment_wantknow_top_list_item, null);
			holder = new ViewHolder();
			holder.headImg = (ImageView) convertView
					.findViewById(R.id.iv_small_head);
			holder.zanImg = (ImageView) convertView.findViewById(R.id.iv_like);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
			holder.nameText.setTypeface(ZhidaoApplication.typeface);
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_date);
			holder.timeText.setTypeface(ZhidaoApplication.typeface);
			holder.zanText = (TextView) convertView.findViewById(R.id.tv_like);
			holder.zanText.setTypeface(ZhidaoApplication.typeface);
			holder.commentText = (cynerel.text.TextView) convertView
					.findViewById(R.id.tv_comment_text);
			holder.commentText.setTypeface(ZhidaoApplication.typeface);
			holder.moreLayout = (LinearLayout) convertView.findViewById(R.id.ll_look_all);
			holder.zanLayout = (LinearLayout) convertView.findViewById(R.id.ll_zan);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A missing name or time is shown empty, so a recycled row never keeps the text of the row
		// it showed before.
		IWantKnowDomain iwant = list.get(position);
		if (iwant.getIwantUser() != null) {
			holder.nameText.setText(iwant.getIwantUser());
		} else {
			holder.nameText.setText("");
		}
		if (iwant.getIwantTime() != null) {
			String timeFormat = DateHelper.timeLogic(iwant.getIwantTime());
			holder.timeText.setText(timeFormat);
		} else {
			holder.timeText.setText("");
		}
		// Concatenating with "" turns the int count into text.
		holder.zanText.setText(iwant.getIwantPraiseNum() + "");
		// Code 0 is used when the icon string is null or empty; a non-numeric string makes
		// Integer.valueOf throw NumberFormatException.
		int simple_avatar_id = 0;
		if(!TextUtils.isEmpty(iwant.getIwantIcon())){
			simple_avatar_id = Integer.valueOf(iwant.getIwantIcon());
		}
		holder.headImg.setTag(simple_avatar_id);
		// The placeholder is set first, so codes outside 0 to 4 fall to the default branch and
		// keep it; e.g. "3" shows the blue head and "7" the placeholder.
		holder.headImg.setImageResource(R.drawable.headphoto_unlogin_small);
		if (holder.headImg.getTag() != null
				&& holder.headImg.getTag().equals(simple_avatar_id)) {
			switch (simple_avatar_id) {
			case 0:
				holder.headImg
						.setImageResource(R.drawable.headphoto_unlogin_small);
				break;
			case 1:
				holder.headImg.setImageResource(R.drawable.ic_head_red);
				break;
			case 2:
				holder.headImg.setImageResource(R.drawable.ic_head_yellow);
				break;
			case 3:
				holder.headImg.setImageResource(R.drawable.ic_head_blue);
				break;
			case 4:
				holder.headImg.setImageResource(R.drawable.ic_head_green);
				break;
			default:
				break;
			}
		}
		// Both branches set the icon, the bar background and the count colour, so a recycled row
		// never keeps the other praise state.
		if(iwant.isPraised()){
			holder.zanImg.setImageResource(R.drawable.like_on);
			holder.zanLayout.setBackgroundResource(R.drawable.like_bg_on);
			holder.zanText.setTextColor(Color.parseColor("#ffffff"));
		}else{
			holder.zanImg.setImageResource(R.drawable.like_off);
			holder.zanLayout.setBackgroundResource(R.drawable.like_bg_off);
			holder.zanText.setTextColor(Color.parseColor("#8b572a"));
		}
		// Listeners are replaced on every bind and capture this call's final position, so a
		// recycled view reports the row it now shows.
		holder.zanImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(zanOnClickListener != null) zanOnClickListener.zanOnClick(position);
			}
		});
		holder.zanLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(zanOnClickListener != null) zanOnClickListener.zanOnClick(position);
			}
		});
		final cynerel.text.TextView contentTv = (cynerel.text.TextView) convertView.findViewById(R.id.tv_comment_text);
		contentTv.setTypeface(ZhidaoApplication.typeface);
		final LinearLayout lookAllLayout = (LinearLayout) convertView.findViewById(R.id.ll_look_all);
		final String content = iwant.getIwantContent();
		contentTv.setText(Html.fromHtml(content));
		int fontSize = StorageUtils.getIntShareValue(mContext, "MfontSize");
		// Paint.setTextSize takes pixels, so the stored value is applied as a raw pixel size.
		contentTv.getPaint().setTextSize(fontSize);//正文字号取自设置
		LogUtils.logi("content---->", content);
		// Same threshold as the other lists: 150 or more characters start collapsed to the first
		// 150 plus "......", with the look-all label and icon.
		if(content.length()>=150){
			contentTv.setTag(R.id.tv_comment_text, false);//设置成缩略了
			contentTv.setText(Html.fromHtml(content.subSequence(0, 150)+"......"));
			((TextView)lookAllLayout.findViewById(R.id.tv_look_all)).setText(R.string.look_all);
			((ImageView)lookAllLayout.findViewById(R.id.iv_look_all)).setImageResource(R.drawable.ic_launch);
			lookAllLayout.setVisibility(View.VISIBLE);
			contentTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag keyed by the content view's id holds the expanded flag: true
					// switches to the cut text with the look-all label, false to the full text
					// with the pack-up label.
					if(contentTv.getTag(R.id.tv_comment_text) != null){
						boolean showAll = (Boolean) contentTv.getTag(R.id.tv_comment_text);
						if(showAll){
							contentTv.setTag(R.id.tv_comment_text, false);//设置成缩略了
							contentTv.setText(Html.fromHtml(content.subSequence(0, 150)+"......"));
							((TextView)lookAllLayout.findViewById(R.id.tv_look_all)).setText(R.string.look_all);
							((ImageView)lookAllLayout.findViewById(R.id.iv_look_all)).setImageResource(R.drawable.ic_launch);
						}else{
							contentTv.setTag(R.id.tv_comment_text, true);//设置成全部显示了
							contentTv.setText(Html.fromHtml(content));
							((TextView)lookAllLayout.findViewById(R.id.tv_look_all)).setText(R.string.pack_up);
							((ImageView)lookAllLayout.findViewById(R.id.iv_look_all)).setImageResource(R.drawable.ic_packup);
						}
					}
				}
			});
			// The bar runs the same toggle on the same tag, so the two views always agree on the
			// row's state.
			lookAllLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(contentTv.getTag(R.id.tv_comment_text) != null){
						boolean showAll = (Boolean) contentTv.getTag(R.id.tv_comment_text);
						if(showAll){
							contentTv.setTag(R.id.tv_comment_text, false);//设置成缩略了
							contentTv.setText(Html.fromHtml(content.subSequence(0, 150)+"......"));
							((TextView)lookAllLayout.findViewById(R.id.tv_look_all)).setText(R.string.look_all);
							((ImageView)lookAllLayout.findViewById(R.id.iv_look_all)).setImageResource(R.drawable.ic_launch);
						}else{
							contentTv.setTag(R.id.tv_comment_text, true);//设置成全部显示了
							contentTv.setText(Html.fromHtml(content));
							((TextView)lookAllLayout.findViewById(R.id.tv_look_all)).setText(R.string.pack_up);
							((ImageView)lookAllLayout.findViewById(R.id.iv_look_all)).setImageResource(R.drawable.ic_packup);
						}
					}
				}
			});
		}else{
			// A null tag makes listeners left by a former long row inert, and INVISIBLE keeps the
			// bar's space in the layout.
			contentTv.setTag(R.id.tv_comment_text, null);
			lookAllLayout.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	
	private String handleHtmlContent(String content){
		String strResult = new String(new StringBuffer(Html.fromHtml(content)));
		if(strResult.contains("<br/>")){
			strResult = strResult.replace("<br/>", "");
		}
		return strResult;
	}

	/**
	 * Caches the row's views found at inflate time, including the two like tap targets.
	 */
	private class ViewHolder {
		private ImageView headImg, zanImg;
		private TextView nameText, timeText, zanText;
		private LinearLayout moreLayout,zanLayout;
		private cynerel.text.TextView commentText;
	}
	
	/**
	 * Callback for a tap on a row's like icon or bar, given that row's position in the current
	 * list.
	 */
	public interface ZanOnClickListener{
		public void zanOnClick(int position);
	}
	
	public void setZanOnClickListener(ZanOnClickListener zanOnClickListener){
		this.zanOnClickListener = zanOnClickListener;
	}
}
