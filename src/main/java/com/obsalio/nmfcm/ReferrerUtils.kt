package com.obsalio.nmfcm

import android.text.TextUtils
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.HashMap
import java.util.regex.Pattern

internal object ReferrerUtils {

    /**
     * Null or empty input gives null. The whole string is decoded before splitting. Example:
     * "nm_fid=1&nm_campid=2&x" gives {nm_fid=1, nm_campid=2, x=null}. A later duplicate key
     * overwrites an earlier one. A broken % escape, as in "q=50%", gives null too.
     */
    fun parseReferrerParams(rawReferrer: String?): HashMap<String, String?>? {
        if(TextUtils.isEmpty(rawReferrer)) {
            return null
        }
        val params: HashMap<String, String?> = HashMap<String, String?>()
        val decodedReferrer: String
        try {
            decodedReferrer = URLDecoder.decode(rawReferrer, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        }

        for (keyValue in decodedReferrer.split(Pattern.quote("&").toRegex()).toTypedArray()) {
            val pair: Array<String> = keyValue.split(Pattern.quote("=").toRegex()).toTypedArray()
            params[pair[0]] = if (pair.size > 1) pair[1] else null
        }

        return params
    }

    /**
     * A missing new referrer or click time counts as a duplicate. No saved referrer counts as new.
     * Otherwise it is a duplicate only when the trimmed referrers and the non-empty click times
     * both match.
     */
    fun isDuplicateReferrer(newReferrer: String?, newClickTime: String?, oldReferrer: String?, oldClickTime: String?): Boolean {
        if (TextUtils.isEmpty(newReferrer) || TextUtils.isEmpty(newClickTime)) {
            return true
        }
        if (TextUtils.isEmpty(oldReferrer)) {
            return false
        }
        return oldReferrer!!.trim { it <= ' ' } == newReferrer!!.trim { it <= ' ' } && !TextUtils.isEmpty(oldClickTime) && oldClickTime == newClickTime
    }
}
