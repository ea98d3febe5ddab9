/*
 * Shared string constants used as record and field names. Capitalized values such as "PublicPost",
 * "Chat" and "ChatTemp" sit beside lowercase field-style keys such as "nickname" and "readBy".
 * Several constants hold identical strings, so code may refer to the same key through different
 * names.
 */
package com.quavovik.pocketvideo.model;

public class ParseKeys {
    static public String lastSender = "lastSender";
    static public String fbIdTemp = "fbIdTemp";
    static public String tempDone = "tempDone";

    static public String publicPost = "PublicPost";
    static public String follow = "Follow";
    static public String publicComment = "PublicComment";
    static public String user = "User";
    static public String nickname = "nickname";
    static public String email = "email";
    static public String emailMessenger = "emailMessenger";
    static public String contacts = "contacts";
    static public String favorites = "favorites";
    static public String firstName = "firstName";
    static public String blocks = "blocks";
    static public String phone = "phone";
    static public String videoRef = "video";
    static public String location = "location";
    static public String caption = "caption";
    static public String fbId = "fbId";
    /**
     * Same string as fbIdTemp, so either constant yields an identical key.
     */
    static public String tempFbId = "fbIdTemp";
    static public String phoneTemp = "phoneTemp";
    static public String temporary = "temporary";
    static public String fbUserData = "fbUserData";
    static public String profileSet = "profileSet";
    static public String profileImage = "profileImage";
    static public String twitterIds = "twitterIds";
    static public String message = "Message";
    static public String hiddenSearch = "hiddenSearch";
    static public String contactInfo = "contactInfo";
    static public String fbIds = "fbIds";
    static public String phones = "phones";
    static public String userTemp = "UserTemp";
    static public String androidDevice = "AndroidDevice";
    static public String type = "type";
    static public String modelName = "modelName";
    /**
     * Differs from fbUserData only by letter case, and string keys compare case-sensitively, so
     * the two are distinct keys.
     */
    static public String fbUserDataAlt = "FBUserData";
    /**
     * Same string as fbId.
     */
    static public String fbIdAlt = "fbId";
    static public String json = "json";
    static public String age = "age";
    static public String birthday = "birthday";
    static public String gender = "gender";
    /**
     * Same string as email.
     */
    static public String emailAddress = "email";
    static public String locale = "locale";
    /**
     * Differs from androidDevice only by its leading lowercase letter, so it is a separate key.
     */
    static public String androidDeviceSetting = "androidDevice";
    static public String sender = "sender";
    static public String senderId = "senderId";
    static public String chat = "chat";
    /**
     * Same string as videoRef, both being "video".
     */
    static public String videoName = "video";
    static public String gif = "gif";
    /**
     * Uses an underscore, unlike the camel-case keys around it.
     */
    static public String videoUrl = "video_url";
    static public String duration = "duration";
    static public String thumbnail = "thumbnail";
    static public String readBy = "readBy";
    static public String likedBy = "likedBy";
    /**
     * Same string as location.
     */
    static public String locationKey = "location";
    static public String locationName = "locationName";
    static public String invitation = "invitation";
    static public String uploadId = "uploadId";
    static public String uploading = "uploading";
    static public String uploadFailed = "uploadFailed";
    static public String chatClass = "Chat";
    static public String chatTempClass = "ChatTemp";
    static public String members = "members";
    static public String mutedBy = "mutedBy";
    static public String blocked = "blocked";
    static public String lastMessageAt = "lastMessageAt";
    static public String groupName = "groupName";
    static public String owner = "owner";
    static public String lastThumbnail = "lastThumbnail";
}
