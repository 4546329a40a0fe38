package com.elbelix.myreader.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.elbelix.myreader.ui.bookshelf.BookHistory;

/**
 * 协议偏好设置管理类
 * 负责管理用户对隐私政策的同意状态
 */
public class ProtocolPrefs {
    private static ProtocolPrefs instance;
    private SharedPreferences prefs;

    /**
     * Shares the BookHistory preference file. The key "protocl" must keep this spelling to read
     * values already stored.
     */
    private ProtocolPrefs(Context context) {
        prefs = context.getSharedPreferences(BookHistory.prefFileName, Context.MODE_PRIVATE);
    }

    /**
     * 获取单例实例
     */
    public static synchronized ProtocolPrefs getInstance(Context context) {
        // The preferences are taken from the latest caller's context, so a new application
        // instance never reads a stale copy.
        if (instance == null) {
            instance = new ProtocolPrefs(context);
        } else {
            instance.prefs = context.getSharedPreferences(BookHistory.prefFileName, Context.MODE_PRIVATE);
        }
        return instance;
    }

    /**
     * 检查用户是否已接受隐私政策
     * @return true表示已接受，false表示未接受
     */
    public boolean isAccepted() {
        // A null prefs counts as accepted.
        if (prefs == null) {
            return true;
        }
        return prefs.getBoolean("protocl", false);
    }

    /**
     * 设置用户对隐私政策的同意状态
     * @param accepted true表示接受，false表示拒绝
     */
    public void setAccepted(boolean accepted) {
        prefs.edit().putBoolean("protocl", accepted).commit();
    }
}
