/*
 * Builds an immutable feed post record from a loosely typed map, reading each field under a key
 * spelled the same as its property. Text, list and number fields go through the readString,
 * readStringList, readInt and readLong helpers, while flags are cast directly. Five label fields
 * get English fallbacks when their value comes back blank.
 */
package world.spektalk.mobile

/**
 * As a data class, two posts are equal only when every field matches,
 * including translation and like state.
 */
internal data class NativeSquareFeedPost(
    val id: String,
    val type: String,
    val authorName: String,
    val authorAvatar: String,
    val countryIconUrl: String,
    val timeText: String,
    val showPostTime: Boolean,
    val originalDescText: String,
    val descText: String,
    val isTranslated: Boolean,
    val isTranslating: Boolean,
    val translateText: String,
    val tagText: String,
    val tagList: List<String>,
    val likeText: String,
    val commentText: String,
    val coverImage: String,
    val imageList: List<String>,
    val videoUrl: String,
    val videoDurationSeconds: Int,
    val videoSizeBytes: Long,
    val audioUrl: String,
    val audioDuration: String,
    val isVip: Boolean,
    val isLiked: Boolean,
    val moreText: String,
    val publishText: String,
    val expandText: String,
    val collapseText: String,
    val fullscreenText: String,
) {
    /**
     * The factory sits on the companion so callers can write NativeSquareFeedPost.fromMap(map)
     * without building an instance first.
     */
    companion object {
        /**
         * Takes Map<*, *> so maps with any key and value types can be passed. Each flag uses a
         * safe cast with false as the fallback, so a missing key, a null or a non-Boolean value
         * all become false; for example the string "true" under isLiked yields false.
         */
        fun fromMap(map: Map<*, *>): NativeSquareFeedPost {
            // The label fallbacks use ifBlank, so an empty or whitespace-only value is replaced: "
            // " for moreText becomes "More". Both expandText and moreText fall back to the same
            // word.
            return NativeSquareFeedPost(
                id = map.readString("id"),
                type = map.readString("type"),
                authorName = map.readString("authorName"),
                authorAvatar = map.readString("authorAvatar"),
                countryIconUrl = map.readString("countryIconUrl"),
                timeText = map.readString("timeText"),
                showPostTime = map["showPostTime"] as? Boolean ?: false,
                originalDescText = map.readString("originalDescText"),
                descText = map.readString("descText"),
                isTranslated = map["isTranslated"] as? Boolean ?: false,
                isTranslating = map["isTranslating"] as? Boolean ?: false,
                translateText = map.readString("translateText"),
                tagText = map.readString("tagText"),
                tagList = map.readStringList("tagList"),
                likeText = map.readString("likeText"),
                commentText = map.readString("commentText"),
                coverImage = map.readString("coverImage"),
                imageList = map.readStringList("imageList"),
                videoUrl = map.readString("videoUrl"),
                videoDurationSeconds = map.readInt("videoDurationSeconds"),
                videoSizeBytes = map.readLong("videoSizeBytes"),
                audioUrl = map.readString("audioUrl"),
                audioDuration = map.readString("audioDuration"),
                isVip = map["isVip"] as? Boolean ?: false,
                isLiked = map["isLiked"] as? Boolean ?: false,
                moreText = map.readString("moreText").ifBlank { "More" },
                publishText = map.readString("publishText").ifBlank { "Post" },
                expandText = map.readString("expandText").ifBlank { "More" },
                collapseText = map.readString("collapseText").ifBlank { "Less" },
                fullscreenText = map.readString("fullscreenText").ifBlank { "Full screen" }
            )
        }
    }
}
