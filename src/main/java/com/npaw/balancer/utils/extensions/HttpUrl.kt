/*
 * Classifies a URL by the suffix of its last path segment, so query strings never affect the
 * result. A bare "/" path yields one empty segment, which matches no suffix.
 */
package com.npaw.balancer.utils.extensions

import okhttp3.HttpUrl

internal fun HttpUrl.isVideo(): Boolean =
    listOf(
        ".mp4",
        ".m4s",
        ".ts",
        ".cmf",
        ".dash",
        ".m4f"
    ).any(pathSegments.last()::endsWith)

internal fun HttpUrl.isManifest(): Boolean =
    listOf(
        ".m3u8",
        ".mpd"
    ).any(pathSegments.last()::endsWith)

/**
 * Cuts the segment at the first ';', so "index.m3u8;jsessionid=1" counts as a manifest here but
 * not in isManifest.
 */
internal fun HttpUrl.isManifestSpecialDelimiters(): Boolean =
    listOf(
        ".m3u8",
        ".mpd"
    ).any(pathSegments.last().substringBefore(";")::endsWith)

internal fun HttpUrl.isAudio(): Boolean =
    listOf(".aac").any(pathSegments.last()::endsWith)

internal fun HttpUrl.isSubtitles(): Boolean =
    listOf(".srt", ".vtt", ".ssa", ".ass", ".webvtt").any(pathSegments.last()::endsWith)
