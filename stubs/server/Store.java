// Replacement API server, part 1: the state it keeps while it runs and the JSON shapes the app's models read.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {
    static final class User {
        int id, gender, schoolId, loginTime, showFriend, renrenAutoShare;
        long rennId;
        String showId, name, avatar = "", about = "", hobby = "", birthday = "", school = "", schoolFilter = "";
        String wxKey, rennKey, emName, emPassword, device; // device: that of the latest sign-in
        double lat, lng;
        boolean located;
        final List<Integer> pictures = new ArrayList<>(); // picture feed ids; position = index + 1, position 1 is the avatar
        final LinkedHashMap<Integer, Boolean> decisions = new LinkedHashMap<>(); // pair decisions in order: user id -> liked
        final Set<Integer> contacts = new LinkedHashSet<>(), hiddenUsers = new HashSet<>(), hiddenFeeds = new HashSet<>();
    }

    /** A picture (type 1) or a video (type 2); pictures are also the profile's photos. */
    static final class Feed {
        int id, userId, type, width, height, time;
        String url, videoUrl, description;
        final LinkedHashMap<Integer, Integer> likes = new LinkedHashMap<>(); // liker id -> like count
        final List<Reply> replies = new ArrayList<>();
    }

    /** A reply; toId 0 opens a floor, otherwise it answers reply toId inside that reply's floor. */
    static final class Reply {
        int id, feedId, userId, toId, floorId, time;
        String content;
    }

    /** A push object for one user; delivered once (push poll or getUnreadNotification), read when acked. */
    static final class Notice {
        int id, userId;
        JsonObject body;
        String clientId; // set: for that push client only
        boolean delivered, read;
    }

    /** A like (type 1) or reply (type 2) on the user's feeds, for the feed notification list. */
    static final class FeedNote {
        int id, userId, fromId, type, feedId, replyId, likeNum, time;
        boolean read;
    }

    /** A system notification (PushMessage): action 1 opens a feed, 2 a tag list, 3 a URL. */
    static final class SysNote {
        int id, userId, time, action;
        String params, content;
    }

    static final class ChatEvent {
        int seq;
        long time;
        String msgId, from, to, body, ack; // ack null: a message; else a receipt ("delivered"/"read") for the sender "to"
    }

    static final class Version {
        int code;
        String name, url, description;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<Integer, Feed> feeds = new LinkedHashMap<>();
    final Map<Integer, Reply> replies = new HashMap<>();
    final List<int[]> follows = new ArrayList<>(); // {id, from, to}
    final Map<String, Integer> dialogs = new HashMap<>();
    final List<Notice> notices = new ArrayList<>();
    final List<FeedNote> feedNotes = new ArrayList<>();
    final List<SysNote> sysNotes = new ArrayList<>();
    final List<ChatEvent> chat = new ArrayList<>();
    final Map<String, Integer> pushClients = new HashMap<>(); // client id -> bound user id (0 = none)
    final Map<String, String> sessionClients = new HashMap<>(), chatLogins = new HashMap<>(); // session id -> push client it bound; chat account -> its latest login
    final Set<String> uploadSecrets = new HashSet<>();
    final Map<String, byte[]> files = new HashMap<>(); // "id/name" -> bytes
    final List<Version> versions = new ArrayList<>();
    final List<String[]> reports = new ArrayList<>(), errors = new ArrayList<>();
    final Map<Integer, List<String>> threadReplies = new HashMap<>();
    final String[] schools = {"北京大学", "清华大学", "中国人民大学", "北京师范大学", "复旦大学", "上海交通大学", "同济大学",
            "浙江大学", "南京大学", "武汉大学", "华中科技大学", "中山大学", "四川大学", "西安交通大学", "哈尔滨工业大学",
            "南开大学", "天津大学", "厦门大学", "山东大学", "吉林大学", "东南大学", "中国科学技术大学", "北京航空航天大学", "同济医学院"};
    int starts, traces, nextId = 1;
    private final SecureRandom random = new SecureRandom();

    int id() {
        return nextId++;
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    User newUser() {
        User u = new User();
        u.id = id();
        u.showId = String.valueOf(100000 + u.id);
        u.name = "用户" + u.showId;
        u.emName = "u" + u.showId;
        u.emPassword = token();
        users.put(u.id, u);
        return u;
    }

    User byShowId(String showId) {
        for (User u : users.values()) if (u.showId.equals(showId)) return u;
        return null;
    }

    User byEmName(String emName) {
        for (User u : users.values()) if (u.emName.equals(emName)) return u;
        return null;
    }

    String dialogKey(int a, int b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    boolean follows(int from, int to) {
        for (int[] f : follows) if (f[1] == from && f[2] == to) return true;
        return false;
    }

    int count(int who, int side) {
        int n = 0;
        for (int[] f : follows) if (f[side] == who) n++;
        return n;
    }

    int feedLikeCount(User u) {
        int n = 0;
        for (Feed f : feeds.values()) if (f.userId == u.id) n += likeCount(f);
        return n;
    }

    static int likeCount(Feed f) {
        int n = 0;
        for (int c : f.likes.values()) n += c;
        return n;
    }

    Notice notify(User to, int type, JsonObject body) {
        Notice n = new Notice();
        n.id = id();
        n.userId = to.id;
        body.addProperty("id", n.id);
        body.addProperty("type", type);
        n.body = body;
        notices.add(n);
        return n;
    }

    static String age(String birthday) {
        try {
            return String.valueOf(Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears());
        } catch (RuntimeException e) {
            return "";
        }
    }

    // ---- JSON views: field names are the public fields of the app's Gson models ----

    JsonObject brief(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("showId", u.showId);
        o.addProperty("name", u.name);
        if (!u.avatar.isEmpty()) o.addProperty("avatar", u.avatar); // no avatar is left out, as the app reads a missing one
        o.addProperty("gender", u.gender);
        return o;
    }

    /** The name as the app sorts and letters contacts: Chinese characters in pinyin, other characters kept. */
    static String pinyin(String name) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        try {
            return PinyinHelper.toHanYuPinyinString(name, format, "", true);
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            throw new IllegalStateException(e);
        }
    }

    JsonObject picture(Feed f, int position) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("url", f.url);
        o.addProperty("width", f.width);
        o.addProperty("height", f.height);
        o.addProperty("time", f.time);
        o.addProperty("description", f.description);
        o.addProperty("likeCount", likeCount(f));
        o.addProperty("position", position);
        return o;
    }

    JsonArray pictures(User u, int from, int to) {
        JsonArray a = new JsonArray();
        for (int i = from; i < Math.min(to, u.pictures.size()); i++) a.add(picture(feeds.get(u.pictures.get(i)), i + 1));
        return a;
    }

    /** Contact / ContactBase fields, as the viewer sees user u. */
    JsonObject contact(User u, User viewer) {
        JsonObject o = brief(u);
        o.addProperty("namePY", pinyin(u.name));
        o.addProperty("about", u.about);
        o.addProperty("hobby", u.hobby);
        if (!u.birthday.isEmpty()) { // an unset birthday is left out, as the app reads a missing one
            o.addProperty("birthday", u.birthday);
        }
        o.addProperty("age", age(u.birthday));
        o.addProperty("school", u.school);
        o.addProperty("schoolId", u.schoolId);
        o.addProperty("emName", u.emName);
        o.addProperty("emEnabled", 1);
        o.addProperty("fanCount", count(u.id, 2));
        o.addProperty("followCount", count(u.id, 1));
        o.addProperty("feedLikeCount", feedLikeCount(u));
        o.add("pictures", pictures(u, 0, u.pictures.size()));
        if (viewer != null) {
            o.addProperty("isFollow", follows(viewer.id, u.id) ? 1 : 0);
            o.addProperty("isFan", follows(u.id, viewer.id) ? 1 : 0);
            o.addProperty("isFriend", viewer.contacts.contains(u.id) ? 1 : 0);
            if (viewer.contacts.contains(u.id)) o.addProperty("type", 1); // a contact (MainTabUI drops the chats of type < 1)
        }
        return o;
    }

    /** The signed-in user as User reads it: contact fields plus chat account, permission and settings. */
    JsonObject me(User u) {
        JsonObject o = contact(u, null);
        o.addProperty("emPassword", u.emPassword);
        o.addProperty("loginTime", u.loginTime);
        o.addProperty("showFriend", u.showFriend);
        o.addProperty("rennId", u.rennId);
        if (u.wxKey != null) o.addProperty("wxId", u.wxKey);
        o.add("permission", permission(u));
        o.add("filterDescription", filters(u));
        return o;
    }

    /** What the user may do (Permission): replies to non-friends' feeds need a picture of one's own. */
    JsonObject permission(User u) {
        JsonObject anon = new JsonObject();
        anon.addProperty("value", !u.pictures.isEmpty());
        anon.addProperty("text", u.pictures.isEmpty() ? "上传一张照片后才能回复" : "");
        JsonObject permission = new JsonObject();
        permission.add("forumCommentAnonymous", anon);
        return permission;
    }

    /** A recommendation card (Pair): its id is a string, contactId is set once paired, isFan when u liked the viewer. */
    JsonObject pair(User u, User viewer) {
        JsonObject o = contact(u, viewer);
        o.addProperty("id", String.valueOf(u.id));
        o.addProperty("contactId", viewer.contacts.contains(u.id) ? u.id : 0);
        o.addProperty("isFan", Boolean.TRUE.equals(u.decisions.get(viewer.id)) ? 1 : 0);
        if (u.located && viewer.located) {
            double km = distanceKm(u.lat, u.lng, viewer.lat, viewer.lng);
            o.addProperty("title", km < 1 ? "距离你不到1公里" : String.format("距离你%.1f公里", km));
        }
        return o;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** FilterDescription[]: [0] the friends-only switch, [1] the school switch and school name. */
    JsonArray filters(User u) {
        JsonArray a = new JsonArray();
        a.add(filter("只推荐人人好友", row("只看人人好友", "showFriend", "switch", u.showFriend == 1 ? "true" : "false")));
        a.add(filter("只推荐同一学校的同学", row("只看同校", "schoolEnable", "switch", u.schoolFilter.isEmpty() ? "false" : "true"),
                row("学校", "schoolName", "text", u.schoolFilter)));
        return a;
    }

    private static JsonObject filter(String footer, JsonObject... rows) {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        for (JsonObject r : rows) a.add(r);
        o.add("rows", a);
        o.addProperty("footerText", footer);
        return o;
    }

    private static JsonObject row(String name, String key, String type, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("key", key);
        o.addProperty("type", type);
        o.addProperty("defaultValue", value);
        return o;
    }

    /** Feed as the viewer sees it, with the like strip and the first replies. */
    JsonObject feed(Feed f, User viewer) {
        User owner = users.get(f.userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("userId", f.userId);
        o.addProperty("name", owner.name);
        o.addProperty("avatar", owner.avatar);
        o.addProperty("gender", owner.gender);
        o.addProperty("type", f.type);
        o.addProperty("url", f.url);
        if (f.videoUrl != null) o.addProperty("videoUrl", f.videoUrl);
        o.addProperty("width", f.width);
        o.addProperty("height", f.height);
        o.addProperty("description", f.description);
        o.addProperty("time", f.time);
        o.addProperty("likeCount", likeCount(f));
        o.addProperty("userLiked", f.likes.containsKey(viewer.id) ? 1 : 0);
        o.addProperty("replyCount", f.replies.size());
        o.addProperty("floorCount", floors(f).size());
        o.addProperty("isFriend", viewer.contacts.contains(f.userId) ? 1 : 0);
        JsonArray likers = new JsonArray();
        List<Integer> ids = new ArrayList<>(f.likes.keySet());
        for (int i = ids.size() - 1; i >= 0 && likers.size() < 20; i--) likers.add(brief(users.get(ids.get(i))));
        o.add("likeUsers", likers);
        JsonArray first = new JsonArray();
        for (int i = 0; i < Math.min(3, f.replies.size()); i++) first.add(reply(f.replies.get(i)));
        o.add("replies", first);
        return o;
    }

    static List<Reply> floors(Feed f) {
        List<Reply> l = new ArrayList<>();
        for (Reply r : f.replies) if (r.toId == 0) l.add(r);
        return l;
    }

    List<Reply> floorReplies(Reply floor) {
        List<Reply> l = new ArrayList<>();
        for (Reply r : feeds.get(floor.feedId).replies) if (r.floorId == floor.id && r.id != floor.id) l.add(r);
        return l;
    }

    /** FeedReply (also carries ForumReply's floorId and pictureId). */
    JsonObject reply(Reply r) {
        User u = users.get(r.userId);
        JsonObject o = brief(u);
        o.addProperty("id", r.id);
        o.addProperty("userId", u.id);
        o.addProperty("feedId", r.feedId);
        o.addProperty("pictureId", r.feedId);
        o.addProperty("floorId", r.floorId);
        o.addProperty("content", r.content);
        o.addProperty("time", r.time);
        o.addProperty("school", u.school);
        o.addProperty("toId", r.toId);
        Reply to = replies.get(r.toId);
        if (to != null) {
            o.addProperty("toUserId", to.userId);
            o.addProperty("toName", users.get(to.userId).name);
        }
        if (r.toId == 0) o.addProperty("replyCount", floorReplies(r).size());
        return o;
    }

    /** ForumFloor: a floor with its number and its last two replies. */
    JsonObject floor(Reply r, int number) {
        JsonObject o = reply(r);
        o.addProperty("floorNum", number);
        List<Reply> sub = floorReplies(r);
        JsonArray a = new JsonArray();
        for (int i = Math.max(0, sub.size() - 2); i < sub.size(); i++) a.add(reply(sub.get(i)));
        o.add("replies", a);
        return o;
    }

    /** Talk (dialog) as seen by viewer, with the other side's contact. */
    JsonObject talk(int dialogId, User other, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", dialogId);
        o.addProperty("emName", other.emName);
        o.addProperty("toId", other.id);
        o.addProperty("lastTime", now());
        o.add("contact", contact(other, viewer));
        return o;
    }
}
