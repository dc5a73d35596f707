/*
 * Declares compile-time string constants that name request parameters, grouped by topic under
 * short section comments. The object has no state, methods or logic. Callers refer to these names
 * instead of repeating the literal strings. At runtime only each constant's string value matters,
 * and that value does not always match the constant's name.
 */
package com.npaw.shared.core.params

// Request parameter names
object ReqParams {

    /**
     * Each entry is a const val, so the compiler copies the string into every place that uses it.
     * Renaming a constant is harmless. Changing its string changes the key that readers see, and
     * callers compiled separately keep the old text until they are rebuilt.
     */
    const val CODE = "code"
    const val TOKEN = "token"
    const val SESSION_ROOT = "sessionRoot"

    const val SESSION_ID = "sessionId"

    const val STREAM_KEY = "streamKey"
    const val PING_TIME = "pingTime"
    const val RESOURCE = "resource"
    const val ACCOUNT_CODE = "accountCode"
    const val USERNAME = "username"
    const val USER_ID = "userId"
    const val ENTITIES = "entities"
    const val ANONYMOUS_USER = "anonymousUser"
    const val RENDITION = "rendition"
    const val TITLE = "title"
    const val PROGRAM = "program"
    const val LIVE = "live"
    const val SEGMENT_DURATION = "segmentDuration"
    const val MEDIA_DURATION = "mediaDuration"
    const val MEDIA_RESOURCE = "mediaResource"
    const val TRANSACTION_CODE = "transactionCode"
    const val PROPERTIES = "properties"
    const val CDN = "cdn"
    const val DATA = "data"
    const val PROFILE = "profile"
    const val PROFILE_ID = "profileId"
    const val BUCKET = "bucket"
    const val PLAYER_VERSION = "playerVersion"
    const val DIMENSIONS = "dimensions"
    /**
     * PARAM_1 through PARAM_20 form a numbered run. Each string is param followed by its index,
     * from 1 to 20, and any extension of the run should keep that pattern.
     */
    const val PARAM_1 = "param1"
    const val PARAM_2 = "param2"
    const val PARAM_3 = "param3"
    const val PARAM_4 = "param4"
    const val PARAM_5 = "param5"
    const val PARAM_6 = "param6"
    const val PARAM_7 = "param7"
    const val PARAM_8 = "param8"
    const val PARAM_9 = "param9"
    const val PARAM_10 = "param10"
    const val PARAM_11 = "param11"
    const val PARAM_12 = "param12"
    const val PARAM_13 = "param13"
    const val PARAM_14 = "param14"
    const val PARAM_15 = "param15"
    const val PARAM_16 = "param16"
    const val PARAM_17 = "param17"
    const val PARAM_18 = "param18"
    const val PARAM_19 = "param19"
    const val PARAM_20 = "param20"
    const val PLUGIN_VERSION = "pluginVersion"
    const val LIB_VERSION = "libVersion"
    const val PLUGIN_INFO = "pluginInfo"
    const val ISP = "isp"
    const val CONNECTION_TYPE = "connectionType"
    const val IP = "ip"
    const val OBFUSCATE_IP = "obfuscateIp"
    const val PRIVACY_PROTOCOL = "privacyProtocol"
    const val PRELOAD_DURATION = "preloadDuration"
    const val PLAYER = "player"
    const val DEVICE_INFO = "deviceInfo"
    const val USER_TYPE = "userType"
    const val STREAMING_PROTOCOL = "streamingProtocol"
    const val EXPERIMENTS = "experiments"
    const val HOUSEHOLD_ID = "householdId"
    const val NAV_CONTEXT = "navContext"
    /**
     * The three smart switch strings spell the prefix smartswitch entirely in lower case, unlike
     * the camel-cased constant names. Lookups must match this exact spelling.
     */
    const val SMART_SWITCH_CONFIG_CODE = "smartswitchConfigCode"
    const val SMART_SWITCH_GROUP_CODE = "smartswitchGroupCode"
    const val SMART_SWITCH_CONTRACT_CODE = "smartswitchContractCode"
    const val NODE_TYPE = "nodeType"
    const val NODE_TYPE_STRING = "nodeTypeString"
    const val NODE_HOST = "nodeHost"
    const val APP_NAME = "appName"
    const val APP_RELEASE_VERSION = "appReleaseVersion"

