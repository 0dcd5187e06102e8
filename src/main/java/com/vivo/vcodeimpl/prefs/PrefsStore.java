/*
 * Wraps one private SharedPreferences file, "vcode_impl_common", in static getters and setters
 * grouped by topic: first-launch flag, last exception report time, common device identifiers,
 * account, file-clear time, database cipher values and per-module fuse days. The file is opened
 * once, when the class first initialises, from the context that TrackerConfigImpl holds. Most
 * setters use apply, which updates memory at once and writes to disk in the background. flush and
 * the FuseStore setters use commit, which writes before returning.
 */
package com.vivo.vcodeimpl.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.vivo.vcodeimpl.TrackerConfigImpl;

public class PrefsStore {

    /**
     * If TrackerConfigImpl's context is null at this point, static initialisation fails and every
     * later use of PrefsStore throws, so that context must be set first.
     */
    private static final SharedPreferences prefs = TrackerConfigImpl.getInstance()
            .getContext().getSharedPreferences("vcode_impl_common", Context.MODE_PRIVATE);

    @SuppressLint("ApplySharedPref")
    public static void flush() {
        // Commits an empty edit on the calling thread; the boolean result of commit is ignored.
        prefs.edit().commit();
    }

    public static class FirstLaunchStore {
        // 已经上报 first_launch
        public static String getFirstLaunchReported() {
            // Returns "" until a value is stored. The other string getters here share that
            // default, and the number getters default to 0.
            return prefs.getString("first_launch_reported", "");
        }

        public static void setFirstLaunchReported(String firstLaunchReported) {
            prefs.edit().putString("first_launch_reported", firstLaunchReported).apply();
        }
    }

    public static class ExceptionStore {

        //最后一次上报异常事件的时间
        public static long getExceptionLastReport() {
            return prefs.getLong("exception_handler_last_report", 0);
        }

        public static void setExceptionLastReport(long exceptionLastReport) {
            prefs.edit().putLong("exception_handler_last_report", exceptionLastReport).apply();
        }

    }

    /**
     * Five identifiers, each under its own key and written by its own apply, so setting several of
     * them is not one atomic change.
     */
    public static class CommonParamsStore {

        // 公共UFSID
        public static String getCommonUfsid() {
            return prefs.getString("common_params_ufsid", "");
        }

        public static void setCommonUfsid(String commonUfsid) {
            prefs.edit().putString("common_params_ufsid", commonUfsid).apply();
        }

        // 公共VAID
        public static String getCommonVaid() {
            return prefs.getString("common_params_vaid", "");
        }

        public static void setCommonVaid(String commonVaid) {
            prefs.edit().putString("common_params_vaid", commonVaid).apply();
        }

        // 公共OAID
        public static String getCommonOaid() {
            return prefs.getString("common_params_oaid", "");
        }

        public static void setCommonOaid(String commonOaid) {
            prefs.edit().putString("common_params_oaid", commonOaid).apply();
        }

        // 公共AAID
        public static String getCommonAaid() {
            return prefs.getString("common_params_aaid", "");
        }

        public static void setCommonAaid(String commonAaid) {
            prefs.edit().putString("common_params_aaid", commonAaid).apply();
        }

        // 公共GUID
        public static String getCommonGuid() {
            return prefs.getString("common_params_guid", "");
        }

        public static void setCommonGuid(String commonGuid) {
            prefs.edit().putString("common_params_guid", commonGuid).apply();
        }

    }

    public static class AccountStore {
        // 上送的账号:ID
        public static String getAccountId() {
            return prefs.getString("account_id", "");
        }

        /**
         * Type and id are saved by separate edits. clearAccount removes both keys in one edit,
         * after which getAccountId gives "" and getAccountType gives 0.
         */
        public static void setAccountType(int accountType) {
            prefs.edit().putInt("account_type", accountType).apply();
        }

        public static void setAccountId(String accountId) {
            prefs.edit().putString("account_id", accountId).apply();
        }

        public static int getAccountType() {
            return prefs.getInt("account_type", 0);
        }

        public static void clearAccount() {
            prefs.edit().remove("account_id").remove("account_type").apply();
        }
    }

    public static class FileClearStore {
        // 文件删除时间
        public static long getFileClearTime() {
            return prefs.getLong("file_clear_time", 0);
        }

        public static void setFileClearTime(long fileClearTime) {
            prefs.edit().putLong("file_clear_time", fileClearTime).apply();
        }
    }

    public static class SqlCipherStore {
        /**
         * Key and IV are separate entries with no link between them, so either can read as "" if
         * only the other was stored.
         */
        public static String getSqlCipherKey() {
            return prefs.getString("sql_cipher_key", "");
        }

        public static void setSqlCipherKey(String sqlCipherKey) {
            prefs.edit().putString("sql_cipher_key", sqlCipherKey).apply();
        }

        public static String getSqlCipherIv() {
            return prefs.getString("sql_cipher_iv", "");
        }

        public static void setSqlCipherIv(String sqlCipherIv) {
            prefs.edit().putString("sql_cipher_iv", sqlCipherIv).apply();
        }

    }

    public static class FuseStore {

        /**
         * Keys are per module, e.g. module "m1" reads "fuse_fused_day_m1"; a null moduleId gives
         * "fuse_fused_day_null".
         */
        public static String getFusedDay(String moduleId) {
            return prefs.getString("fuse_fused_day_" + moduleId, "");
        }

        // sync 为 false 时移除该记录
        @SuppressLint("ApplySharedPref")
        public static void setFusedDay(String moduleId, String fused, boolean sync) {
            (sync ? prefs.edit().putString("fuse_fused_day_" + moduleId, fused)
                    : prefs.edit().remove("fuse_fused_day_" + moduleId)).commit();
        }

        public static String getFileFusedDay(String moduleId) {
            return prefs.getString("fuse_file_fused_day_" + moduleId, "");
        }

        /**
         * Like setFusedDay, but under the "fuse_file_fused_day_" prefix. sync true stores
         * fileFused, and sync false removes the entry and ignores fileFused; either way the edit
         * is committed before returning.
         */
        @SuppressLint("ApplySharedPref")
        public static void setFileFusedDay(String moduleId, String fileFused, boolean sync) {
            (sync ? prefs.edit().putString("fuse_file_fused_day_" + moduleId, fileFused)
                    : prefs.edit().remove("fuse_file_fused_day_" + moduleId)).commit();
        }

    }

}
