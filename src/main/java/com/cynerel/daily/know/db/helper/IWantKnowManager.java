/*
 * Stores IWantKnowDomain records in the local SQLite table iwant_know through one shared instance
 * and reads them back in pages of at most ten, newest iwant_time first. addIWantKnow skips a
 * record whose iwant_id is already present by binary-searching a sorted list of stored ids.
 * checkAndUpdateIwantKnow rewrites a stored record only when its praise flag, icon or praise count
 * differs. Flags are kept as 1 or 0: updatePraiseStatuByUserId writes iwant_praised for every
 * record of one user, and getTopIwantKnows selects rows whose iwant_toped is 1.
 */
package com.cynerel.daily.know.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerel.daily.know.db.ZhidaoDBHelper;
import com.cynerel.daily.know.domain.IWantKnowDomain;
import com.cynerel.daily.know.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class IWantKnowManager {
    protected final String TAG = this.getClass().getSimpleName();
    private ZhidaoDBHelper dbHelper;
    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed manager.
     */
    private static volatile IWantKnowManager instance;
    
    
    private IWantKnowManager(Context context) {
        dbHelper = ZhidaoDBHelper.getInstance(context.getApplicationContext());
    }

    /**
     * The first call builds the manager; later calls return that instance and ignore their context
     * argument.
     */
    public static IWantKnowManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ArticleManager.class) {
                if (instance == null) {
                    instance = new IWantKnowManager(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * Overwrites every column of the row with this iwant_id from the given object, but only when
     * the stored iwant_praised, iwant_icon or iwant_praise_num differs; an identical row is left
     * alone. For praised true, icon a.png, count 5 and id 42, the arguments are {"1", "a.png",
     * "5", "42"}.
     */
    public synchronized boolean checkAndUpdateIwantKnow(IWantKnowDomain iwant) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where = "  (iwant_praised != ?  or iwant_icon != ?  or iwant_praise_num != ?)  and iwant_id = ? ";
        int praise = iwant.isPraised() ? 1 : 0;
        int praiseNum = iwant.getIwantPraiseNum();
        // The numbers are turned into strings because selection arguments are passed as a String
        // array.
        String[] params = {praise + "", iwant.getIwantIcon(), praiseNum + "", iwant.getIwantId()};
        ContentValues cv = buildContentValuesByIWantKnow(iwant);
        try {
            // update returns the number of changed rows, so result is true whenever no exception
            // is thrown, including when nothing matched.
            long rows = db.update("iwant_know", cv, where, params);
            if(rows != -1L) result = true;
        } catch (Exception e) {
            if(e != null && e.getMessage() != null)
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Returns false on an already stored iwant_id or on an exception, and true otherwise. The
     * duplicate return skips setTransactionSuccessful, so endTransaction rolls back.
     */
    public synchronized boolean addIWantKnow(IWantKnowDomain iwant) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            String[] idList = getAllDistinctIWantKnowIds();
            String id = iwant.getIwantId();
            // The binary search needs the ascending order that getAllDistinctIWantKnowIds queries
            // for.
            if(Utils.binarySearch(idList, id) >= 0) return result;
            ContentValues cv = buildContentValuesByIWantKnow(iwant);
            db.insert("iwant_know", null, cv);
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
     * Works in two passes: COUNT(DISTINCT iwant_id) sizes the array, then the ascending DISTINCT
     * query fills it. An empty table yields an empty array, and any exception yields null.
     */
    private String[] getAllDistinctIWantKnowIds() {
        List<String> idList = new ArrayList<String>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        int sum = 0;
        try {
            String sql = " select COUNT ( DISTINCT iwant_id ) as total  from iwant_know";
            cursor = db.rawQuery(sql, null);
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
            String sql = " select  DISTINCT iwant_id from iwant_know order by iwant_id asc";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("iwant_id"));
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
     * Returns up to ten records posted by userId, newest first; the list is empty when none match
     * and null on error. String.valueOf turns a null userId into the text "null", which is then
     * matched literally.
     */
    public synchronized List<IWantKnowDomain> getMyIwantKnows(String userId) {
        List<IWantKnowDomain> iwants = new ArrayList<IWantKnowDomain>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            StringBuffer sb = new StringBuffer();
            sb.append(" select * from iwant_know");
            sb.append(" where iwant_user_id = ? ");
            sb.append(" ORDER BY iwant_time DESC ");
            sb.append(" limit 10");
            cursor = db.rawQuery(sb.toString(), new String[]{String.valueOf(userId)});
            while (cursor.moveToNext()) {
                IWantKnowDomain iwant = buildIWantKnowByCursor(cursor);
                iwants.add(iwant);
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
        return iwants;
    }


    /**
     * Selects rows whose iwant_toped is 1, the value buildContentValuesByIWantKnow writes when
     * isToped() is true. At most ten come back, newest first, and the result is null on error.
     */
    public synchronized List<IWantKnowDomain> getTopIwantKnows() {
        List<IWantKnowDomain> iwants = new ArrayList<IWantKnowDomain>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            StringBuffer sb = new StringBuffer();
            sb.append(" select * from iwant_know");
            sb.append(" where iwant_toped = 1 ");
            sb.append(" ORDER BY iwant_time DESC ");
            sb.append(" limit 10");
            cursor = db.rawQuery(sb.toString(), null);
            while (cursor.moveToNext()) {
                IWantKnowDomain iwant = buildIWantKnowByCursor(cursor);
                iwants.add(iwant);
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
        return iwants;
    }
    
    /**
     * Returns the newest ten records of any user, with the same empty-list and null results as the
     * filtered queries.
     */
    public synchronized List<IWantKnowDomain> getFirstPageIwantKnows() {
        List<IWantKnowDomain> iwants = new ArrayList<IWantKnowDomain>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            StringBuffer sb = new StringBuffer();
            sb.append(" select * from iwant_know");
            sb.append(" ORDER BY iwant_time DESC ");
            sb.append(" limit 10");
            cursor = db.rawQuery(sb.toString(), null);
            while (cursor.moveToNext()) {
                IWantKnowDomain iwant = buildIWantKnowByCursor(cursor);
                iwants.add(iwant);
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
        return iwants;
    }
    
    /**
     * Sets iwant_praised to statu on every row whose iwant_user_id matches; readers treat any
     * nonzero statu as praised. Returns true unless update throws, even when no row matched.
     */
    public synchronized boolean updatePraiseStatuByUserId(String userId, int statu) {
        boolean result = false;
        String where = " iwant_user_id = ? ";
        String[] params = {userId};
        ContentValues contentValue = new ContentValues();
        contentValue.put("iwant_praised", statu);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long rows = db.update("iwant_know", contentValue, where, params);
            if(rows != -1L) result = true;
        } catch (Exception e) {
            if(e != null && e.getMessage() != null)
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Writes all nine columns, so an update built from these values also rewrites iwant_toped and
     * iwant_user_id.
     */
    private ContentValues buildContentValuesByIWantKnow(IWantKnowDomain iwant) {
        ContentValues cv = new ContentValues();
        cv.put("iwant_id", iwant.getIwantId());
        cv.put("iwant_user", iwant.getIwantUser());
        cv.put("iwant_icon", iwant.getIwantIcon());
        cv.put("iwant_content", iwant.getIwantContent());
        cv.put("iwant_time", iwant.getIwantTime());
        cv.put("iwant_praise_num", iwant.getIwantPraiseNum());
        // Booleans are stored as 1 or 0; buildIWantKnowByCursor reads any nonzero value as true.
        cv.put("iwant_praised", iwant.isPraised() ? 1 : 0);
        cv.put("iwant_toped", iwant.isToped() ? 1 : 0);
        cv.put("iwant_user_id", iwant.getIwantUserId());
        return cv;
    }
    
    /**
     * Each column is looked up by name, so the reads do not depend on the column order that select
     * * returns.
     */
    private IWantKnowDomain buildIWantKnowByCursor(Cursor cursor) {
        IWantKnowDomain iwant = new IWantKnowDomain();
        iwant.setIwantId(cursor.getString(cursor.getColumnIndex("iwant_id")));
        iwant.setIwantUser(cursor.getString(cursor.getColumnIndex("iwant_user")));
        iwant.setIwantIcon(cursor.getString(cursor.getColumnIndex("iwant_icon")));
        iwant.setIwantContent(cursor.getString(cursor.getColumnIndex("iwant_content")));
        iwant.setIwantTime(cursor.getString(cursor.getColumnIndex("iwant_time")));
        iwant.setIwantPraiseNum(cursor.getInt(cursor.getColumnIndex("iwant_praise_num")));
        iwant.setIwantUserId(cursor.getString(cursor.getColumnIndex("iwant_user_id")));
        iwant.setPraised(cursor.getInt(cursor.getColumnIndex("iwant_praised")) == 0 ? false : true);
        iwant.setToped(cursor.getInt(cursor.getColumnIndex("iwant_toped")) == 0 ? false : true);
        return iwant;
    }

}
