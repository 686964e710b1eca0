/*
 * Stores and reads rows of the SQLite table article through one shared ZhidaoDBHelper, used via
 * the single ArticleManager that getInstance returns. Writers turn an ArticleDomain into
 * ContentValues with one of two builders and insert or update by article_id. Readers run select *
 * queries and map each row back with buildArticleByCursor, so the column names must match across
 * the builders and the mapper. Every public instance method is synchronized on the one instance,
 * so calls from different threads run one at a time. Failures are caught and printed, and callers
 * see false, an empty string, 0 or null depending on the method.
 */
package com.cynerel.daily.know.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerel.daily.know.db.ZhidaoDBHelper;
import com.cynerel.daily.know.domain.ArticleDomain;
import com.cynerel.daily.know.utils.LogUtils;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:管理Article数据表及相关操作
 */

public class ArticleManager {
    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Volatile so that a thread which sees a non-null instance outside the lock also sees it fully
     * constructed; the double-checked locking in getInstance depends on this.
     */
    private static volatile ArticleManager instance;
    private ZhidaoDBHelper dbHelper;

    /**
     * Hands the helper the application context rather than the given one, because this manager
     * lives in a static field for as long as the process does.
     */
    private ArticleManager(Context context) {
        dbHelper = ZhidaoDBHelper.getInstance(context.getApplicationContext());
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building one. The context is used
     * only on the first call; later calls ignore it.
     */
    public static ArticleManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ArticleManager.class) {
                if (instance == null) {
                    instance = new ArticleManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 添加一篇文章到数据库
     *
     * @param article ArticleDomain实体
     * @return boolean true:插入成功;false:插入失败
     */
    public synchronized boolean addArticle(ArticleDomain article) {
        boolean result = false;
        // The writable database is opened before the transaction so that the duplicate check and
        // the insert run inside one transaction.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            // The id list is read inside this synchronized method, so two addArticle calls on this
            // manager cannot both find the id absent and insert it twice.
            String[] idList = getAllDistinctArticleIds();
            String id = article.getArticleId();
            // A negative search result is taken to mean the id is not stored yet; zero or positive
            // is treated as a duplicate and returns false.
            if (Utils.binarySearch(idList, id) < 0) {
                ContentValues cv = buildContentValuesByArticle(article);
                if (db.insert("article", null, cv) == -1) {
                    return result;
                }
                // Marks the transaction successful only after the insert. The early returns skip
                // this call, so endTransaction in finally rolls back on a duplicate, a failed
                // insert or an exception and commits otherwise.
                db.setTransactionSuccessful();
            } else {
                // 重复
                return result;
            }
        } catch (Exception e) {
            if (null != e && null != e.getMessage()) {
                e.printStackTrace();
            }
            // The exception is swallowed, and the caller only sees false.
            return result;
        } finally {
            // Runs on every path, including the early returns inside try, so a transaction is
            // never left open.
            db.endTransaction();
        }
        // Reached only when the insert returned a row id and the transaction was marked
        // successful.
        return true;
    }

    /**
     * 将服务端返回的文章对象与本地的进行比较查看是否修改过，如果修改过则更新
     *
     * @param article
     */
    public synchronized boolean checkAndUpdateArticle(ArticleDomain article) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Matches the row with this id only when at least one of relative status, praise count or
        // comment count differs from the given copy; the parentheses keep the or-group from
        // binding to the id test. Example: stored praise 5 and comments 3, given praise 5 and
        // comments 4, same status, so the row is rewritten. With all three equal nothing is
        // written, even if the title changed.
        String whereClause = "  (" + "article_reletive_status"
                + " != ? " + " or " + "article_praise_num" + " != ? "
                + " or " + "article_comment_num" + " != ?) and "
                + "article_id" + " = ? ";
        // Numbers are turned into strings and bound in the same order as the four placeholders:
        // status, praise, comments, id.
        String[] whereArgs = new String[]{
                article.getArticleReletiveStatus() + "",
                article.getArticlePraiseNum() + "",
                article.getArticleCommentNum() + "",
                article.getArticleId()};
        // Carries only the fields listed in buildCheckAndUpdateContentValuesByArticle, so the
        // stored content, read status and favorite flag are kept.
        ContentValues cv = buildCheckAndUpdateContentValuesByArticle(article);
        try {
            long count = db.update("article", cv,
                    whereClause, whereArgs);
            // update reports how many rows changed, so 0 (no difference or unknown id) still
            // yields true; false comes only from an exception.
            if (count != -1) {
                result = true;
            }
        } catch (Exception e) {
            if (null != e && null != e.getMessage()) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 通过ID判断 该ID的数据是否已储存
     *
     * @param articleId
     * @return boolean true:已存在;false:不存在
     */
    public synchronized boolean findArticleById(String articleId) {
        // Reads every distinct id into an array and searches it rather than querying the one id,
        // so the cost grows with the size of the table.
        String[] idList = getAllDistinctArticleIds();
        return Utils.binarySearch(idList, articleId) >= 0;

    }

    /**
     * 已读未读转状态修改
     *
     * @param articleId
     * @param statu=1已读，statu=0未读。
     * @return boolean true:修改成功;false:修改失败
     */
    public synchronized boolean updateArticleReadStatuById(String articleId, int statu) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "  " + "article_id" + " = ?";
        String[] whereArgs = new String[]{articleId};
        ContentValues cv = new ContentValues();
        // Stores statu as given; nothing here limits it to 0 or 1.
        cv.put("article_status", statu);
        try {
            long count = db.update("article", cv,
                    whereClause, whereArgs);
            // As in checkAndUpdateArticle, zero matched rows still count as success.
            if (count != -1) {
                result = true;
            }
        } catch (Exception e) {
            if (null != e && null != e.getMessage()) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 当有用户评论和赞时，更新文章的赞和评论数
     *
     * @param article
     */
    public synchronized boolean updateArticleById(ArticleDomain article) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "  " + "article_id" + " = ?";
        String[] whereArgs = new String[]{article.getArticleId()};
        ContentValues cv = new ContentValues();
        // Overwrites the stored content with the given article's content as well as the two
        // counts.
        cv.put("article_content", article.getArticleContent());
        cv.put("article_praise_num", article.getArticlePraiseNum());
        cv.put("article_comment_num", article.getArticleCommentNum());

        try {
            long count = db.update("article", cv,
                    whereClause, whereArgs);
            if (count != -1) {
                result = true;
            }
        } catch (Exception e) {
            if (null != e && null != e.getMessage()) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 更新收藏的状态
     *
     * @param articleId articleId
     * @param statu     1收藏，0 不收藏
     * @return boolean true:修改成功;false:修改失败
     */
    public synchronized boolean updateArticleFavorStatueById(String articleId, int statu) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "  " + "article_id" + " = ? ";
        String[] whereArgs = new String[]{articleId};
        ContentValues cv = new ContentValues();
        // Only the favorite flag changes; read status and content stay as stored.
        cv.put("article_favorites", statu);
        try {
            long count = db.update("article", cv,
                    whereClause, whereArgs);
            if (count != -1) {
                result = true;
            }
        } catch (Exception e) {
            if (null != e && null != e.getMessage()) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 更新文章内容
     *
     * @param articleId articleId
     * @param content   content
     */
    public synchronized boolean updateArticleContentById(String articleId, String content) {
        boolean result = false;
        // Start, failure and success are each logged, so the log shows which way the update ended.
        LogUtils.logi("updateArticleContentById", "----------start updateArticleContentById----------");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "  " + "article_id" + " = ? ";
        String[] whereArgs = new String[]{articleId};
        ContentValues cv = new ContentValues();
        cv.put("article_content", content);
        try {
            long count = db.update("article", cv,
                    whereClause, whereArgs);
            if (count != -1) {
                result = true;
            } else {
                LogUtils.logi("updateArticleContentById", "----------end updateArticleContentById failure----------");
                return result;
            }
        } catch (Exception e) {
            if (null != e && null != e.getMessage()) {
                e.printStackTrace();
            }
            LogUtils.logi("updateArticleContentById", "----------end updateArticleContentById failure----------");
            return result;
        }
        // Logged only after the update returned without an exception.
        LogUtils.logi("updateArticleContentById", "----------end updateArticleContentById success----------");
        return true;
    }

    /**
     * 通过文章id获取其内容。
     *
     * @param articleId 文章id
     * @return 文章内容
     */
    public synchronized String getContentById(String articleId) {
        // Only reads the row, even though it opens the writable database.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        String content = "";
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(" select * ");
            sb.append(" from ").append("article");
            sb.append(" where ").append("article_id");
            sb.append(" = ?");
            cursor = db.rawQuery(sb.toString(),
                    new String[]{articleId});
            // If several rows shared the id, the loop keeps the content of the last one; with no
            // matching row or a failed query the result stays the empty string.
            while (cursor.moveToNext()) {
                content = cursor.getString(cursor
                        .getColumnIndex("article_content"));
            }
        } catch (Exception e) {
            if (null != e && null != e.getMessage()) {
                e.printStackTrace();
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return content;
    }

    /**
     * 通过文章id获取其收藏状态。
     *
     * @param articleId 文章id
     * @return 收藏状态
     */
    public synchronized int getFavorStatuById(String articleId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        int favStatus = 0;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(" select * ");
            sb.append(" from ").append("article");
            sb.append(" where ").append("article_id");
            sb.append(" = ?");
            cursor = db.rawQuery(sb.toString(),
                    new String[]{articleId});
            // Maps the whole row just to read the favorite flag; 0 stays the result when no row
            // matches or the query fails, so a missing article looks the same as an unfavorited
            // one.
            while (cursor.moveToNext()) {
                ArticleDomain articleDomain = buildArticleByCursor(cursor);
                favStatus = articleDomain.getArticleFavorites();
            }
        } catch (Exception e) {
            if (null != e && null != e.getMessage()) {
                e.printStackTrace();
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return favStatus;
    }

    /**
     * 获取比某条文章 时间 更早的 ,收藏状态 为statu的文章列表，一次返回最多十条
     *
     * @param publishTime 文章发布时间
     * @param statu       收藏状态
     * @return List<ArticleDomain> article 结果集
     */
    public synchronized List<ArticleDomain> getMoreFavArticleListByTimeAndStatu(String publishTime, int statu) {
        List<ArticleDomain> list = new ArrayList<ArticleDomain>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = null;
        try {
            StringBuffer sb = new StringBuffer();
            // Paging query: pass the publish time of the oldest article already shown to get up to
            // ten older ones with the given favorite flag, newest first. The comparison is strict,
            // so rows whose time equals publishTime are not returned.
            sb.append("select * from ").append("article").append(
                    " where " + "article_publish_time" + " < ?");
            sb.append(" and ").append("article_favorites").append(
                    " = ?");
            sb.append(" ORDER BY article_publish_time DESC ");
            sb.append(" limit 10");
            cursor = db.rawQuery(sb.toString(), new String[]{publishTime,
                    String.valueOf(statu)});
            while (cursor.moveToNext()) {
                ArticleDomain articleDomain = buildArticleByCursor(cursor);
                list.add(articleDomain);
            }

        } catch (Exception e) {
            if (null != e && null != e.getMessage()) {
                e.printStackTrace();
            }
            // Returns null on failure, unlike the empty list when nothing matches, so callers must
            // check for both.
            return null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 获取所有数据表中的文章ID
     */
    private String[] getAllDistinctArticleIds() {
        String[] idList;
        int sum = 0;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {

            // The first pass counts distinct ids so the array can be sized exactly before the
            // second pass fills it.
            String sql = " select COUNT ( DISTINCT article_id ) as total " + " from " + "article";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                sum = cursor.getInt(cursor.getColumnIndex("total"));
            }
        } catch (Exception e) {
            if (null != e && null != e.getMessage()) {
                e.printStackTrace();
            }
            // Returns null rather than an empty array if either query fails; with an empty table
            // the result is an array of length 0.
            return null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        idList = new String[sum];
        int count = 0;
        try {
            // Ids come back in ascending order, the order that addArticle and findArticleById
            // search in. Example: stored ids b, a, b give a count of 2 and the array [a, b].
            String sql = " select  DISTINCT article_id" + " from " + "article" + " order by article_id asc";
            // Reuses the cursor variable; the first cursor was already closed in its finally
            // block.
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String id = cursor
                        .getString(cursor.getColumnIndex("article_id"));
                idList[count] = id;
                count++;
            }
        } catch (Exception e) {
            if (null != e && null != e.getMessage()) {
                e.printStackTrace();
            }
            return null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return idList;

    }

    /**
     * 根据文章的收藏状态 获取所有文章对象
     *
     * @param status 文章的收藏状态 1：已收藏 0：未收藏
     * @return List<ArticleDomain> 结果列表
     */
    public synchronized List<ArticleDomain> getArticleByFavStatus(int status) {
        // Returns every matching row, newest publish time first, with no page limit.
        List<ArticleDomain> articles = new ArrayList<ArticleDomain>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            StringBuffer sb = new StringBuffer();
            sb.append(" select * from article");
            sb.append(" where article_favorites =  ? ");
            sb.append(" ORDER BY article_publish_time DESC ");
            cursor = db.rawQuery(sb.toString(), new String[]{String
                    .valueOf(status)});
            while (cursor.moveToNext()) {
                ArticleDomain article = buildArticleByCursor(cursor);
                articles.add(article);
            }
        } catch (Exception e) {
            if (null != e && null != e.getMessage()) {
                e.printStackTrace();
            }
            return null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return articles;
    }

    /**
     * 获取数据库文章表中的第一页数据，最多10行，以发布时间降序排列
     *
     * @param context 上下文
     */
    public synchronized List<ArticleDomain> getFirstPageArticlesByPublishTime(Context context) {
        List<ArticleDomain> articles = new ArrayList<ArticleDomain>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            StringBuffer sb = new StringBuffer();
            // Leaves out rows whose reletive_status is 1, as the calendar and first-article
            // queries do, and takes the ten newest.
            sb.append(" select * from article");
            sb.append(" where ").append("article_reletive_status")
                    .append(" != ?");
            sb.append(" ORDER BY article_publish_time DESC ");
            sb.append(" limit 10");
            cursor = db.rawQuery(sb.toString(), new String[]{String
                    .valueOf(1)});

            // A missing value reads as an empty string, which matches no article, so the whole page
            // is kept.
            String todayArticleId = StorageUtils.getStringShareValue(context, "today_article_id");
            // The today filter runs after the limit, so the page can hold fewer than ten. Example:
            // ten rows come back and one carries the stored today id, giving a list of nine.
            while (cursor.moveToNext()) {
                ArticleDomain article = buildArticleByCursor(cursor);
                if (!todayArticleId.equals(article.getArticleId()))
                    articles.add(article);
            }
        } catch (Exception e) {
            if (null != e && null != e.getMessage()) {
                e.printStackTrace();
            }
            return null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return articles;
    }

    /**
     * 获取数据表中根据文章时间排列后的第一篇的数据
     *
     * @return
     */
    public synchronized ArticleDomain getFirstArticleInDBByPublishTime() {
        // This placeholder is replaced by the mapped row on success; every other path returns null
        // instead.
        ArticleDomain article = new ArticleDomain();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            StringBuffer sb = new StringBuffer();
            sb.append("select * from ").append("article");
            sb.append(" where ").append("article_reletive_status")
                    .append(" != ?");
            sb.append(" order by ").append("article_publish_time");
            sb.append(" desc limit 1");
            cursor = db.rawQuery(sb.toString(),
                    new String[]{String.valueOf(1)});
            // moveToFirst is false on an empty result, so a table that is empty or holds only
            // status-1 rows yields null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            article = buildArticleByCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return article;
    }


    /**
     * 获取某种阅读状态的文章
     *
     * @param statu 1:已读 ，0 未读
     * @return
     */
    public synchronized List<ArticleDomain> getArticlesByReadStatu(int statu) {
        // Has no ORDER BY, so rows come back in whatever order SQLite yields them.
        List<ArticleDomain> list = new ArrayList<ArticleDomain>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("select * from ").append("article")
                    .append(" where ").append("article_status")
                    .append(" = ?");
            cursor = db.rawQuery(sb.toString(),
                    new String[]{String.valueOf(statu)});
            while (cursor.moveToNext()) {
                ArticleDomain articleDomain = buildArticleByCursor(cursor);
                list.add(articleDomain);
            }
        } catch (Exception e) {
            if (null != e && null != e.getMessage()) {
                e.printStackTrace();
            }
            return null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return list;
    }


    /**
     *  日历页面上的日期 及所有有效文章
     * @return
     */
    public synchronized List<ArticleDomain> getAllArticlesForCalendar() {
        // Returns every row except those whose reletive_status is 1, unpaged and unordered.
        List<ArticleDomain> list = new ArrayList<ArticleDomain>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("select * from ").append("article");
            sb.append(" where ").append("article_reletive_status");
            sb.append(" != ?");
            cursor = db.rawQuery(sb.toString(),
                    new String[]{String.valueOf(1)});
            while (cursor.moveToNext()) {
                ArticleDomain articleDomain = buildArticleByCursor(cursor);
                list.add(articleDomain);
            }
        } catch (Exception e) {
            if (null != e && null != e.getMessage()) {
                e.printStackTrace();
            }
            return null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Builds the update set for checkAndUpdateArticle: the counts, name, title, intro, image,
     * publish time and relative status. It leaves out id, author, type, link, content, read status
     * and favorites.
     */
    private ContentValues buildCheckAndUpdateContentValuesByArticle(ArticleDomain article) {
        ContentValues cv = new ContentValues();
        cv.put("article_comment_num", article.getArticleCommentNum());
        cv.put("article_intro_img", article.getArticleIntroImg());
        cv.put("article_name", article.getArticleName());
        cv.put("article_praise_num", article.getArticlePraiseNum());
        cv.put("article_publish_time", article.getArticlePublishTime());
        cv.put("article_title", article.getArticleTitle());
        cv.put("article_intro", article.getArticleIntro());
        cv.put("article_reletive_status", article.getArticleReletiveStatus());
        return cv;
    }

    /**
     * Builds a full row for insertion. Its keys are the columns that buildArticleByCursor reads
     * back, so a new column has to be added in both places.
     */
    private ContentValues buildContentValuesByArticle(ArticleDomain article) {
        ContentValues cv = new ContentValues();
        cv.put("article_author", article.getArticleAuthor());
        cv.put("article_comment_num", article.getArticleCommentNum());
        cv.put("article_content", article.getArticleContent());
        cv.put("article_favorites", article.getArticleFavorites());
        cv.put("article_id", article.getArticleId());
        cv.put("link_id", article.getLindId());
        cv.put("article_intro_img", article.getArticleIntroImg());
        cv.put("article_name", article.getArticleName());
        cv.put("article_praise_num", article.getArticlePraiseNum());
        cv.put("article_status", article.getArticleStatus());
        cv.put("article_publish_time", article.getArticlePublishTime());
        cv.put("article_title", article.getArticleTitle());
        cv.put("article_type", article.getArticleType());
        cv.put("article_intro", article.getArticleIntro());
        cv.put("article_reletive_status", article.getArticleReletiveStatus());
        return cv;
    }

    /**
     * Expects a cursor already positioned on a row from a select * on article. getColumnIndex
     * gives -1 for a column the query did not return, so every mapped column must be present in
     * the query.
     */
    private ArticleDomain buildArticleByCursor(Cursor cursor) {
        ArticleDomain article = new ArticleDomain();
        article.setArticleAuthor(cursor.getString(cursor
                .getColumnIndex("article_author")));
        article.setArticleCommentNum(cursor.getInt(cursor
                .getColumnIndex("article_comment_num")));
        article.setArticleContent(cursor.getString(cursor
                .getColumnIndex("article_content")));
        article.setArticleFavorites(cursor.getInt(cursor
                .getColumnIndex("article_favorites")));
        article.setArticleId(cursor.getString(cursor
                .getColumnIndex("article_id")));
        // The link_id column pairs with the setLindId and getLindId accessors, as in
        // buildContentValuesByArticle.
        article.setLindId(cursor.getString(cursor
                .getColumnIndex("link_id")));
        article.setArticleIntroImg(cursor.getString(cursor
                .getColumnIndex("article_intro_img")));
        article.setArticleName(cursor.getString(cursor
                .getColumnIndex("article_name")));
        article.setArticlePraiseNum(cursor.getInt(cursor
                .getColumnIndex("article_praise_num")));
        article.setArticleStatus(cursor.getInt(cursor
                .getColumnIndex("article_status")));
        article.setArticlePublishTime(cursor.getString(cursor
                .getColumnIndex("article_publish_time")));
        article.setArticleTitle(cursor.getString(cursor
                .getColumnIndex("article_title")));
        article.setArticleType(cursor.getInt(cursor
                .getColumnIndex("article_type")));
        article.setArticleIntro(cursor.getString(cursor
                .getColumnIndex("article_intro")));
        article.setArticleReletiveStatus(cursor.getInt(cursor
                .getColumnIndex("article_reletive_status")));

        return article;
    }

}