    const val EMAIL = "email"
    const val PACKAGE = "package"
    const val SAGA = "saga"
    /**
     * The string tvshow is all lower case, while the neighbouring titleEpisode is camel case.
     */
    const val TV_SHOW = "tvshow"
    const val SEASON = "season"
    const val TITLE_EPISODE = "titleEpisode"

    const val TOTAL_BYTES = "totalBytes"

    // Content metadata
    const val CHANNEL = "channel"
    const val CONTENT_ID = "contentId"
    /**
     * imdbID and gracenoteID end in upper-case ID, while contentId, profileId and userId use Id.
     * Key comparisons here are exact strings, so the casing matters.
     */
    const val IMDB_ID = "imdbID"
    const val REFERER = "referer"
    const val GRACENOTE_ID = "gracenoteID"
    const val CONTENT_TYPE = "contentType"
    const val GENRE = "genre"
    const val CONTENT_LANGUAGE = "contentLanguage"
    const val SUBTITLES = "subtitles"
    const val CONTRACTED_RESOLUTION = "contractedResolution"
    const val COST = "cost"
    const val PRICE = "price"
    const val PLAYBACK_TYPE = "playbackType"
    const val DRM = "drm"
    const val VIDEO_CODEC = "videoCodec"
    const val AUDIO_CODEC = "audioCodec"
    const val CODEC_SETTINGS = "codecSettings"
    const val CODEC_PROFILE = "codecProfile"
    const val CONTAINER_FORMAT = "containerFormat"

    const val ADS_EXPECTED = "adsExpected"
    /**
     * The constant is DEVICE_ID but its string is deviceUUID, so searching the text for deviceId
     * will not find this key.
     */
    const val DEVICE_ID = "deviceUUID"

    // URL parsing
    const val PARSED_RESOURCE = "parsedResource"

    // Video
    const val PLAYHEAD = "playhead"

    // Ads
    const val AD_TITLE = "adTitle"
    /**
     * AD_POSITION maps to plain position and AD_BREAK_NUMBER to breakNumber, without the ad prefix
     * that most keys in this group carry.
     */
    const val AD_POSITION = "position"
    const val AD_BREAK_NUMBER = "breakNumber"
    const val AD_NUMBER_IN_BREAK = "adNumberInBreak"
    const val AD_NUMBER = "adNumber"
    const val AD_CAMPAIGN = "adCampaign"
    const val AD_CREATIVE_ID = "adCreativeId"
    const val AD_PROVIDER = "adProvider"
    const val AD_RESOURCE = "adResource"
    const val AD_DURATION = "adDuration"
    const val AD_PLAYER_VERSION = "adPlayerVersion"
    const val AD_PROPERTIES = "adProperties"
    const val AD_ADAPTER_VERSION = "adAdapterVersion"
    const val AD_VIEWABILITY = "adViewability"
    const val AD_VIEWED_DURATION = "adViewedDuration"
    /**
     * EXTRAPARAM_1 through EXTRAPARAM_10 follow the same scheme as the param run, with extraparam
     * plus an index from 1 to 10, all lower case.
     */
    const val EXTRAPARAM_1 = "extraparam1"
    const val EXTRAPARAM_2 = "extraparam2"
    const val EXTRAPARAM_3 = "extraparam3"
    const val EXTRAPARAM_4 = "extraparam4"
    const val EXTRAPARAM_5 = "extraparam5"
    const val EXTRAPARAM_6 = "extraparam6"
    const val EXTRAPARAM_7 = "extraparam7"
    const val EXTRAPARAM_8 = "extraparam8"
    const val EXTRAPARAM_9 = "extraparam9"
    const val EXTRAPARAM_10 = "extraparam10"
    /**
     * FULLSCREEN, AUDIO, SKIPPABLE and SYSTEM sit in the Ads group but carry no ad prefix in
     * either name or value.
     */
    const val FULLSCREEN = "fullscreen"
    const val AUDIO = "audio"
    const val SKIPPABLE = "skippable"
    const val SYSTEM = "system"

    // Playback metrics
    const val JOIN_DURATION = "joinDuration"
    const val PAUSE_DURATION = "pauseDuration"
    const val SEEK_DURATION = "seekDuration"
    const val BUFFER_DURATION = "bufferDuration"
    const val BITRATE = "bitrate"
    const val AD_JOIN_DURATION = "adJoinDuration"
    const val AD_PAUSE_DURATION = "adPauseDuration"
    const val AD_BUFFER_DURATION = "adBufferDuration"
    const val AD_TOTAL_DURATION = "adTotalDuration"
    const val AD_PLAYHEAD = "adPlayhead"
    const val AD_BITRATE = "adBitrate"
    const val AD_URL = "adUrl"
    const val AD_INSERTION_TYPE = "adInsertionType"
    const val DROPPED_FRAMES = "droppedFrames"
    const val PLAYRATE = "playrate"
    const val LATENCY = "latency"
    const val PACKET_LOSS = "packetLoss"
    const val PACKET_SENT = "packetSent"

