/*
 * Backs the list of past articles, and each row shows a bold title, publish time, praise and
 * comment counts with string-resource suffixes, and an intro image loaded by the shared image
 * loader. Batches are appended at the foot, or prepended at the head after dropping the article
 * whose id matches the value stored under "today_article_id". getView binds each row from the
 * single backing list.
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
import com.cynerel.daily.know.utils.StorageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class PreviousListAdapter extends BaseAdapter {
	private List<ArticleDomain> list = new ArrayList<ArticleDomain>();
	private Context mContext;
	private ImageLoader mImageLoader;
	/**
	 * Built once and reused for every row: the placeholder shows while loading, for an empty URI
	 * and on failure, and images are cached in memory and on disk and decoded as RGB_565 at two
	 * bytes per pixel.
	 */
	private DisplayImageOptions options;
	public PreviousListAdapter(Context mContext){
		this.mContext = mContext;
		mImageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.pic_unload)
				.showImageForEmptyUri(R.drawable.pic_unload)
				.showImageOnFail(R.drawable.pic_unload)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();
	}
	
	public void addListFoot(List<ArticleDomain> list){
		this.list.addAll(list);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Only changes the list; it does not notify the view, so the list refreshes on a later add.
	 */
	public void clear() {
		list.clear();
	}
	
	/**
	 * Filters into a new list, leaving the caller's list unchanged; e.g. ids A, T, B with stored
	 * id T puts A, B at the top. Only head additions are filtered, and addListFoot adds
	 * everything.
	 */
	public void addListHead(List<ArticleDomain> list){
		List<ArticleDomain> articleDomains = new ArrayList<ArticleDomain>();
		String todayArticleId = StorageUtils.getStringShareValue(mContext, "today_article_id");
		for(ArticleDomain article : list){
			String articleId = article.getArticleId();
			// The stored id is the receiver of equals, so it must be present; an article with a
			// null id is kept, since equals(null) is false.
			if(!todayArticleId.equals(articleId)){
				articleDomains.add(article);
			}
		}
		this.list.addAll(0,articleDomains);
		this.notifyDataSetChanged();
	}
	
	public List<ArticleDomain> getList(){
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
		// The position doubles as the id, so ids shift after a head insertion.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Typeface and fake bold are applied only when a row is inflated, since a recycled row
		// keeps them.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_previous_list_item, null);
			holder = new ViewHolder();
			holder.previousImg = (ImageView) convertView.findViewById(R.id.iv_previous);
			holder.titleText = (TextView) convertView.findViewById(R.id.tv_article_title);
			holder.titleText.setTypeface(ZhidaoApplication.typeface);
			holder.titleText.getPaint().setFakeBoldText(true); 
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_article_time);
			holder.timeText.setTypeface(ZhidaoApplication.typeface);
			holder.zanText = (TextView) convertView.findViewById(R.id.tv_article_zan);
			holder.zanText.setTypeface(ZhidaoApplication.typeface);
			holder.commentText = (TextView) convertView.findViewById(R.id.tv_article_comment);
			holder.commentText.setTypeface(ZhidaoApplication.typeface);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		String timeFormat = DateHelper.dateToString(list.get(position).getArticlePublishTime(), "yyyy-MM-dd HH:mm:ss");
		holder.titleText.setText(list.get(position).getArticleTitle());
		holder.timeText.setText(timeFormat);
		holder.zanText.setText(list.get(position).getArticlePraiseNum()+mContext.getString(R.string.zan));
		holder.commentText.setText(list.get(position).getArticleCommentNum()+mContext.getString(R.string.comment));
		// Every bind calls displayImage, so a recycled row first shows the stub placeholder and
		// then the image for its new article.
		mImageLoader.displayImage(list.get(position).getArticleIntroImg(), holder.previousImg, options);
		return convertView;
	}
	/**
	 * Caches the row's image and four text views found at inflate time.
	 */
	private class ViewHolder{
		private ImageView previousImg;
		private TextView timeText,titleText,zanText,commentText;
	}
}
