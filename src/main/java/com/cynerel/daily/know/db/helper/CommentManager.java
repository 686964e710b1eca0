/*
 * Stores comments in the local SQLite table comment and reads them back as CommentDomain objects
 * through one shared instance. Adding a comment first loads every distinct comment_id in ascending
 * order and binary-searches that list, so a comment whose id is already stored is not inserted
 * again. Reading fetches at most ten rows for one link_id, newest comment_time first. The two
 * private builders map the same seven columns in each direction, so a column added to one has to
 * be added to the other.
 */
package com.cynerel.daily.know.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerel.daily.know.db.ZhidaoDBHelper;
import com.cynerel.daily.know.domain.CommentDomain;
import com.cynerel.daily.know.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CommentManager {
    protected final String TAG = this.getClass().getSimpleName();
    private ZhidaoDBHelper dbHelper;
    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed manager.
     */
    private static volatile CommentManager instance;
    
    
    private CommentManager(Context context) {
        // The application context is passed on rather than the caller's, so the long-lived helper
        // is not tied to a short-lived component.
        dbHelper = ZhidaoDBHelper.getInstance(context.getApplicationContext());
    }

    /**
     * Double-checked locking: the first call builds the manager from its context; later calls
     * return that same instance and ignore their context argument.
     */
    public static CommentManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CommentManager.class) {
                if (instance == null) {
                    instance = new CommentManager(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * Returns false when the id is already stored or anything throws, and true otherwise. The
     * lookup and the insert run in one transaction on the writable database. The early duplicate
     * return still passes through finally, where endTransaction without setTransactionSuccessful
     * rolls back.
     */
    public synchronized boolean addComment(CommentDomain comment) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            String[] idList = getAllDistinctCommentIds();
            String id = comment.getCommentId();
            // The id list comes back in ascending order from its query, which the binary search
            // relies on; a non-negative index means the id was found.
            if(Utils.binarySearch(idList, id) >= 0) return result;
            ContentValues cv = buildContentValuesByComments(comment);
            db.insert("comment", null, cv);
            // Only marking success here lets endTransaction commit the insert.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            if(e != null && e.getMessage() != null)
            e.printStackTrace();
            return result;
        } finally {
            db.endTransaction();
        }
        return true;
    }
    
    /**
     * Builds a sorted array of distinct ids in two queries: the distinct count sizes the array,
     * then the ids fill it in ascending order. Rows with ids b, a, b give a count of 2 and the
     * array {a, b}. Returns null if either query throws.
     */
    private String[] getAllDistinctCommentIds() {
        List<String> idList = new ArrayList<String>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        int sum = 0;
        try {
            String sql = " select COUNT ( DISTINCT comment_id ) as total  from comment";
            cursor = db.rawQuery(sql, null);
            // The count query yields one row; on an empty table sum stays 0 and the result is an
            // empty array.
            while (cursor.moveToNext()) {
                sum = cursor.getInt(cursor.getColumnIndex("total"));
            }
        } catch (Exception e) {
            if(e != null && e.getMessage() != null)
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        int count = 0;
        String[] ids = new String[sum];
        try {
            String sql = " select  DISTINCT comment_id from comment order by comment_id asc";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("comment_id"));
                ids[count] = id;
                count ++;
            }
        } catch (Exception e) {
            if(e != null && e.getMessage() != null)
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }
    
    
    /**
     * Returns up to ten comments whose link_id equals id, newest comment_time first. The list is
     * empty when none match and null if the query throws, so callers must check for null.
     */
    public synchronized List<CommentDomain> getFirstPageCommentById(String id) {
        List<CommentDomain> comments = new ArrayList<CommentDomain>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            StringBuffer sb = new StringBuffer();
            sb.append(" select * from comment");
            sb.append(" where link_id = ? ");
            sb.append(" ORDER BY comment_time DESC ");
            sb.append(" limit 10");
            cursor = db.rawQuery(sb.toString(), new String[]{id});
            while (cursor.moveToNext()) {
                CommentDomain comment = buildCommentByCursor(cursor);
                comments.add(comment);
            }
        } catch (Exception e) {
            if(e != null && e.getMessage() != null)
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return comments;
    }
    
    
    /**
     * The column names here mirror those read back in buildCommentByCursor.
     */
    private ContentValues buildContentValuesByComments(CommentDomain comment) {
        ContentValues cv = new ContentValues();
        cv.put("comment_id", comment.getCommentId());
        cv.put("comment_user", comment.getCommentUser());
        cv.put("comment_content", comment.getCommentContent());
        cv.put("comment_time", comment.getCommentTime());
        cv.put("comment_icon", comment.getCommentIcon());
        cv.put("comment_praise", comment.getCommentPraise());
        cv.put("link_id", comment.getLinkId());
        return cv;
    }
    
    private CommentDomain buildCommentByCursor(Cursor cursor) {
        CommentDomain comment = new CommentDomain();
        comment.setCommentId(cursor.getString(cursor.getColumnIndex("comment_id")));
        comment.setCommentUser(cursor.getString(cursor.getColumnIndex("comment_user")));
        comment.setCommentContent(cursor.getString(cursor.getColumnIndex("comment_content")));
        comment.setCommentTime(cursor.getString(cursor.getColumnIndex("comment_time")));
        comment.setCommentIcon(cursor.getString(cursor.getColumnIndex("comment_icon")));
        // comment_praise is the only numeric field; the other columns are read as strings.
        comment.setCommentPraise(cursor.getInt(cursor.getColumnIndex("comment_praise")));
        comment.setLinkId(cursor.getString(cursor.getColumnIndex("link_id")));
        return comment;
    }

}
