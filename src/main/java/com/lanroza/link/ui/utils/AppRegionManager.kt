/*
 * Persists the region id in ProfilePrefs and maps it to an authorization region code.
 * normalizeRegionId keeps only an exact REGION_GLOBAL match, and any other string, including an
 * empty or differently cased one, becomes REGION_MAINLAND. The stored value is therefore one of
 * the two ids, which toAuthorizeRegion turns into OVERSEAS or CN.
 */
package com.lanroza.link.ui.utils

import android.content.Context

object AppRegionManager {
    const val REGION_MAINLAND = "cn_mainland"
    const val REGION_GLOBAL = "hk_mo_tw_overseas"
    const val AUTHORIZE_REGION_CN = "CN"
    const val AUTHORIZE_REGION_OVERSEAS = "OVERSEAS"

    fun getCurrentRegionId(context: Context): String {
        val savedRegionId = ProfilePrefs.load(context).regionId
        return normalizeRegionId(savedRegionId)
    }

    fun setRegion(context: Context, regionId: String) {
        ProfilePrefs.update(context) { current ->
            current.copy(regionId = normalizeRegionId(regionId))
        }
    }

    fun normalizeRegionId(regionId: String): String {
        return if (regionId == REGION_GLOBAL) {
            REGION_GLOBAL
        } else {
            REGION_MAINLAND
        }
    }

    fun toAuthorizeRegion(regionId: String): String {
        return if (normalizeRegionId(regionId) == REGION_GLOBAL) {
            AUTHORIZE_REGION_OVERSEAS
        } else {
            AUTHORIZE_REGION_CN
        }
    }

    fun reset(context: Context) {
        setRegion(context, REGION_MAINLAND)
    }
}
