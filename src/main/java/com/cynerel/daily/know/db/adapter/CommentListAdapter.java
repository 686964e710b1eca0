/*
 * Feeds a list view with comment rows, each showing a name, a relative time from
 * DateHelper.timeLogic, an avatar chosen by a numeric icon code, and the body parsed as HTML. The
 * add methods fill the backing list and notify the view, and getView binds rows through a recycled
 * ViewHolder. Bodies of 150 characters or more start cut short, with a toggle that expands and
 * collapses them. That state is a tag on the text view, not on the data, so it resets each time a
 * row is bound.
 */
package com.cynerel.daily.know.db.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynerel.daily.know.R;
import com.cynerel.daily.know.domain.CommentDomain;
import com.cynerel.daily.know.utils.DateHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import cynerel.text.Html;
import cynerel.text.util.TypefaceLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * @discpription 评论列表适配器
 * 
 */
public class CommentListAdapter extends BaseAdapter {

	private Context mContext;
	private List<CommentDomain> list = new ArrayList<CommentDomain>();
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;
	private Typeface mTypeface;

	public CommentListAdapter(Context context) {
		this.mContext = context;
		mImageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.bg_default)
				.showImageForEmptyUri(R.drawable.bg_default)
				.showImageOnFail(R.drawable.bg_default).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).build();
		// typeface
		TypefaceLoader mTFLoader = TypefaceLoader.getInstance(context);
		// Looked up once from TypefaceLoader's cache, keyed by the type_face string, and applied
		// to every row's name, time and body.
		mTypeface = mTFLoader.getTypefaceCache().get(
				context.getString(R.string.type_face));
	}

	public void addListFoot(List<CommentDomain> list) {
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Empties the list without calling notifyDataSetChanged, so the view refreshes only when a
	 * later add or notify follows.
	 */
	public void clear() {
		list.clear();
	}

	/**
	 * Inserts the whole batch at index 0 and keeps its order, so adding [a, b] to [c] gives [a, b,
	 * c].
	 */
	public void addListHead(List<CommentDomain> list) {
		this.list.addAll(0, list);
		notifyDataSetChanged();
	}

	public void addHeadComment(CommentDomain comment) {
		list.add(0, comment);
		notifyDataSetChanged();
	}

	/**
	 * Returns the live backing field. Changes made through it skip notifyDataSetChanged.
	 */
	public List<CommentDomain> getList() {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.comment_list_item, null);
			holder.headImg = (ImageView) convertView
					.findViewById(R.id.iv_small_head);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.tv_name);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.tv_comment_time);
			holder.commentText = (cynerel.text.TextView) convertView
					.findViewById(R.id.tv_comment_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CommentDomain commentDomain = list.get(position);
		//name
        holder.nameText.setTypeface(mTypeface);
        holder.nameText.setText(commentDomain.getCommentUser());
        //time
        holder.timeText.setTypeface(mTypeface);
        holder.timeText.setText(DateHelper.timeLogic(commentDomain.getCommentTime()));
        // holder.commentText is the same view that contentTv finds below by the same id, so its
        // text is set again there, and the last setText decides what shows.
        holder.commentText.setText(commentDomain.getCommentContent());
        holder.commentText.setTypeface(mTypeface);
        //按HTML解析评论内容
        holder.commentText.setLineSpacing(0f, 1.4f);
        holder.commentText.setText(Html.fromHtml(commentDomain.getCommentContent()));
        //head img
        int simple_avatar_id = Integer.valueOf(commentDomain.getCommentIcon());
        holder.headImg.setTag(simple_avatar_id);
        // The placeholder goes in first so that a code outside 0 to 4 keeps it and a recycled row
        // never shows the previous avatar.
        holder.headImg.setImageResource(R.drawable.headphoto_unlogin_small);
        // The tag was set just above to this same value, so the check passes and the switch runs.
        if (holder.headImg.getTag() != null
				&& holder.headImg.getTag().equals(simple_avatar_id)) {
            switch (simple_avatar_id) {
            case 0:
            	holder.headImg.setImageResource(R.drawable.headphoto_unlogin_small);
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
            }
        }
        // check more
		final cynerel.text.TextView contentTv = (cynerel.text.TextView) convertView
				.findViewById(R.id.tv_comment_text);
		final LinearLayout lookAllLayout = (LinearLayout) convertView
				.findViewById(R.id.ll_look_all);
		final String content = commentDomain.getCommentContent();
		contentTv.setTypeface(mTypeface);
		contentTv.setText(Html.fromHtml(content));
		// Example: a 200-character body shows characters 0 to 149 plus "......", with the look-all
		// row visible and the tag false (collapsed). A 149-character body takes the else branch
		// and shows in full.
		if (content.length() >= 150) {
			contentTv.setTag(R.id.tv_comment_text, false);
			contentTv.setText(Html
					.fromHtml(content.subSequence(0, 150) + "......"));
			((TextView) lookAllLayout.findViewById(R.id.tv_look_all))
					.setText(R.string.look_all);
			((ImageView) lookAllLayout.findViewById(R.id.iv_look_all))
					.setImageResource(R.drawable.ic_launch);
			lookAllLayout.setVisibility(View.VISIBLE);
			contentTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// When this view is recycled for a short comment, the listener stays attached,
					// but that branch sets the tag to null, so this check makes the click do
					// nothing there.
					if (contentTv.getTag(R.id.tv_comment_text) != null) {
					    // 点击查看更多
						boolean showAll = (Boolean) contentTv
								.getTag(R.id.tv_comment_text);
						// true means the full text is showing, so a click cuts it back to 150
						// characters. false expands it and switches the label and icon to pack-up.
						if (showAll) {
							contentTv.setTag(R.id.tv_comment_text, false);
							contentTv.setText(Html.fromHtml(content.subSequence(
									0, 150) + "......"));
							((TextView) lookAllLayout
									.findViewById(R.id.tv_look_all))
									.setText(R.string.look_all);
							((ImageView) lookAllLayout
									.findViewById(R.id.iv_look_all))
									.setImageResource(R.drawable.ic_launch);
						} else {
							contentTv.setTag(R.id.tv_comment_text, true);
							contentTv.setText(Html.fromHtml(content));
							((TextView) lookAllLayout
									.findViewById(R.id.tv_look_all))
									.setText(R.string.pack_up);
							((ImageView) lookAllLayout
									.findViewById(R.id.iv_look_all))
									.setImageResource(R.drawable.ic_packup);
						}

					}
				}
			});
			// The look-all row runs the same toggle as the text, so tapping either one expands or
			// collapses the body.
			lookAllLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 点击查看更多
					if (contentTv.getTag(R.id.tv_comment_text) != null) {
						boolean showAll = (Boolean) contentTv
								.getTag(R.id.tv_comment_text);
						if (showAll) {
							contentTv.setTag(R.id.tv_comment_text, false);
							contentTv.setText(Html.fromHtml(content.subSequence(
									0, 150) + "......"));
							((TextView) lookAllLayout
									.findViewById(R.id.tv_look_all))
									.setText(R.string.look_all);
							((ImageView) lookAllLayout
									.findViewById(R.id.iv_look_all))
									.setImageResource(R.drawable.ic_launch);
						} else {
							contentTv.setTag(R.id.tv_comment_text, true);
							contentTv.setText(Html.fromHtml(content));
							((TextView) lookAllLayout
									.findViewById(R.id.tv_look_all))
									.setText(R.string.pack_up);
							((ImageView) lookAllLayout
									.findViewById(R.id.iv_look_all))
									.setImageResource(R.drawable.ic_packup);
						}
					}
				}
			});
		} else {
			contentTv.setTag(R.id.tv_comment_text, null);
			// INVISIBLE rather than GONE keeps the space the look-all row takes in the layout.
			lookAllLayout.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * Holds the views found at first inflation so recycled rows skip findViewById. It is stored as
	 * the row view's tag.
	 */
	private class ViewHolder {

		private ImageView headImg;

		private TextView nameText;

		private TextView timeText;

		private cynerel.text.TextView commentText;

	}
}
