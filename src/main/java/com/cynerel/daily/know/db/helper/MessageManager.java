/*
 * Stores MessageDomain records in the local SQLite table message through one shared instance and
 * reads them back filtered by message_statu and message_user. addMessage inserts a record only
 * when its message_id is absent; inside a transaction, it checks this by binary search over all
 * stored ids sorted ascending. updateMessageReadStatuById sets message_statu to 1 for one id,
 * after which the message is returned by queries for statu 1. The two private builders map the
 * same seven columns in each direction.
 */
package com.cynerel.daily.know.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerel.daily.know.db.ZhidaoDBHelper;
import com.cynerel.daily.know.domain.MessageDomain;
import com.cynerel.daily.know.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MessageManager {
    protected final String TAG = this.getClass().getSimpleName();
    private ZhidaoDBHelper dbHelper;
    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed manager.
     */
    private static volatile MessageManager instance;
    
    
    private MessageManager(Context context) {
        dbHelper = ZhidaoDBHelper.getInstance(context.getApplicationContext());
    }

    /**
     * The first call builds the manager; later calls return that instance and ignore their context
     * argument.
     */
    public static MessageManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MessageManager.class) {
                if (instance == null) {
                    instance = new MessageManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns false when the message_id is already stored or anything throws, and true otherwise.
     * The duplicate return leaves setTransactionSuccessful uncalled, so endTransaction rolls the
     * transaction back.
     */
    public synchronized boolean addMessage(MessageDomain message) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            String[] idList = getAllDistinctMessageIds();
            String id = message.getId();
            // The ids arrive sorted ascending from their query, which the binary search requires;
            // a non-negative index means a match.
            if(Utils.binarySearch(idList, id) >= 0) return result;
            ContentValues cv = buildContentValuesByMessage(message);
            db.insert("message", null, cv);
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
     * Returns every message with the given statu and user, in no set order and with no row limit.
     * The list is empty when none match and null if the query throws. statu is passed as its
     * decimal text, so 0 becomes "0".
     */
    public synchronized List<MessageDomain> getMessageByReadStatuAndUser(int statu,String user) {
        List<MessageDomain> list = new ArrayList<MessageDomain>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("select * from ")
                    .append("message")
                    .append(" where ")
                    .append("message_statu")
                    .append(" = ?")
                    .append(" and ")
                    .append("message_user")
                    .append(" = ?");
            cursor = db.rawQuery(sb.toString(), new String[] {String.valueOf(statu), user});
            while (cursor.moveToNext()) {
                MessageDomain messageDomain = buildMessageByCursor(cursor);
                list.add(messageDomain);
            }

        } catch (Exception e) {
            if (e != null && e.getMessage() != null)
                e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
    
    /**
     * Counts distinct message_id values to size the array, then fills it from an ascending
     * DISTINCT query; rows with ids x, y, x give {x, y}. Returns null if either query throws.
     */
    private String[] getAllDistinctMessageIds() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        int sum = 0;
        try {
            String sql = " select COUNT ( DISTINCT message_id ) as total  from message";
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
            String sql = " select  DISTINCT message_id from message order by message_id asc";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("message_id"));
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
    
    public synchronized boolean updateMessageReadStatuById(String messageId){
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where = "  message_id = ?";
        String[] params = {messageId};
        ContentValues cv = new ContentValues();
        // Only message_statu changes; the other columns of the row stay as stored.
        cv.put("message_statu", 1);
        try {
            long rows = db.update("message", cv, where, params);
            // Returns true unless update throws, including when no row has this id, since update
            // returns a row count.
            if(rows != -1L) result = true;
        } catch (Exception e) {
            if(e != null && e.getMessage() != null)
            e.printStackTrace();
        }
        return result;
        
    }
    
    
    
    private ContentValues buildContentValuesByMessage(MessageDomain message) {
        ContentValues cv = new ContentValues();
        cv.put("message_id", message.getId());
        cv.put("message_time", message.getTime());
        cv.put("message_type", message.getType());
        cv.put("message_content", message.getContent());
        // statu is stored exactly as the domain holds it; updateMessageReadStatuById later writes
        // 1.
        cv.put("message_statu", message.getStatu());
        cv.put("message_user", message.getUser());
        cv.put("message_object_id", message.getObjectId());
        return cv;
    }

    private MessageDomain buildMessageByCursor(Cursor cursor) {
        MessageDomain message = new MessageDomain();
        message.setId(cursor.getString(cursor.getColumnIndex("message_id")));
        message.setContent(cursor.getString(cursor.getColumnIndex("message_content")));
        message.setTime(cursor.getString(cursor.getColumnIndex("message_time")));
        message.setType(cursor.getString(cursor.getColumnIndex("message_type")));
        // message_statu is the only integer column read back; the rest are strings.
        message.setStatu(cursor.getInt(cursor.getColumnIndex("message_statu")));
        message.setUser(cursor.getString(cursor.getColumnIndex("message_user")));
        message.setObjectId(cursor.getString(cursor.getColumnIndex("message_object_id")));
        return message;
    }
    
    

}
