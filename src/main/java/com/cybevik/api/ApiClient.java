/*
 * Wraps the app's server calls behind one lazily created shared client. Each public method builds
 * one ApiRequest for a fixed path, passing a numeric request kind and the caller's callback. It
 * adds its arguments as string parameters, turning numbers into text with String.valueOf, and
 * hands the request to the inherited execute. Methods typed RequestHandle return execute's handle
 * so callers can keep it, while the void ones drop it. Several methods share one path and differ
 * only in the fixed parameters they add, and markNotificationsRead splits its input over several
 * requests.
 */
package com.cybevik.api;

import android.content.Context;

import com.cybevik.app.DoNeverApplication;
import com.loopj.android.http.RequestHandle;

import java.util.List;

import org.json.JSONObject;

public class ApiClient extends BaseApiClient {
    /**
     * Holds the client that getInstance hands out; it stays null until the first call and is then
     * reused for the rest of the process.
     */
    protected static ApiClient instance;

    /**
     * Public, so code can still build its own clients besides the shared one; the context is
     * passed straight to BaseApiClient.
     */
    public ApiClient(Context context) {
        super(context);
    }

    /**
     * Synchronized so two threads calling at once cannot both see null and build two clients. The
     * client is built from DoNeverApplication.getInstance(), so callers pass no context.
     */
    public synchronized static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient(DoNeverApplication.getInstance());
        }
        return instance;
    }

    public RequestHandle getRecommendedUsers(double lat, double lng, int showType, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/pm/recommendUser", callback);
        // Coordinates go out as the text form of each double, so 31.25 is sent as "31.25".
        request.addParam("lat", String.valueOf(lat));
        request.addParam("lng", String.valueOf(lng));
        // Exactly one of the two flags is sent: showType 1 adds showFriend=1, and any other value,
        // such as 0 or 2, adds showAll=1.
        if (showType == 1) {
            request.addParam("showFriend", "1");
        } else {
            request.addParam("showAll", "1");
        }
        return execute(request);
    }

    public RequestHandle getReplies(int feedId, int page, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/feed/get-reply", callback);
        // The feed id and page number both go out as decimal text.
        request.addParam("id", String.valueOf(feedId));
        request.addParam("page", String.valueOf(page));
        return execute(request);
    }

    public RequestHandle setGender(int gender, ApiCallback callback) {
        // Writes to the same /service/setting path as setSchoolId, setUsername and setBirthday,
        // and each of these sends only its own field.
        ApiRequest request = new ApiRequest(2, "" + "/service/setting", callback);
        request.addParam("gender", String.valueOf(gender));
        return execute(request);
    }

    public RequestHandle replyToFeed(int feedId, String content, int toId, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/feed/reply", callback);
        request.addParam("feedId", String.valueOf(feedId));
        request.addParam("content", content);
        // toId is always sent, even when the caller has no specific target, so callers must pick a
        // value for it.
        request.addParam("toId", String.valueOf(toId));
        return execute(request);
    }

    /**
     * Sends both the numeric target id and emName, so the server gets the two identifiers
     * together.
     */
    public RequestHandle getContact(int targetId, String emName, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/user/getContact", callback);
        request.addParam("id", String.valueOf(targetId));
        request.addParam("emName", emName);
        return execute(request);
    }

    public RequestHandle replyThread(String emName, int threadId, int toId, final String message, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/replyThread", callback);
        request.addParam("threadId", String.valueOf(threadId));
        request.addParam("toId", String.valueOf(toId));
        // String.valueOf turns a null message into the four-letter text "null" rather than leaving
        // the parameter null.
        request.addParam("content", String.valueOf(message));
        // isPrivate and returnModel are fixed values that callers cannot change.
        request.addParam("isPrivate", "0");
        request.addParam("usename", emName);
        request.addParam("returnModel", "1");
        return execute(request);
    }

    public RequestHandle getTagFeeds(String name, int lastId, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/feed/list-tag", callback);
        // The tag name travels under the "id" key, and lastId carries the paging position.
        request.addParam("id", name);
        request.addParam("lastId", String.valueOf(lastId));
        return execute(request);
    }

    public RequestHandle sendMessageToContact(String content, int targetId, String emName, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/msg/sendToContact", callback);
        request.addParam("content", content);
        // The target id is sent under the key contactId, not id.
        request.addParam("contactId", String.valueOf(targetId));
        request.addParam("emName", emName);
        return execute(request);
    }

    public RequestHandle bindPushClient(String clientId, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/user/bindGeTui", callback);
        // The client id is forwarded unchanged as the only parameter.
        request.addParam("clientId", clientId);
        return execute(request);
    }

    public RequestHandle reportContent(String type, String id, int reasonType, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/admin/report", callback);
        // The type and id go out as given, and the reason code as decimal text.
        request.addParam("type", type);
        request.addParam("id", id);
        request.addParam("reasonType", String.valueOf(reasonType));
        return execute(request);
    }

    public RequestHandle shareToRenren(String key, String description, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/renrenShare", callback);
        request.addParam("key", key);
        // The description is optional and is only added when it is non-null, so omitting it sends
        // just the key.
        if (description != null) request.addParam("description", description);
        return execute(request);
    }

    public RequestHandle loginWithOAuth(String type, String deviceID, String deviceName, String code, String appId, int targetVersion, ApiCallback callback) {
        // Shares its path with loginWithToken; this variant sends appid and code, while the other
        // sends a serialized token.
        ApiRequest request = new ApiRequest(2, "" + "/service/oauthlogin", callback);
        request.addParam("type", type);
        request.addParam("appid", appId);
        request.addParam("code", code);
        request.addParam("deviceId", deviceID);
        request.addParam("deviceInfo", deviceName);
        // The target version travels as versionCode in decimal text.
        request.addParam("versionCode", String.valueOf(targetVersion));
        return execute(request);
    }

    public RequestHandle loginWithToken(String type, String deviceID, String deviceName, JSONObject token, int targetVersion, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/oauthlogin", callback);
        request.addParam("type", type);
        // The JSON object is serialized into a single parameter, so a null token throws
        // NullPointerException before any request is built.
        request.addParam("token", token.toString());
        request.addParam("deviceId", deviceID);
        request.addParam("deviceInfo", deviceName);
        request.addParam("versionCode", String.valueOf(targetVersion));
        return execute(request);
    }

    public RequestHandle bindRenren(JSONObject token, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/user/bindRenren", callback);
        // Serializes the token the same way loginWithToken does, and fails the same way on null.
        request.addParam("token", token.toString());
        return execute(request);
    }

    /**
     * Takes no parameters and drops the handle, so the caller cannot cancel the request.
     */
    public void sendTrace(ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/trace", callback);
        execute(request);
    }

    public void likePicture(String from, int cancelLike, int id, int count, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/user/likePicture", callback);
        request.addParam("id", String.valueOf(id));
        // The cancel flag goes out as whatever number the caller passes, and count is sent as
        // addCount.
        request.addParam("cancel", String.valueOf(cancelLike));
        request.addParam("from", from);
        request.addParam("addCount", String.valueOf(count));
        execute(request);
    }

    public void setAvatar(String url, String description, int width, int height, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/user/setAvatar", callback);
        request.addParam("url", url);
        request.addParam("description", description);
        // Width and height are sent as decimal text alongside the url and description.
        request.addParam("width", String.valueOf(width));
        request.addParam("height", String.valueOf(height));
        execute(request);
    }

    public void addVideo(String thumbUrl, String description, int imageWidth, int imageHeight, String videoUrl, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/feed/add-video", callback);
        // The thumbnail's url and size use their own keys, and the video itself goes under url.
        request.addParam("thumbnailUrl", thumbUrl);
        request.addParam("description", description);
        request.addParam("thumbnailWidth", String.valueOf(imageWidth));
        request.addParam("thumbnailHeight", String.valueOf(imageHeight));
        request.addParam("url", videoUrl);
        execute(request);
    }

    // Sends the ids in batches of at most 200 per request
    public void markNotificationsRead(List<Integer> ids, ApiCallback callback) {
        // A null list throws here, and a null element throws later at intValue.
        int size = ids.size();
        StringBuilder idsBuilder = new StringBuilder();
        // Up to 200 ids fit in one request; for example, ids 7, 9 and 12 give "7,9,12". An empty
        // list still sends one request with nothing in id.
        if (size <= 200) {
            for (int i = 0; i < size; i++) {
                idsBuilder.append(ids.get(i).intValue());
                // Adds a comma only between items, never after the last one.
                if (i < size - 1) {
                    idsBuilder.append(',');
                }
            }
            ApiRequest request = new ApiRequest(1, "" + "/service/readnotification", callback);
            request.addParam("id", idsBuilder.toString());
            execute(request);
        } else {
            // Counts the full blocks of 200; for example, 450 ids give 2.
            int times = size / 200;
            for (int i = 0; i < times; i++) {
                // The builder is cleared so each batch holds only its own ids.
                idsBuilder.delete(0, idsBuilder.length());
                for (int j = 0; j < 200; j++) {
                    // Batch i reads indexes i*200 through i*200+199, so batch 1 covers 200 to 399.
                    idsBuilder.append(ids.get(i * 200 + j).intValue());
                    if (j < 199) {
                        idsBuilder.append(',');
                    }
                }
                ApiRequest request = new ApiRequest(1, "" + "/service/readnotification", callback);
                request.addParam("id", idsBuilder.toString());
                execute(request);
            }
            // Both arms of the conditional subtract times*200, which leaves the remainder; for
            // example, 450 becomes 50.
            size -= times == 1 ? 200 : (times * 200);
            // Exact multiples such as 400 stop here after their full batches, so no empty trailing
            // request is sent.
            if (size == 0) return;
            // For 450 ids the offset is 400, so the last batch covers indexes 400 to 449.
            int offset = times * 200;
            idsBuilder.delete(0, idsBuilder.length());
            for (int i = 0; i < size; i++) {
                idsBuilder.append(ids.get(offset + i).intValue());
                if (i < size - 1) {
                    idsBuilder.append(',');
                }
            }
            // Every batch request gets the same callback.
            ApiRequest request = new ApiRequest(1, "" + "/service/readnotification", callback);
            request.addParam("id", idsBuilder.toString());
            execute(request);
        }
    }

    public RequestHandle getFloorReplies(int targetReplyId, int page, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/feed/getFloorReply", callback);
        // The reply id and page are both sent as decimal text.
        request.addParam("id", String.valueOf(targetReplyId));
        request.addParam("page", String.valueOf(page));
        return execute(request);
    }

    public RequestHandle setSchoolId(int schoolId, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/setting", callback);
        request.addParam("schoolId", String.valueOf(schoolId));
        return execute(request);
    }

    public RequestHandle likePair(String id, ApiCallback callback) {
        // Shares its path with nopePair and the two history variants; type is yes here.
        ApiRequest request = new ApiRequest(2, "" + "/service/likeornot", callback);
        request.addParam("id", id);
        request.addParam("type", "yes");
        return execute(request);
    }

    public RequestHandle setFilter(String column, String value, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/pm/setFilter", callback);
        // The column name is sent as key and the value as defaultValue.
        request.addParam("key", column);
        request.addParam("defaultValue", value);
        return execute(request);
    }

    public void sendAppStart() {
        // Passes null as the callback and drops the handle.
        ApiRequest request = new ApiRequest(1, "" + "/service/common/start", null);
        execute(request);
    }

    public void logout(ApiCallback callback) {
        // Sends no parameters, only the callback.
        ApiRequest request = new ApiRequest(1, "" + "/service/logout", callback);
        execute(request);
    }

    public void addPicture(String url, String description, int imageWidth, int imageHeight, ApiCallback callback) {
        // Same fields as setAvatar but a different path.
        ApiRequest request = new ApiRequest(2, "" + "/service/user/addPicture", callback);
        request.addParam("url", url);
        request.addParam("description", description);
        request.addParam("width", String.valueOf(imageWidth));
        request.addParam("height", String.valueOf(imageHeight));
        execute(request);
    }

    public void listPictures(String showId, String fromType, int page, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/user/listPicture", callback);
        // The id and fromType are sent only when non-null, while page is always sent.
        if (showId != null)
            request.addParam("id", showId);
        request.addParam("page", String.valueOf(page));
        if (fromType != null)
            request.addParam("fromType", fromType);
        execute(request);
    }

    public RequestHandle getNotifications(int id, int page, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/feed/notification-list", callback);
        request.addParam("page", String.valueOf(page));
        // Both the page and id go out as decimal text.
        request.addParam("id", String.valueOf(id));
        return execute(request);
    }

    public RequestHandle getProfile(int id, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/profile", callback);
        request.addParam("id", String.valueOf(id));
        // fromType is fixed to "message" for every profile lookup.
        request.addParam("fromType", "message");
        return execute(request);
    }

    public RequestHandle getUnreadNotifications(ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/user/getUnreadNotification", callback);
        return execute(request);
    }

    public RequestHandle nopePair(String id, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/likeornot", callback);
        request.addParam("id", id);
        // Differs from likePair only in sending type no.
        request.addParam("type", "no");
        return execute(request);
    }

    public RequestHandle recordError(String errorKey, String errorMessage, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/recordError", callback);
        // The error key goes out as type and the message as info.
        request.addParam("type", errorKey);
        request.addParam("info", errorMessage);
        return execute(request);
    }

    public RequestHandle getUserHome(int id, int page, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/user/home", callback);
        // A numeric user id is sent as id; getUserHomeByShowId uses the same path with a show id
        // instead.
        request.addParam("id", String.valueOf(id));
        request.addParam("page", String.valueOf(page));
        return execute(request);
    }

    public RequestHandle setShareSetting(int renrenAutoShare, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/shareSetting", callback);
        // The auto-share flag is sent as the number given.
        request.addParam("renrenAutoShare", String.valueOf(renrenAutoShare));
        return execute(request);
    }

    public RequestHandle getRecommendedUniversities(ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/pm/recFollowUniversity", callback);
        return execute(request);
    }

    public RequestHandle setUsername(String username, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/setting", callback);
        request.addParam("username", username);
        return execute(request);
    }

    public RequestHandle getFilterDescription(int type, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/pm/getFilterDescription", callback);
        // The filter type is sent as decimal text.
        request.addParam("type", String.valueOf(type));
        return execute(request);
    }

    public RequestHandle getPmHistory(ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/pm/history", callback);
        return execute(request);
    }

    public RequestHandle setAbout(String about, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/user/setAbout", callback);
        // The text is sent unchanged as about.
        request.addParam("about", about);
        return execute(request);
    }

    public RequestHandle deletePicture(int pictureId, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/user/delPicture", callback);
        // The picture id is sent as id in decimal text.
        request.addParam("id", String.valueOf(pictureId));
        return execute(request);
    }

    public RequestHandle bindEmChat(ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/user/bindEmChat", callback);
        return execute(request);
    }

    public RequestHandle setHobby(String hobby, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/user/setHobby", callback);
        // The hobby text goes out as the only parameter.
        request.addParam("hobby", hobby);
        return execute(request);
    }

    public RequestHandle updateProfile(ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/user/updateProfile", callback);
        return execute(request);
    }

    public RequestHandle setBirthday(String birthday, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/setting", callback);
        // The birthday text is passed through without any formatting.
        request.addParam("birthday", birthday);
        return execute(request);
    }

    public void listMyPictures(int page, ApiCallback callback) {
        // Void, unlike most list calls, so the handle cannot be kept.
        ApiRequest request = new ApiRequest(1, "" + "/service/user/listmypicture", callback);
        request.addParam("page", String.valueOf(page));
        execute(request);
    }

    public RequestHandle getFeeds(int lastId, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/feed/list", callback);
        // lastId is the paging position; getFollows and getFans page the same way.
        request.addParam("lastId", String.valueOf(lastId));
        return execute(request);
    }

    public RequestHandle getContactList(ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/user/getContactList", callback);
        return execute(request);
    }

    public RequestHandle getShareInfo(String key, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/getShareInfo", callback);
        // The share key is sent as id.
        request.addParam("id", key);
        return execute(request);
    }

    public RequestHandle getFeedShareInfo(int id, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/feed/get-share-info", callback);
        request.addParam("id", String.valueOf(id));
        return execute(request);
    }

    public RequestHandle getFanAndFollowCounts(ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/user/getAttributes", callback);
        // Equivalent to calling getAttributes with "fanCount,followCount".
        request.addParam("attributes", "fanCount,followCount");
        return execute(request);
    }

    public RequestHandle getUploadSecret(String type, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/getUploadSecret", callback);
        // The upload type is forwarded as given.
        request.addParam("type", type);
        return execute(request);
    }

    public RequestHandle deleteContact(int contactId, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/user/deleteContact", callback);
        // The contact id is sent as id.
        request.addParam("id", String.valueOf(contactId));
        return execute(request);
    }

    public RequestHandle searchUniversity(String name, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/common/searchUniversity", callback);
        // The search text goes out unchanged as name.
        request.addParam("name", name);
        return execute(request);
    }

    public RequestHandle getFollows(int lastId, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/user/getFollows", callback);
        request.addParam("lastId", String.valueOf(lastId));
        return execute(request);
    }

    public RequestHandle likeUserFromHistory(String id, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/likeornot", callback);
        request.addParam("id", id);
        request.addParam("type", "yes");
        // fromHistory=1 is what separates this from likePair on the same path.
        request.addParam("fromHistory", "1");
        return execute(request);
    }

    public RequestHandle getFans(int lastId, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/user/getFans", callback);
        request.addParam("lastId", String.valueOf(lastId));
        return execute(request);
    }

    public RequestHandle dislikeUserFromHistory(String id, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/likeornot", callback);
        request.addParam("id", id);
        request.addParam("type", "no");
        // The same as nopePair plus fromHistory=1.
        request.addParam("fromHistory", "1");
        return execute(request);
    }

    public RequestHandle viewFeed(int id, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/feed/view", callback);
        // The feed id is sent as id.
        request.addParam("id", String.valueOf(id));
        return execute(request);
    }

    public RequestHandle getCommonShareInfo(String key, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/common/get-share-info", callback);
        // Uses the same id key as getShareInfo but a different path.
        request.addParam("id", key);
        return execute(request);
    }

    public RequestHandle hideUser(int userId, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/feed/hideUser", callback);
        // The user id is sent as userId.
        request.addParam("userId", String.valueOf(userId));
        return execute(request);
    }

    public RequestHandle addFollowUser(String showId, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/user/addFollowUser", callback);
        // The show id travels as userShowId; removeFollowUser uses the same key.
        request.addParam("userShowId", showId);
        return execute(request);
    }

    public RequestHandle hideFeed(int id, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/feed/hide", callback);
        // The feed id is sent as id.
        request.addParam("id", String.valueOf(id));
        return execute(request);
    }

    public RequestHandle removeFollowUser(String showId, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/service/user/delFollowUser", callback);
        request.addParam("userShowId", showId);
        return execute(request);
    }

    public RequestHandle getNotificationList(int page, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/notification/list", callback);
        // Only the page is sent.
        request.addParam("page", String.valueOf(page));
        return execute(request);
    }

    public RequestHandle getAttributes(String attributes, ApiCallback callback) {
        ApiRequest request = new ApiRequest(2, "" + "/service/user/getAttributes", callback);
        // Takes a caller-supplied comma-separated list of attribute names.
        request.addParam("attributes", attributes);
        return execute(request);
    }

    public RequestHandle getUserHomeByShowId(String showId, ApiCallback callback) {
        ApiRequest request = new ApiRequest(1, "" + "/user/home", callback);
        request.addParam("id", showId);
        // type=showId tells the path that id holds a show id, not a numeric user id.
        request.addParam("type", "showId");
        return execute(request);
    }
}
