/*
 * URL helpers that find the common ending of a set of URLs and decide whether a URL starts a new
 * manifest.
 */
package com.npaw.balancer.utils

object Util {
    /**
     * Grows candidates backwards from the shortest URL and keeps the longest one that every URL
     * ends with. For example, a/x/s.ts and b/y/s.ts give /s.ts. An empty list gives an empty
     * string.
     */
    fun getLongestSuffix(urls: List<String>, firstChar: Char? = null): String {
        val sortedUrls = urls.toMutableList().apply { sortBy { it.length } }
        var suffix = ""

        sortedUrls.getOrNull(0)?.let { smallestString ->
            var candidate = ""
            for (i in smallestString.length - 1 downTo 0) {
                candidate = smallestString[i] + candidate
                // Stop at the first suffix not shared by every url
                if (!sortedUrls.all { it.endsWith(candidate) }) {
                    break
                }
                suffix = candidate
            }
        }

        if (firstChar != null) {
            val firstCharIdx = suffix.indexOf(firstChar)
            // Trims only when the character occurs after index 0, so ab/c.ts with '/' becomes
            // /c.ts. A missing or leading character keeps the whole suffix.
            if (firstCharIdx > 0) {
                suffix = suffix.substring(startIndex = firstCharIdx, endIndex = suffix.length)
            }
        }

        return suffix
    }

    /**
     * With lastManifest /a/m.mpd, the URL /a/v.mpd returns false because it shares the folder /a,
     * while /b/v.mpd returns true. The extension may appear anywhere in the last segment, query
     * string included.
     */
    fun isManifest(currentUrl: String, lastManifest: String): Boolean {
        val lastSegment = currentUrl.split("/").last()

        Constants.MANIFEST_EXTENSIONS.forEach { manifestExtension ->
            if (lastSegment.contains(manifestExtension)) {
                if (lastManifest.isNotEmpty()) {
                    val lastFolder = lastManifest.substringBeforeLast("/")
                    return !currentUrl.startsWith(lastFolder)
                } else {
                    return true
                }
            }
        }

        return false
    }
}
