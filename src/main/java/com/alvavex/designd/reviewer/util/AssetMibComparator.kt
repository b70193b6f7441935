/*
 * Orders asset file names of the form prefix_width_height_dpi.ext so the best match for the
 * current screen sorts first. compare parses both names, classes each asset and the device as
 * tablet or not with isMibTabletSize, and then decides in a fixed order: matching size class,
 * non-default prefix, closest width, closest height, closest dpi.
 */
package com.alvavex.designd.reviewer.util

import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import com.alvavex.designd.reviewer.R

class AssetMibComparator(private val mRes: Resources) : Comparator<String> {

    companion object {
        private const val PREFIX_DEFAULT_MIB = "default";
    }

    /**
     * Computes the diagonal in inches from pixel sizes and dpi, e.g. 1920 by 1080 at 400 dpi gives
     * about 5.5 inches, and compares it with the tablet_screen_size dimension; swapping height and
     * width does not change the result.
     */
    internal fun isMibTabletSize(height: Int, width: Int, dpi: Float): Boolean {
        val x = height.toDouble() / dpi.toDouble()
        val y = width.toDouble() / dpi.toDouble()
        val screenInches = Math.sqrt(x * x + y * y)
        return screenInches > mRes.getDimension(R.dimen.tablet_screen_size)
    }

    override fun compare(lhs: String, rhs: String): Int {
        var a = lhs
        var b = rhs
        // Strip the asset file extension away
        a = a.substring(0, a.indexOf("."))
        b = b.substring(0, b.indexOf("."))
        // Each name needs a '.' and at least four underscore-separated parts whose last three are
        // integers, otherwise the substring, indexing or toInt calls throw.
        val assetA = a.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val assetB = b.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val displayMetrics: DisplayMetrics = mRes.getDisplayMetrics()
        val orientation: Int = mRes.getConfiguration().orientation
        // In portrait the pixel counts are swapped, so width and height are compared as if the
        // device were in landscape.
        val width: Int = if (orientation == Configuration.ORIENTATION_LANDSCAPE) displayMetrics.widthPixels else displayMetrics.heightPixels
        val height: Int = if (orientation == Configuration.ORIENTATION_LANDSCAPE) displayMetrics.heightPixels else displayMetrics.widthPixels

        // Is THIS device a tablet?
        val isDileTablet: Boolean = isMibTabletSize(displayMetrics.heightPixels, displayMetrics.widthPixels, displayMetrics.xdpi)

        // Width/height/dpi of asset A and B.
        val wA = assetA[1].toInt()
        val hA = assetA[2].toInt()
        val dA = assetA[3].toInt()
        val wB = assetB[1].toInt()
        val hB = assetB[2].toInt()
        val dB = assetB[3].toInt()

        // If only one of the assets is tablet-sized, prefer the one that matches the device
        val isDileTabletWithAssetA = isMibTabletSize(wA, hA, dA.toFloat())
        val isDileTabletWithAssetB = isMibTabletSize(wB, hB, dB.toFloat())
        // Negative sorts lhs first: when exactly one asset is tablet-sized, the one whose class
        // equals the device's wins; otherwise assets with the default prefix sort after the
        // others.
        if (isDileTabletWithAssetA != isDileTabletWithAssetB) {
            return if (isDileTablet == isDileTabletWithAssetA) -1 else 1
        }
        // But if both are of the same size class, prefer resolutions that fit better
        return if (PREFIX_DEFAULT_MIB == assetA[0] && PREFIX_DEFAULT_MIB != assetB[0]) {
            // Prefer good default MIBs
            1
        } else if (PREFIX_DEFAULT_MIB != assetA[0] && PREFIX_DEFAULT_MIB == assetB[0]) {
            // Prefer good default MIBs
            -1
        } else if (Math.abs(width - wA) < Math.abs(width - wB)) {
            -1
        } else if (Math.abs(width - wA) > Math.abs(width - wB)) {
            // Width distance decides before height: on a 1920-wide device an asset 1920 wide beats
            // one 1280 wide, since 0 is less than 640.
            1
        } else if (Math.abs(height - hA) < Math.abs(height - hB)) {
            -1
        } else if (Math.abs(height - hA) > Math.abs(height - hB)) {
            1
        } else if (Math.abs(displayMetrics.xdpi.toInt() - dA) < Math.abs(displayMetrics.xdpi.toInt() - dB)) {
            -1
        } else if (Math.abs(displayMetrics.xdpi.toInt() - dA) > Math.abs(displayMetrics.xdpi.toInt() - dB)) {
            1
        } else {
            // Zero only when prefix status and the distances in width, height and truncated xdpi
            // all tie.
            0
        }
    }
}
