package com.cynerel.daily.know.domain;

/**
 * 评论类
 * 
 */
public class CommentDomain {
	
	/**
	 * Plain data holder; every field defaults to null or 0 until its setter is called.
	 * commentIcon holds the avatar number as text; the list adapter parses it with Integer.valueOf.
	 */
	private String commentId;//评论ID
	private String commentUser;//评论用户
	private String commentIcon;//用户头像
	private String commentContent;//评论内容
	/**
	 * Kept as text, not a Date; nothing in this class checks its format.
	 */
	private String commentTime;//评论时间
	/**
	 * An int, so an unset praise count reads as 0, the same as a comment nobody has praised yet.
	 */
	private int commentPraise;//评论赞数
	/**
	 * The article's link id, the same kind of id that CommentToArticleDetail carries after a
	 * comment is posted.
	 */
	private String linkId;//文章链接ID
	
	public String getCommentId() {
		return commentId;
	}
	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}
	public String getCommentUser() {
		return commentUser;
	}
	public void setCommentUser(String commentUser) {
		this.commentUser = commentUser;
	}
	public String getCommentIcon() {
		return commentIcon;
	}
	public void setCommentIcon(String commentIcon) {
		this.commentIcon = commentIcon;
	}
	public String getCommentContent() {
		return commentContent;
	}
	public void setCommentContent(String commentContent) {
		this.commentContent = commentContent;
	}
	public String getCommentTime() {
		return commentTime;
	}
	public void setCommentTime(String commentTime) {
		this.commentTime = commentTime;
	}
	public int getCommentPraise() {
		return commentPraise;
	}
	public void setCommentPraise(int commentPraise) {
		this.commentPraise = commentPraise;
	}
	public String getLinkId() {
		return linkId;
	}
	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}
	
}
