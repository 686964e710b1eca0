/*
 * Plain data holder for one article with matching getters and setters and no logic. Every value,
 * including the counts and status codes, is stored exactly as set, with no validation. Before a
 * setter runs, the int fields read 0 and the String fields read null.
 */
package com.cynerel.daily.know.domain;

/**
 * 文章类
 * 
 */
public class ArticleDomain {
	private String articleId;//文章ID
	private String articleName;//文章题目
	/**
	 * The praise, comment and favorites counters are plain ints with no range check, so a setter
	 * accepts a negative or any other value the caller passes.
	 */
	private int articlePraiseNum;//文章赞数
	private int articleCommentNum;//评论数
	/**
	 * Type and status are integer codes whose meanings this class does not define; any int is
	 * accepted.
	 */
	private int articleType;//文章的类型
	private int articleStatus;//文章发表的状态
	private int articleFavorites;//文章收藏的数量
	private String articleTitle;//文章的标题(详情页)
	private String articleIntroImg;//文章的图片
	private String articleIntro;//文章简介
	private String articleContent;//文章内容
	private String articleAuthor;//文章作者
	/**
	 * Publish time is kept as text, not as a date type, so sorting or comparing it depends on how
	 * callers format the string.
	 */
	private String articlePublishTime;//文章发布时间
	private String lindId;//文章链接ID
	private int articleReletiveStatus;//该文章是否与我的有关系
	
	public String getArticleId() {
		return articleId;
	}
	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}
	public String getArticleName() {
		return articleName;
	}
	public void setArticleName(String articleName) {
		this.articleName = articleName;
	}
	public int getArticlePraiseNum() {
		return articlePraiseNum;
	}
	public void setArticlePraiseNum(int articlePraiseNum) {
		this.articlePraiseNum = articlePraiseNum;
	}
	public int getArticleCommentNum() {
		return articleCommentNum;
	}
	public void setArticleCommentNum(int articleCommentNum) {
		this.articleCommentNum = articleCommentNum;
	}
	public int getArticleType() {
		return articleType;
	}
	public void setArticleType(int articleType) {
		this.articleType = articleType;
	}
	public int getArticleStatus() {
		return articleStatus;
	}
	public void setArticleStatus(int articleStatus) {
		this.articleStatus = articleStatus;
	}
	public int getArticleFavorites() {
		return articleFavorites;
	}
	public void setArticleFavorites(int articleFavorites) {
		this.articleFavorites = articleFavorites;
	}
	public String getArticleTitle() {
		return articleTitle;
	}
	public void setArticleTitle(String articleTitle) {
		this.articleTitle = articleTitle;
	}
	public String getArticleIntroImg() {
		return articleIntroImg;
	}
	public void setArticleIntroImg(String articleIntroImg) {
		this.articleIntroImg = articleIntroImg;
	}
	public String getArticleContent() {
		return articleContent;
	}
	public void setArticleContent(String articleContent) {
		this.articleContent = articleContent;
	}
	public String getArticleAuthor() {
		return articleAuthor;
	}
	public void setArticleAuthor(String articleAuthor) {
		this.articleAuthor = articleAuthor;
	}
	public String getArticleIntro() {
		return articleIntro;
	}
	public void setArticleIntro(String articleIntro) {
		this.articleIntro = articleIntro;
	}
	public String getArticlePublishTime() {
		return articlePublishTime;
	}
	public void setArticlePublishTime(String articlePublishTime) {
		this.articlePublishTime = articlePublishTime;
	}
	/**
	 * The accessors follow the field spelling as getLindId and setLindId, so code that maps this
	 * bean by property name sees lindId.
	 */
	public String getLindId() {
		return lindId;
	}
	public void setLindId(String lindId) {
		this.lindId = lindId;
	}
	public int getArticleReletiveStatus() {
		return articleReletiveStatus;
	}
	public void setArticleReletiveStatus(int articleReletiveStatus) {
		this.articleReletiveStatus = articleReletiveStatus;
	}
	
	
}
