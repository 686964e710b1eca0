/*
 * Builds fixed in-memory sample data for articles, comments and IWantKnow entries, plus a
 * four-item banner list, with no network or file access. Each list method follows the same
 * pattern. A private factory creates one entity with constant content, and the public method makes
 * ten of them, giving each a clock-based id and a publish time one day apart from the next. The
 * time and direction arguments decide where that ten-day window sits, either relative to now or to
 * a given date, imitating paging toward older or newer items.
 */
package com.cynerel.daily.know.utils;

import android.text.TextUtils;

import com.cynerel.daily.know.domain.AdDomain;
import com.cynerel.daily.know.domain.ArticleDomain;
import com.cynerel.daily.know.domain.CommentDomain;
import com.cynerel.daily.know.domain.IWantKnowDomain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 假数据
 */
public class TestData {
	
	/**
	 * 获取文章列表
	 * @param time 开始时间
	 * @param direction 加载方向(旧的/新的) 默认旧的
	 */
	public static List<ArticleDomain> getArticleList(String time, String direction) {
		// Always returns exactly ten articles. With an empty or null time the window ends at the
		// current instant. Otherwise time is read as a yyyy-MM-dd date: direction "new" gives the
		// ten days after it, and any other value gives the ten days before it. direction is only
		// read when time is non-empty, and there it must not be null because equals is called on
		// it.
		List<ArticleDomain> list = new ArrayList<ArticleDomain>();
		// This is 86,400,000 ms per day. The product fits in int before it is widened to long, so
		// adding it to the long timestamps below keeps all arithmetic in long.
		long oneDay = 1000 * 60 * 60 * 24;
		if(TextUtils.isEmpty(time)) {
			// With an empty time, item 1 is stamped with the current instant and each next item
			// one day earlier: now, now-1d, ..., now-9d.
			long date = System.currentTimeMillis();
			for(int i = 1; i <= 10; i++) {
				ArticleDomain article = getArticle();
				// The id is the clock reading plus the loop index, so within one call ids grow
				// with i as long as the clock does not go backward. The id has no link to the
				// publish time.
				article.setArticleId(""+(System.currentTimeMillis() + i));
				article.setArticlePublishTime(DateHelper.dateToStringTillSecond(new Date(date)));
				list.add(article);
				date = date - oneDay;
			}
		} else {
			// The date is parsed with a date-only pattern, so any time part in the argument plays
			// no role in the offsets below.
			Date date = DateHelper.strToDate(time, "yyyy-MM-dd");
			if(direction.equals("new")) {
				for(int i = 1; i <= 10; i++) {
					// Offset is (11 - i) days: i=1 gives +10 days, i=10 gives +1 day. The list is
					// therefore descending, from 10 days after the date to the day after it, so the
					// anchor date itself is not repeated.
					long tmp = date.getTime() + (10 - i + 1) * oneDay;
					ArticleDomain article = getArticle();
					article.setArticleId(""+(System.currentTimeMillis() + i));
					Date dateNew = new Date(tmp);
					article.setArticlePublishTime(DateHelper.dateToStringTillSecond(dateNew));
					list.add(article);
				}
			} else {
				// For an older page the window starts one day before the date and steps back: for
				// date D the times run from D-1d down to D-10d. D itself is excluded, just as the
				// "new" branch also skips D.
				long tmp = date.getTime() - oneDay;
				for(int i = 1; i <= 10; i++) {
					ArticleDomain article = getArticle();
					article.setArticleId(""+(System.currentTimeMillis() + i));
					Date dateNew = new Date(tmp);
					article.setArticlePublishTime(DateHelper.dateToStringTillSecond(dateNew));
					list.add(article);
					tmp = tmp - oneDay;
				}
			}
		}
		return list;
	}
	
