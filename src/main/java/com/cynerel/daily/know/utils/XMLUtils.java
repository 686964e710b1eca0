/*
 * Reads article data from dom4j XML elements. Each record element carries attributes such as id,
 * author, counts and media, plus child elements for full text, intro text, related items, media
 * and sharing. Small getters each return one attribute or child text. getFullTextOfArticle also
 * strips the header image block from the HTML, and getAriticleDomain combines these reads into one
 * ArticleDomain. Relative media paths are turned into full URLs by prepending a fixed image host
 * prefix.
 */
package com.cynerel.daily.know.utils;

import android.text.TextUtils;

import com.cynerel.daily.know.domain.AdMediasDomain;
import com.cynerel.daily.know.domain.ArticleDomain;
import com.cynerel.daily.know.domain.ArticleRelativeDomain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class XMLUtils {
	/**
	 * 是否点赞
	 */
	public static boolean getIsPrise(Element recodeEle) {
		// Any isDigg value other than "0" counts as praised. The attribute must be present, since
		// a missing one makes attributeValue return null and the equals call then throws.
		return !recodeEle.attributeValue("isDigg").equals("0");
	}
	
	/**
	 * 文章LINKID
	 */
	public static String getLinkId(Element recodeEle) {
		return recodeEle.attributeValue("link_id");
	}
	/**
	 * 文章作者
	 */
	public static String getArticleAuthor(Element recodeEle){
		return recodeEle.attributeValue("author");
	}
	/**
	 * 文章获赞数量
	 */
	public static String getPraiseNum(Element recodeEle){
		return recodeEle.attributeValue("ding_count");
	}
	/**
	 * 文章评论量
	 */
	public static String getCommentNum(Element recodeEle) {
		return recodeEle.attributeValue("comment_count");
	}
	
	/**
	 * 文章目标网址
	 */
	public static String getArticleTargetUrl(Element recordEle) {
		// A snsShare child is required here; element returns null when it is absent.
		Element snsShare = recordEle.element("snsShare");
		String url = snsShare.attributeValue("url");
		return url;
	}
	
	/**
	 * 获取文章全文
	 */
	public static String getFullTextOfArticle(Element recordEle){
		//去掉fulltext中作为文章头图的那张img
		//将头图的url作为判断条件
		String imgUrl = getArticleImg(recordEle);
		// When there is no fulltext child, content stays null and null is returned.
		Element fulltextEle = recordEle.element("fulltext");
		String content = null;
		if(fulltextEle!=null){
			content = fulltextEle.getStringValue();
		}
		//过滤掉头图
		if(!TextUtils.isEmpty(content)) {			
			//先去掉最先出现的<div>...</div>
			if(content.startsWith("<div")) {
				// Drops everything up to and including the first closing div tag; 6 is the length
				// of "</div>".
				content = content.substring(content.indexOf("</div>")+6);
			}
			//再去掉出现了头图的那个<div>...</div>
			if(content.contains(imgUrl)) {
				// Removes the div wrapping the header image, cutting from the last "<div" before
				// the URL to the end of the first "</div>" after it. For example, "A<div><img
				// src=U></div>B" becomes "AB". If no "<div" comes before the URL, nothing is cut.
				int imgUrlIndex = content.indexOf(imgUrl);//图片url的位置
				int firstEnd = content.substring(0, imgUrlIndex).lastIndexOf("<div");//找到最后一个html(div)的开始位置
				int secondHead = content.indexOf("</div>", imgUrlIndex)+6;//找到第一个html(div)的结束位置
				if(firstEnd != -1){
					//去掉这一段
					content = content.substring(0, firstEnd)+content.subSequence(secondHead ,content.length());
				}
			}
		}
		return content;
	}
	
	/**
	 * 获取文章的相关文章 rel_content类型
	 */
	public static List<ArticleRelativeDomain> getRelationOfArticle(Element recordEle){
		// Always returns a list, which is empty when there is no content_relations child. Each
		// rel_content child must carry short_subject and media attributes, since attribute returns
		// null for a missing one and getStringValue on it then throws.
		List<ArticleRelativeDomain> list = new ArrayList<ArticleRelativeDomain>();
		Element relationsEle = recordEle.element("content_relations");
		if(relationsEle!=null){
			//取出所有relation 并填充到list
			Iterator<?> iter = relationsEle.elementIterator("rel_content");
			while(iter.hasNext()){
				Element rel_contentEle = (Element) iter.next();
				ArticleRelativeDomain domain = new ArticleRelativeDomain();
				domain.setId(rel_contentEle.attributeValue("id"));
				// Both title and introduce are taken from short_subject.
				domain.setTitle(rel_contentEle.attributeValue("short_subject"));
				domain.setIntroduce(rel_contentEle.attribute("short_subject").getStringValue());
				domain.setPublish_time(rel_contentEle.attributeValue("publish_time"));
				domain.setImg("http://images.media.example/medias/"+rel_contentEle.attribute("media").getStringValue());
				
				list.add(domain);
			}
		}
		return list;
	}
	
	/**
	 * 获取文章的media列表
	 */
	public static List<AdMediasDomain> getMedias(Element recordEle){
		// Returns an empty list when content_medias is absent. Each media child needs a file_path
		// attribute.
		List<AdMediasDomain> medias = new ArrayList<AdMediasDomain>();
		Element mediaEle =recordEle.element("content_medias");
		if(mediaEle!=null){
			//返回列表
			Iterator<?> iter = mediaEle.elementIterator("media");
			while(iter.hasNext()){
				Element media = (Element) iter.next();
				AdMediasDomain adMediasDomain = new AdMediasDomain();
				adMediasDomain.setImgUrl("http://images.media.example/medias/"+media.attribute("file_path").getStringValue());
				adMediasDomain.setDescription(media.attributeValue("description"));
				
				medias.add(adMediasDomain);
			}
		}
		return medias;
	}
	
	/**
	 * 文章标题
	 */
	public static String getArticleTitle(Element recodeEle){
		return recodeEle.attributeValue("short_subject");
	}
	
	/**
	 * 文章头图
	 */
	public static String getArticleImg(Element recodeEle) {
		// getFullTextOfArticle searches for this same built URL when it removes the header image,
		// so both must be constructed the same way.
		return "http://images.media.example/medias/"+recodeEle.attributeValue("media");
	}
	
	
	/**
	 * 文章ID
	 */
	public static String getArticleId(Element recordEle){
		return recordEle.attributeValue("id");
	}

	/**
	 * 文章摘要
	 */
	public static String getArticleIntroText(Element recordEle){
		String introText = null;
		Element fulltextEle = recordEle.element("introtext");//取得<record>下的introtext
		if(fulltextEle!=null){
			introText = fulltextEle.getStringValue();
		}
		return introText;
	}
	
	/**
	 * 解析xml生成ArticleDomain
	 */
	public static ArticleDomain getAriticleDomain(Element recodeEle) {
		// 一个实体对应一个articleDomain
		ArticleDomain articleDomain = new ArticleDomain();
		articleDomain.setArticleAuthor(recodeEle.attributeValue("author"));
		// comment_count must be a valid integer, because Integer.valueOf throws
		// NumberFormatException otherwise. ding_count below is handled differently: it falls back
		// to 0 when Utils.isNumeric rejects it.
		articleDomain.setArticleCommentNum(Integer.valueOf(recodeEle.attributeValue("comment_count")));
		// The content set here already has the header image block removed.
		articleDomain.setArticleContent(XMLUtils.getFullTextOfArticle(recodeEle));
		articleDomain.setArticleId(recodeEle.attributeValue("id"));
		articleDomain.setLindId(recodeEle.attributeValue("link_id"));
		articleDomain.setArticleIntro(XMLUtils.getArticleIntroText(recodeEle));
		articleDomain.setArticleIntroImg(XMLUtils.getArticleImg(recodeEle));
		articleDomain.setArticlePublishTime(recodeEle.attributeValue("publish_time"));
		articleDomain.setArticleTitle(recodeEle.attributeValue("short_subject"));
		if(Utils.isNumeric(recodeEle.attributeValue("ding_count"))){
			articleDomain.setArticlePraiseNum(Integer.parseInt(recodeEle.attributeValue("ding_count")));
		}else{
			articleDomain.setArticlePraiseNum(0);
		}	
		return articleDomain;
	}
}