    const val METRICS = "metrics"
    const val GIVEN_BREAKS = "givenBreaks"
    const val EXPECTED_BREAKS = "expectedBreaks"
    const val EXPECTED_PATTERN = "expectedPattern"
    const val BREAKS_TIME = "breaksTime"
    const val GIVEN_ADS = "givenAds"
    const val EXPECTED_ADS = "expectedAds"
    const val SESSION_METRICS = "sessionMetrics"

    const val FPS = "fps"
    const val THROUGHPUT = "throughput"
    const val LANGUAGE = "language"
    const val DETAILS = "details"
    const val P2P_DOWNLOADED_TRAFFIC = "p2pDownloadedTraffic"
    const val CDN_DOWNLOADED_TRAFFIC = "cdnDownloadedTraffic"
    const val CDN_BALANCER_RESPONSE_UUID = "cdnBalancerResponseUUID"
    /**
     * The string is uploadTraffic, not uploadedTraffic, so it differs from the constant name.
     */
    const val UPLOADED_TRAFFIC = "uploadTraffic"
    const val TIMEMARK = "timemark"
    const val TRANSPORT_FORMAT = "transportFormat"
    const val ADS_BLOCKED = "adsBlocked"
    /**
     * DEVICE_EDID maps to the bare string edid.
     */
    const val DEVICE_EDID = "edid"
    const val LINKED_VIEW_ID = "linkedViewId"
    const val TRIGGERED_EVENTS = "triggeredEvents"

    /**
     * Both balancer strings are snake_case and unrelated to their constant names: real_traffic for
     * bytes and improved_bandwidth_estimation for rate.
     */
    const val BALANCER_BYTES = "real_traffic"
    const val BALANCER_RATE = "improved_bandwidth_estimation"
    const val HAS_END_DATETIME = "hasEndDatetime"

    // Ping and CDN Detection
    const val CDN_PROFILE_NAME = "profileName"
    /**
     * CDN_PING_DETAILS holds the same string as DATA. Both constants therefore produce the
     * identical key data, and code that looks keys up by value cannot tell which constant was
     * used.
     */
    const val CDN_PING_DETAILS = "data"

    // CDN Balancing construct
    const val CDN_BALANCER_VERSION = "v"
    const val CDN_BALANCER_API_AVG_RESPONSE_TIME = "api_avg_response_time"
    const val CDN_BALANCER_API_MIN_RESPONSE_TIME = "api_min_response_time"
    const val CDN_BALANCER_API_MAX_RESPONSE_TIME = "api_max_response_time"
    const val CDN_BALANCER_API_RESPONSES = "api_responses"
    const val CDN_BALANCER_API_ERRORS = "api_errors"
    /**
     * CDN_BALANCER_BUCKET has the same string as BUCKET, so the two name one key.
     */
    const val CDN_BALANCER_BUCKET = "bucket"
    const val CDN_BALANCER_IS_LIVE = "is_live"
    const val CDN_BALANCER_VIDEO_ID = "video_id"
    const val CDN_BALANCER_FORCE_DECISION = "force_decision"
    const val CDN_BALANCER_REQUEST_PLATFORM = "request_platform"
    const val CDN_BALANCER_P2P_AVAILABLE = "p2p_available"
    const val CDN_BALANCER_BOLINA_AVAILABLE = "bolina_available"
    const val CDN_BALANCER_ACTIVE_SWITCHING_PRIORITY = "active_switching_priority"
    const val CDN_BALANCER_PRIORITY_CDN = "priority_cdn"
    const val CDN_BALANCER_CHUNK_DURATION = "chunk_duration"
    const val CDN_BALANCER_ANNOUNCED_CDNS = "announced_cdns"

    // Error request
    const val ERROR_CODE = "errorCode"
    /**
     * ERROR_MESSAGE maps to the shortened errorMsg. The other error keys spell their suffix out in
     * full.
     */
    const val ERROR_MESSAGE = "errorMsg"
    const val ERROR_METADATA = "errorMetadata"
    const val ERROR_LEVEL = "errorLevel"
}