	/**
	 * 获取评论列表
	 * @param time 开始时间
	 * @param direction 加载方向(旧的/新的) 默认旧的
	 */
	public static List<CommentDomain> getCommentList(String time, String direction) {
		// Uses the same windowing as getArticleList, applied to comments. It returns ten items,
		// stamped from now backwards when time is empty, or otherwise the ten days after or before
		// the parsed date, depending on whether direction equals "new".
		List<CommentDomain> list = new ArrayList<CommentDomain>();
		long oneDay = 1000 * 60 * 60 * 24;
		if(TextUtils.isEmpty(time)) {
			long date = System.currentTimeMillis();
			for(int i = 1; i <= 10; i++) {
				CommentDomain comment = getComment();
				comment.setCommentId(""+(System.currentTimeMillis() + i));
				// This timestamp replaces the placeholder time that getComment sets.
				comment.setCommentTime(DateHelper.dateToStringTillSecond(new Date(date)));
				list.add(comment);
				date = date - oneDay;
			}
		} else {
			Date date = DateHelper.strToDate(time, "yyyy-MM-dd");
			if(direction.equals("new")) {
				for(int i = 1; i <= 10; i++) {
					// (11 - i) days from the date: +10 days for i=1 down to +1 day for i=10.
					long tmp = date.getTime() + (10 - i + 1) * oneDay;
					CommentDomain comment = getComment();
					comment.setCommentId(""+(System.currentTimeMillis() + i));
					Date dateNew = new Date(tmp);
					comment.setCommentTime(DateHelper.dateToStringTillSecond(dateNew));
					list.add(comment);
				}
			} else {
				// For date D the comment times run from D-1d down to D-10d, never D itself.
				long tmp = date.getTime() - oneDay;
				for(int i = 1; i <= 10; i++) {
					CommentDomain comment = getComment();
					comment.setCommentId(""+(System.currentTimeMillis() + i));
					Date dateNew = new Date(tmp);
					comment.setCommentTime(DateHelper.dateToStringTillSecond(dateNew));
					list.add(comment);
					tmp = tmp - oneDay;
				}
			}
		}
		return list;
	}
	
	/**
	 * 获取我想知道列表
	 * @param time 开始时间
	 * @param direction 加载方向(旧的/新的) 默认旧的
	 */
	public static List<IWantKnowDomain> getIWantKnowList(String time, String direction) {
		// Follows the same rules as the other two list methods, for IWantKnowDomain items. Each
		// timestamp set here overwrites the placeholder set by getIWantKnow.
		List<IWantKnowDomain> list = new ArrayList<IWantKnowDomain>();
		long oneDay = 1000 * 60 * 60 * 24;
		if(TextUtils.isEmpty(time)) {
			long date = System.currentTimeMillis();
			for(int i = 1; i <= 10; i++) {
				IWantKnowDomain iwant = getIWantKnow();
				iwant.setIwantId(""+(System.currentTimeMillis() + i));
				iwant.setIwantTime(DateHelper.dateToStringTillSecond(new Date(date)));
				list.add(iwant);
				date = date - oneDay;
			}
		} else {
			Date date = DateHelper.strToDate(time, "yyyy-MM-dd");
			if(direction.equals("new")) {
				for(int i = 1; i <= 10; i++) {
					// Offsets run from +10 days (i=1) to +1 day (i=10), in descending order.
					long tmp = date.getTime() + (10 - i + 1) * oneDay;
					IWantKnowDomain iwant = getIWantKnow();
					iwant.setIwantId(""+(System.currentTimeMillis() + i));
					Date dateNew = new Date(tmp);
					iwant.setIwantTime(DateHelper.dateToStringTillSecond(dateNew));
					list.add(iwant);
				}
			} else {
				// Steps back from one day before the parsed date, giving D-1d through D-10d.
				long tmp = date.getTime() - oneDay;
				for(int i = 1; i <= 10; i++) {
					IWantKnowDomain iwant = getIWantKnow();
					iwant.setIwantId(""+(System.currentTimeMillis() + i));
					Date dateNew = new Date(tmp);
					iwant.setIwantTime(DateHelper.dateToStringTillSecond(dateNew));
					list.add(iwant);
					tmp = tmp - oneDay;
				}
			}
		}
		return list;
	}
	
	/**
	 * Creates one article with a constant image, title, intro and counts (100 praises, 200
	 * comments). Id and publish time are left unset for the list method to fill, and a new
	 * instance is built per entry so each can carry its own id and time.
	 */
	private static ArticleDomain getArticle() {
		ArticleDomain article = new ArticleDomain();
		article.setArticleIntroImg("http://c.hiphotos.baidu.com/image/pic/item/48540923dd54564ea0ecbe34b1de9c82d1584f35.jpg");
		article.setArticleTitle("一百块钱都不给");
		article.setArticleIntro("这个一个小红帽的故事"
				+ "这个一个小红帽的故事"
				+ "这个一个小红帽的故事"
				+ "这个一个小红帽的故事");
		article.setArticlePraiseNum(100);
		article.setArticleCommentNum(200);
		return article;
	}
	
