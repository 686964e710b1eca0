/*
 * Feeds a list view with article rows: title, publish time as a full date and time, praise and
 * comment counts with their labels, and an intro image loaded by ImageLoader. Callers add articles
 * at the head or the foot, which notifies the view, and getView reuses rows through a ViewHolder.
 */
package com.cynerel.daily.know.db.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerel.daily.know.R;
import com.cynerel.daily.know.domain.ArticleDomain;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.utils.DateHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * @discpription article适配器
 * 
 */
public class MyFavoritesListAdapter extends BaseAdapter {

	private Context mContext;
	private List<ArticleDomain> list = new ArrayList<ArticleDomain>();
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;

	public MyFavoritesListAdapter(Context context) {
		this.mContext = context;
		mImageLoader = ImageLoader.getInstance();
		// All three fallback cases (loading, empty URI and failed load) show pic_unload. Images
		// are cached in memory and on disk and decoded as RGB_565, which uses two bytes per pixel.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.pic_unload)
				.showImageForEmptyUri(R.drawable.pic_unload)
				.showImageOnFail(R.drawable.pic_unload).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).build();
	}

	public void addListFoot(List<ArticleDomain> list) {
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	public void addListHead(List<ArticleDomain> list) {
		this.list.addAll(0, list);
		notifyDataSetChanged();
	}

	/**
	 * Clears without notifying the view. Follow with an add call or notifyDataSetChanged to
	 * refresh it.
	 */
	public void clear() {
		list.clear();
	}

	public List<ArticleDomain> getList() {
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
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.fragment_myfavorites_list_item, null);
			holder = new ViewHolder();
			holder.articleImg = (ImageView) convertView
					.findViewById(R.id.iv_article);
			holder.titleText = (TextView) convertView
					.findViewById(R.id.tv_article_title);
			// Typefaces are set only when a row is inflated, because a recycled row keeps them.
			holder.titleText.setTypeface(ZhidaoApplication.typeface);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.tv_article_time);
			holder.timeText.setTypeface(ZhidaoApplication.typeface);
			holder.zanText = (TextView) convertView
					.findViewById(R.id.tv_article_zan);
			holder.zanText.setTypeface(ZhidaoApplication.typeface);
			holder.commentText = (TextView) convertView
					.findViewById(R.id.tv_article_comment);
			holder.commentText.setTypeface(ZhidaoApplication.typeface);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
        ArticleDomain article = list.get(position);
        // The pattern gives a four-digit year, a two-digit month and day, and 24-hour time with
        // seconds.
        String timeFormat = DateHelper.dateToString(article.getArticlePublishTime(),"yyyy-MM-dd HH:mm:ss");
        // init the view
        holder.titleText.setText(article.getArticleTitle());
		holder.timeText.setText(timeFormat);
		// The count is joined straight to the label text with no space between, for example 12
		// followed by the zan string's text.
		holder.zanText.setText(article.getArticlePraiseNum() + mContext.getString(R.string.zan));
		holder.commentText.setText(article.getArticleCommentNum() + mContext.getString(R.string.comment));
		// The load runs on every bind, and the stub image shows until the bitmap arrives.
		mImageLoader.displayImage(list.get(position).getArticleIntroImg(), holder.articleImg, options);

		return convertView;
	}

	private class ViewHolder {

		private ImageView articleImg;

		private TextView titleText;

		private TextView timeText;

		private TextView zanText;

		private TextView commentText;

	}
}
