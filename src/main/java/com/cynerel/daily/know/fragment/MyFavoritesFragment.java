/*
 * Lists the articles stored with favourite status 1 in a pull-to-refresh list and opens an
 * article's detail screen when a row is tapped. The list is filled once in initUI, filled again in
 * full when a FavObject event arrives, and extended by a second query when the last row comes into
 * view. A loading footer is added and removed around each load, and an empty view shows when there
 * are no favourites.
 */
package com.cynerel.daily.know.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cynerel.daily.know.ArticleDetailActivity;
import com.cynerel.daily.know.R;
import com.cynerel.daily.know.db.adapter.MyFavoritesListAdapter;
import com.cynerel.daily.know.db.helper.ArticleManager;
import com.cynerel.daily.know.domain.ArticleDomain;
import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FavObject;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MyFavoritesFragment extends Fragment implements
		GlobalInterface, PullToRefreshBase.OnLastItemVisibleListener {

	private static final String TAG = "MyFavoritesFragment";

	private PullToRefreshListView favotitesListView;
	private MyFavoritesListAdapter adapter;
	/**
	 * footview is the loading row under the list; it is removed once rows are loaded and added
	 * again while more are being fetched.
	 */
	private View emptyView, footview;
	private List<ArticleDomain> favList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_myfavorites, null);

		initUI(view);
		setFontInGloble();

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	private void initUI(View view) {
		favotitesListView = (PullToRefreshListView) view
				.findViewById(R.id.lv_myfavorites);
		footview = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_footview, null);
		// The footer is added before setAdapter is called on the list.
		favotitesListView.getRefreshableView().addFooterView(footview);
		adapter = new MyFavoritesListAdapter(getActivity());
		favotitesListView.setAdapter(adapter);
		favotitesListView
				.setOnItemClickListener(new FavoritesListItemClickListener());
		favotitesListView.setOnLastItemVisibleListener(this);
		// Status 1 selects favourite articles; a null or empty result leaves the footer in place
		// and lets the empty view show.
		favList = ArticleManager.getInstance(getActivity())
				.getArticleByFavStatus(1);
		if (favList != null && favList.size() != 0) {
			adapter.addListFoot(favList);
			favotitesListView.getRefreshableView().removeFooterView(footview);
		}
		emptyView = LayoutInflater.from(getActivity()).inflate(
				R.layout.exception_no_fav_layout, null);
		favotitesListView.setEmptyView(emptyView);
	}

	private void setFontInGloble() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus 消息监听接口
	 * 
	 * @param mode
	 */
	@Override
	public void onEventMainThread(ReadMode mode) {

	}

	/**
	 * EventBus 消息监听接口
	 * 
	 * @param font
	 */
	@Override
	public void onEventMainThread(FontSize font) {

	}

	/**
	 * EventBus 消息监听接口
	 * 
	 * @param exit
	 */
	@Override
	public void onEventMainThread(Exit exit) {

	}

	/**
	 * EventBus 消息监听接口
	 * 
	 * @param favObject
	 */
	public void onEventMainThread(FavObject favObject) {
		// Rebuilds the whole list from storage when favourites change; the adapter's list is
		// emptied first, so the new rows are not added to the old ones.
		List<ArticleDomain> list = ArticleManager.getInstance(getActivity())
				.getArticleByFavStatus(1);
		adapter.getList().clear();
		if (list == null || list.size() == 0) {
			// With no favourites left, only the refresh is needed, and the empty view takes over.
			adapter.notifyDataSetChanged();
		} else {
			adapter.addListFoot(list);
			favotitesListView.getRefreshableView().removeFooterView(footview);
		}
	}

	/**
	 * 事件监听类
	 */
	private class FavoritesListItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row position is taken as one ahead of the adapter index, so 1 is subtracted
			// before the lookup.
			ArticleDomain articleDomain = (ArticleDomain) adapter
					.getItem(position - 1);
			Intent intent = new Intent(getActivity(),
					ArticleDetailActivity.class);
			// The detail screen gets the author, id, title, intro text and intro image URL as
			// extras.
			intent.putExtra("author", articleDomain.getArticleAuthor());
			intent.putExtra("articleId", articleDomain.getArticleId());
			intent.putExtra("title", articleDomain.getArticleTitle());
			intent.putExtra("introText", articleDomain.getArticleIntro());
			intent.putExtra("imageUrl", articleDomain.getArticleIntroImg());
			startActivity(intent);
		}

	}

	@Override
	public void onLastItemVisible() {
		List<ArticleDomain> list = adapter.getList();
		// Fewer than 10 rows is treated as having nothing more to fetch, so the footer is removed
		// and no query runs.
		if (list != null && list.size() < 10) {
			favotitesListView.getRefreshableView().removeFooterView(footview);
		} else {
			favotitesListView.getRefreshableView().addFooterView(footview);
			// Paging is keyed on the last row's publish time: with 10 rows, the 10th row's time is
			// passed with status 1 to fetch the next favourites.
			String publishTime = list.get(list.size() - 1).getArticlePublishTime();
			List<ArticleDomain> moreFavList = ArticleManager.getInstance(getActivity()).getMoreFavArticleListByTimeAndStatu(publishTime, 1);
			if (moreFavList != null && moreFavList.size() > 0) {
				adapter.addListFoot(moreFavList);
				favotitesListView.getRefreshableView().removeFooterView(
						footview);
			} else {
				// An empty next page shows a short "no more data" toast and removes the footer.
				ToastUtils.showShort(getActivity(), R.string.no_more_data);
				favotitesListView.getRefreshableView().removeFooterView(
						footview);
			}
			
		}
	}

}