	private static CommentDomain getComment() {
		CommentDomain comment = new CommentDomain();
		comment.setCommentUser("demo_user");
		// This is a placeholder only; every list method overwrites it with a real timestamp.
		comment.setCommentTime("12.4");
		comment.setCommentIcon("http://p.qq181.com/cms/1210/2012100413194713576.jpg");
		comment.setCommentPraise(255);
		comment.setCommentContent("母鸡母鸡母鸡母鸡，咕咕得");
		return comment;
	}
	
	/**
	 * Builds one entry with a constant user, icon and praise count of 255, and a long repeated
	 * text body for testing long content. The entry's id is left unset for the caller.
	 */
	private static IWantKnowDomain getIWantKnow() {
		IWantKnowDomain iwant = new IWantKnowDomain ();
		iwant.setIwantUser("demo_user");
		iwant.setIwantTime("12.4");
		iwant.setIwantIcon("http://c.hiphotos.baidu.com/image/pic/item/48540923dd54564ea0ecbe34b1de9c82d1584f35.jpg");
		iwant.setIwantPraiseNum(255);
		iwant.setIwantContent("我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"	
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"	
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"	
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"	
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"	
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"	
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"	
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"	
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"	
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"
				+ "我是二次元美女啦我是二次元美女啦"	);
		// Each entry starts as not yet praised.
		iwant.setPraised(false);
		return iwant;
	}

	/**
	 * 获取banner数据
	 */
	public static List<AdDomain> getBannerAd() {
		// Returns four banner items in a fixed order. All four share the same id and title and are
		// marked not as ads. They differ only in the date string, the source name, the quoting of
		// the topic and the image.
		List<AdDomain> adList = new ArrayList<AdDomain>();
		AdDomain adDomain = new AdDomain();
		adDomain.setId("108078");	
		adDomain.setDate("3月4日");
		adDomain.setTitle("我和令计划只是同姓");
		adDomain.setTopicFrom("阿宅");
		adDomain.setTopic("我想知道令狐安和令计划有什么关系？");
		adDomain.setImgUrl("http://g.hiphotos.baidu.com/image/w%3D310/sign=bb99d6add2c8a786be2a4c0f5708c9c7/d50735fae6cd7b8900d74cd40c2442a7d9330e29.jpg");		
		adDomain.setAd(false);
		adList.add(adDomain);
		
		AdDomain adDomain2 = new AdDomain();
		adDomain2.setId("108078");
		adDomain2.setDate("3月5日");		
		adDomain2.setTitle("我和令计划只是同姓");
		adDomain2.setTopicFrom("demo_user");
		adDomain2.setTopic("“我想知道令狐安和令计划有什么关系？”");
		adDomain2.setImgUrl("http://g.hiphotos.baidu.com/image/w%3D310/sign=7cbcd7da78f40ad115e4c1e2672e1151/eaf81a4c510fd9f9a1edb58b262dd42a2934a45e.jpg");		
		adDomain2.setAd(false);
		adList.add(adDomain2);
		
		AdDomain adDomain3 = new AdDomain();
		adDomain3.setId("108078");
		adDomain3.setDate("3月6日");
		adDomain3.setTitle("我和令计划只是同姓");
		adDomain3.setTopicFrom("路人甲");
		adDomain3.setTopic("“我想知道令狐安和令计划有什么关系？”");
		adDomain3.setImgUrl("http://e.hiphotos.baidu.com/image/w%3D310/sign=392ce7f779899e51788e3c1572a6d990/8718367adab44aed22a58aeeb11c8701a08bfbd4.jpg");		
		adDomain3.setAd(false);
		adList.add(adDomain3);
		
		AdDomain adDomain4 = new AdDomain();
		adDomain4.setId("108078");
		adDomain4.setDate("3月7日");
		adDomain4.setTitle("我和令计划只是同姓");
		adDomain4.setTopicFrom("小软");
		adDomain4.setTopic("“我想知道令狐安和令计划有什么关系？”");
		adDomain4.setImgUrl("http://d.hiphotos.baidu.com/image/w%3D310/sign=54884c82b78f8c54e3d3c32e0a282dee/a686c9177f3e670932e4cf9338c79f3df9dc55f2.jpg");		
		adDomain4.setAd(false);
		adList.add(adDomain4);
		
		return adList;
	}
	
}
