/*
 * Shows a month grid built from the article database. initData groups articles by the first ten
 * characters of their publish time. MonthAdapter maps each grid position to a day of the displayed
 * month and looks that day up in the map. The previous and next buttons shift month by one and
 * redraw, and tapping a highlighted day opens ArticleDetailActivity with that article's extras.
 */
package com.cynerel.daily.know;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cynerel.daily.know.db.helper.ArticleManager;
import com.cynerel.daily.know.domain.ArticleDomain;
import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 日历：按月显示，有文章的日期可点击打开当天的文章
 */
public class CalendarActivity extends Activity implements GlobalInterface, View.OnClickListener {

	/**
	 * Page name sent to MobclickAgent in onResume and onPause.
	 */
	private static final String TAG = "CalendarActivity";

	private ImageButton preMonthBtn, nextMonthBtn, closeBtn;
	private TextView currentMonthText;
	private GridView calendarGridView;
	private MonthAdapter adapter;

	// 当前显示的月份（该月1日）
	private Calendar month = Calendar.getInstance();
	// yyyy-MM-dd -> 当天的文章（同一天有多篇时取发布最晚的）
	private Map<String, ArticleDomain> articleMap = new HashMap<String, ArticleDomain>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_calendar);
		EventBus.getDefault().register(this);
		initUI();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	private void initUI() {
		preMonthBtn = (ImageButton) findViewById(R.id.btnPreMonth);
		nextMonthBtn = (ImageButton) findViewById(R.id.btnNextMonth);
		closeBtn = (ImageButton) findViewById(R.id.btnClose);
		currentMonthText = (TextView) findViewById(R.id.tvCurrentMonth);
		calendarGridView = (GridView) findViewById(R.id.vp_calendar);

		preMonthBtn.setOnClickListener(this);
		nextMonthBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);

		currentMonthText.getPaint().setTypeface(ZhidaoApplication.typeface);

		adapter = new MonthAdapter();
		calendarGridView.setAdapter(adapter);
		calendarGridView.setOnItemClickListener(new DayClickListener());
	}

	private void initData() {
		List<ArticleDomain> list = ArticleManager.getInstance(this).getAllArticlesForCalendar();
		if (list != null) {
			for (ArticleDomain article : list) {
				String time = article.getArticlePublishTime();
				// Skips entries without at least a yyyy-MM-dd prefix, since the day key is the
				// first ten characters.
				if (time == null || time.length() < 10) {
					continue;
				}
				String day = time.substring(0, 10);
				ArticleDomain old = articleMap.get(day);
				// Keeps the later article using plain string comparison, which follows time order
				// only while every publish time uses the same zero-padded format. When the two
				// strings are equal, the first article stays.
				if (old == null || old.getArticlePublishTime().compareTo(time) < 0) {
					articleMap.put(day, article);
				}
			}
		}
		// getOffset reads month's DAY_OF_WEEK, so month must sit on day 1. Adding whole months to
		// the 1st keeps it on the 1st, so the month buttons preserve this.
		month.set(Calendar.DAY_OF_MONTH, 1);
		showMonth();
	}

	private void showMonth() {
		// Locale.US keeps the formatted digits ASCII whatever the device locale is.
		currentMonthText.setText(new SimpleDateFormat("yyyy-MM", Locale.US).format(month.getTime()));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPreMonth:
			month.add(Calendar.MONTH, -1);
			showMonth();
			break;
		case R.id.btnNextMonth:
			month.add(Calendar.MONTH, 1);
			showMonth();
			break;
		case R.id.btnClose:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onEventMainThread(Exit event) {
		finish();
	}

	@Override
	public void onEventMainThread(FontSize event) {

	}

	@Override
	public void onEventMainThread(ReadMode event) {

	}

	/**
	 * 有文章的日期打开文章详情，其余不处理
	 */
	private class DayClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ArticleDomain article = (ArticleDomain) adapter.getItem(position);
			// Blank cells and days without an article return null, and the tap does nothing.
			if (article == null) {
				return;
			}
			Intent intent = new Intent(CalendarActivity.this, ArticleDetailActivity.class);
			intent.putExtra("articleId", article.getArticleId());
			intent.putExtra("title", article.getArticleTitle());
			intent.putExtra("introText", article.getArticleIntro());
			intent.putExtra("imageUrl", article.getArticleIntroImg());
			intent.putExtra("author", article.getArticleAuthor());
			intent.putExtra("linkId", article.getLindId());
			startActivity(intent);
		}
	}

	/**
	 * 一个月的格子：月初前按星期几空出（周日为第一列），之后是1日到月末
	 */
	private class MonthAdapter extends BaseAdapter {

		private int getOffset() {
			// Calendar.SUNDAY is 1, so a month that starts on Sunday gets offset 0, and one that
			// starts on Wednesday (4) gets 3 blank cells.
			return month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		}

		// position对应的日期，空格返回0
		private int getDay(int position) {
			// Example: with offset 3, position 3 gives day 1, and positions 0 to 2 give 0, which
			// marks a blank cell.
			int day = position - getOffset() + 1;
			return day < 1 ? 0 : day;
		}

		@Override
		public int getCount() {
			// Leading blanks plus the month's length: an offset of 3 and 31 days give 34 cells,
			// with no trailing blanks.
			return getOffset() + month.getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		@Override
		public Object getItem(int position) {
			int day = getDay(position);
			if (day == 0) {
				return null;
			}
			// Calendar months are zero-based, hence the +1. This key must match the yyyy-MM-dd
			// prefix built in initData, or no day is highlighted.
			String key = String.format(Locale.US, "%04d-%02d-%02d", month.get(Calendar.YEAR),
					month.get(Calendar.MONTH) + 1, day);
			return articleMap.get(key);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled cell when there is one; a new cell is built in code with a
			// minimum height of 40 dp.
			TextView dayText = (TextView) convertView;
			if (dayText == null) {
				dayText = new TextView(CalendarActivity.this);
				dayText.setGravity(Gravity.CENTER);
				dayText.setTextSize(16);
				dayText.setMinHeight((int) (40 * getResources().getDisplayMetrics().density));
				dayText.setTypeface(ZhidaoApplication.typeface);
			}
			int day = getDay(position);
			dayText.setText(day == 0 ? "" : String.valueOf(day));
			// Both branches set the background and the text color, because a recycled cell still
			// carries the previous day's style.
			if (getItem(position) != null) {
				dayText.setBackgroundResource(R.drawable.small_circle);
				dayText.setTextColor(getResources().getColor(R.color.white));
			} else {
				dayText.setBackgroundDrawable(null);
				dayText.setTextColor(getResources().getColor(R.color.canlendar_text_color));
			}
			return dayText;
		}
	}
}
