// Replacement API server, part 2: every endpoint that com.cybevik.api.ApiClient and the update check call, over the Store.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import server.Store.Feed;
import server.Store.FeedNote;
import server.Store.Reply;
import server.Store.SysNote;
import server.Store.User;

final class AppApi {
    static final int LOGIN_REQUIRED = 10006, BAD_PARAM = 10002, NOT_FOUND = 10404, FORBIDDEN = 10403,
            BIND_RENREN = 11106, RENREN_TAKEN = 11107;
    static final int PAGE = 10;

    static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    /** One call: its parameters, the session and its user, and the cookie to set. */
    static final class Req {
        final Map<String, String> params;
        final String base, sid;
        User user;
        String setCookie;

        Req(Map<String, String> params, String sid, User user, String base) {
            this.params = params;
            this.sid = sid;
            this.user = user;
            this.base = base;
        }

        String str(String name) {
            return params.get(name);
        }

        String need(String name) throws ApiError {
            String v = params.get(name);
            if (v == null || v.trim().isEmpty()) throw new ApiError(BAD_PARAM, "缺少参数 " + name);
            return v.trim();
        }

        int num(String name, int def) throws ApiError {
            String v = params.get(name);
            if (v == null || v.isEmpty()) return def;
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(BAD_PARAM, "参数 " + name + " 不是数字");
            }
        }

        int needNum(String name) throws ApiError {
            need(name);
            return num(name, 0);
        }

        int page() throws ApiError {
            int p = num("page", 1);
            if (p < 1) throw new ApiError(BAD_PARAM, "页码错误");
            return p;
        }
    }

    interface Handler {
        JsonObject handle(Req r) throws ApiError;
    }

    final Store s;
    final Map<String, Handler> routes = new HashMap<>();
    final Map<String, Boolean> open = new HashMap<>(); // paths that need no session

    AppApi(Store store) {
        s = store;
        register();
    }

    private void on(String path, Handler h) {
        routes.put(path, h);
    }

    private void pub(String path, Handler h) {
        routes.put(path, h);
        open.put(path, true);
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    static <T> List<T> slice(List<T> all, int from, int size) {
        return from >= all.size() ? Collections.<T>emptyList() : all.subList(Math.max(0, from), Math.min(all.size(), from + size));
    }

    static int pageCount(int total, int size) {
        return (total + size - 1) / size;
    }

    User user(int id) throws ApiError {
        User u = s.users.get(id);
        if (u == null) throw new ApiError(NOT_FOUND, "用户不存在");
        return u;
    }

    Feed feed(int id) throws ApiError {
        Feed f = s.feeds.get(id);
        if (f == null) throw new ApiError(NOT_FOUND, "动态不存在");
        return f;
    }

    private void register() {
        // ---- session ----
        pub("/service/oauthlogin", this::login);
        on("/service/user/bindRenren", r -> {
            String key = renrenKey(r.need("token"));
            User other = renrenUser(key);
            if (other != null && other != r.user) throw new ApiError(RENREN_TAKEN, "该人人账号已绑定其他用户");
            r.user.rennKey = key;
            r.user.rennId = renrenId(key);
            return obj("user", s.me(r.user));
        });
        on("/service/logout", r -> {
            s.sessions.remove(r.sid);
            s.pushClients.replace(s.sessionClients.remove(r.sid), r.user.id, 0);
            r.setCookie = "sid=; Path=/; Max-Age=0";
            return obj();
        });
        on("/service/user/updateProfile", r -> obj("updateProfiles", s.me(r.user)));
        on("/service/user/bindEmChat", r -> obj("emName", r.user.emName, "emPassword", r.user.emPassword));
        on("/service/user/bindGeTui", r -> {
            String id = r.need("clientId");
            s.pushClients.replaceAll((client, owner) -> owner == r.user.id ? 0 : owner);
            s.pushClients.put(id, r.user.id);
            s.sessionClients.put(r.sid, id);
            return obj();
        });
        pub("/service/common/start", r -> obj("starts", ++s.starts));
        pub("/service/trace", r -> obj("traces", ++s.traces));
        pub("/service/recordError", r -> {
            s.errors.add(new String[]{r.need("type"), r.str("info")});
            return obj();
        });
        pub("/common/get-new-version", this::newVersion);

        // ---- profile and settings ----
        on("/service/setting", this::setting);
        on("/service/user/setAbout", r -> {
            r.user.about = r.params.containsKey("about") ? r.str("about") : r.need("about");
            changed(r.user, "about", r.user.about);
            return obj();
        });
        on("/service/user/setHobby", r -> {
            r.user.hobby = r.params.containsKey("hobby") ? r.str("hobby") : r.need("hobby");
            changed(r.user, "hobby", r.user.hobby);
            return obj();
        });
        on("/service/shareSetting", r -> {
            r.user.renrenAutoShare = r.needNum("renrenAutoShare");
            return obj();
        });
        on("/service/user/getAttributes", r -> {
            JsonObject a = new JsonObject();
            for (String name : r.need("attributes").split(",")) {
                int v;
                switch (name.trim()) {
                    case "pictureCount": v = r.user.pictures.size(); break;
                    case "fanCount": v = s.count(r.user.id, 2); break;
                    case "followCount": v = s.count(r.user.id, 1); break;
                    case "feedLikeCount": v = s.feedLikeCount(r.user); break;
                    default: throw new ApiError(BAD_PARAM, "未知属性 " + name);
                }
                a.addProperty(name.trim(), v);
            }
            return obj("attributes", a);
        });
        on("/service/profile", r -> obj("user", s.contact(user(r.needNum("id")), r.user)));
        on("/user/home", r -> {
            User u = "showId".equals(r.str("type")) ? s.byShowId(r.need("id")) : s.users.get(r.needNum("id"));
            if (u == null) throw new ApiError(NOT_FOUND, "没有找到此ID用户");
            int page = r.page();
            JsonObject c = s.contact(u, r.user);
            c.add("pictures", s.pictures(u, (page - 1) * 12, page * 12));
            return obj("user", c, "pageCount", pageCount(u.pictures.size(), 12));
        });

        // ---- pictures (picture feeds) and uploads ----
        on("/service/getUploadSecret", r -> {
            String type = r.need("type");
            String policy = s.token(), signature = s.token(), picSignature = s.token();
            s.uploadSecrets.add(policy);
            s.uploadSecrets.add(signature);
            s.uploadSecrets.add(picSignature);
            return obj("policy", policy, "signature", signature, "bucket", type, "picSignature", picSignature);
        });
        on("/service/user/addPicture", r -> addPicture(r, false));
        on("/service/user/setAvatar", r -> addPicture(r, true));
        on("/service/user/delPicture", r -> {
            Feed f = feed(r.needNum("id"));
            if (f.userId != r.user.id) throw new ApiError(FORBIDDEN, "只能删除自己的照片");
            removeFeed(f);
            return obj();
        });
        on("/service/user/listmypicture", r -> pictureList(r.user, r.page()));
        on("/service/user/listPicture", r -> {
            // fromType "showId" names the user by show id; "pm" and "message" by user id; no id means the caller
            User u = r.str("id") == null ? r.user : "showId".equals(r.str("fromType")) ? byShowId(r.str("id")) : user(r.needNum("id"));
            return pictureList(u, r.page());
        });
        on("/feed/add-video", r -> {
            Feed f = newFeed(r.user, 2, r.need("thumbnailUrl"), r.num("thumbnailWidth", 0), r.num("thumbnailHeight", 0), r.str("description"));
            f.videoUrl = r.need("url");
            return obj("feed", s.feed(f, r.user));
        });

        // ---- feeds, likes, replies ----
        on("/feed/list", r -> {
            int lastId = r.num("lastId", 0);
            List<Feed> l = visibleFeeds(r.user, null, lastId);
            return obj("feeds", feedArray(l, r.user), "lastId", l.isEmpty() ? lastId : l.get(l.size() - 1).id);
        });
        on("/feed/list-tag", r -> {
            String tag = r.need("id");
            int lastId = r.num("lastId", 0);
            List<Feed> l = visibleFeeds(r.user, tag, lastId);
            return obj("feeds", feedArray(l, r.user), "lastId", l.isEmpty() ? lastId : l.get(l.size() - 1).id,
                    "requestLastId", lastId, "id", tag);
        });
        on("/feed/view", r -> obj("feed", s.feed(feed(r.needNum("id")), r.user)));
        on("/service/user/likePicture", this::like);
        on("/feed/reply", this::reply);
        on("/feed/get-reply", r -> {
            Feed f = feed(r.needNum("id"));
            int page = r.page();
            JsonArray replies = new JsonArray(), floors = new JsonArray();
            for (Reply x : slice(f.replies, (page - 1) * PAGE, PAGE)) replies.add(s.reply(x));
            List<Reply> all = Store.floors(f);
            for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++) floors.add(s.floor(all.get(i), i + 1));
            return obj("replies", replies, "remain", Math.max(0, f.replies.size() - page * PAGE),
                    "floors", floors, "pageCount", pageCount(all.size(), PAGE));
        });
        on("/service/feed/getFloorReply", r -> {
            Reply floor = s.replies.get(r.needNum("id"));
            if (floor == null || floor.toId != 0) throw new ApiError(NOT_FOUND, "楼层不存在");
            int page = r.page();
            List<Reply> sub = s.floorReplies(floor);
            JsonArray a = new JsonArray(); // page 1 holds the newest replies, oldest first
            int end = sub.size() - (page - 1) * PAGE;
            for (int i = Math.max(0, end - PAGE); i < end; i++) a.add(s.reply(sub.get(i)));
            return obj("replies", a, "pageCount", pageCount(sub.size(), PAGE));
        });
        on("/service/feed/hide", r -> {
            r.user.hiddenFeeds.add(feed(r.needNum("id")).id);
            return obj();
        });
        on("/service/feed/hideUser", r -> {
            r.user.hiddenUsers.add(user(r.needNum("userId")).id);
            return obj();
        });
        on("/service/replyThread", r -> {
            int thread = r.needNum("threadId");
            String html = "<div class=\"reply\" data-to=\"" + r.num("toId", 0) + "\"><b>" + esc(r.user.name) + "</b>："
                    + esc(r.need("content")) + "</div>";
            s.threadReplies.computeIfAbsent(thread, k -> new ArrayList<>()).add(html);
            return obj("html", html);
        });
        on("/feed/get-share-info", r -> {
            Feed f = feed(r.needNum("id"));
            User owner = s.users.get(f.userId);
            String text = owner.name + "：" + (f.description == null ? "" : f.description);
            return obj("shareInfo", obj("key", "feed" + f.id, "title", owner.name + "的动态", "description", text,
                    "descriptionForRenren", text, "image", f.url, "url", f.videoUrl != null ? f.videoUrl : f.url));
        });
        pub("/common/get-share-info", r -> obj("shareInfo", shareOf(r.user, r.base)));
        on("/service/getShareInfo", r -> {
            User u = s.byShowId(r.need("id"));
            if (u == null) throw new ApiError(NOT_FOUND, "分享内容不存在");
            return obj("shareInfo", shareOf(u, r.base));
        });
        on("/service/renrenShare", r -> {
            if (r.user.rennKey == null) throw new ApiError(BIND_RENREN, "请先绑定人人网账号");
            s.reports.add(new String[]{"renrenShare", String.valueOf(r.user.id), r.need("key"), r.str("description")});
            return obj();
        });
        on("/service/admin/report", r -> {
            String type = r.need("type"), id = r.need("id");
            int reason = r.needNum("reasonType");
            s.reports.add(new String[]{type, id, String.valueOf(reason), String.valueOf(r.user.id)});
            sysNote(r.user, 0, "", "你对" + ("user".equals(type) ? "用户" : "照片") + " " + id + " 的举报已收到，我们会尽快处理");
            return obj();
        });

        // ---- notifications ----
        on("/service/user/getUnreadNotification", r -> {
            JsonArray a = new JsonArray();
            for (Store.Notice n : s.notices)
                if (n.userId == r.user.id && n.clientId == null && !n.delivered && !n.read) {
                    n.delivered = true;
                    a.add(n.body);
                }
            return obj("notifications", a);
        });
        on("/service/readnotification", r -> {
            for (String id : r.need("id").split(",")) {
                int n;
                try {
                    n = Integer.parseInt(id.trim());
                } catch (NumberFormatException e) {
                    throw new ApiError(BAD_PARAM, "参数 id 错误");
                }
                for (Store.Notice x : s.notices) if (x.id == n && x.userId == r.user.id) x.read = x.delivered = true;
            }
            return obj();
        });
        on("/feed/notification-list", r -> {
            int page = r.page(), cursor = r.num("id", 0);
            List<FeedNote> mine = new ArrayList<>();
            for (int i = s.feedNotes.size() - 1; i >= 0; i--) {
                FeedNote n = s.feedNotes.get(i);
                if (n.userId == r.user.id && (cursor == 0 || n.id < cursor)) mine.add(n);
            }
            List<FeedNote> l = slice(mine, cursor == 0 ? (page - 1) * PAGE : 0, PAGE);
            JsonArray a = new JsonArray();
            for (FeedNote n : l) {
                a.add(feedNote(n, r.user));
                n.read = true;
            }
            int unread = 0;
            for (FeedNote n : s.feedNotes) if (n.userId == r.user.id && !n.read) unread++;
            int shown = (cursor == 0 ? (page - 1) * PAGE : 0) + l.size();
            return obj("notifications", a, "count", Math.max(0, mine.size() - shown), "unreadCount", unread);
        });
        on("/notification/list", r -> {
            List<SysNote> mine = new ArrayList<>();
            for (int i = s.sysNotes.size() - 1; i >= 0; i--) if (s.sysNotes.get(i).userId == r.user.id) mine.add(s.sysNotes.get(i));
            JsonArray a = new JsonArray();
            for (SysNote n : slice(mine, (r.page() - 1) * PAGE, PAGE))
                a.add(obj("id", n.id, "time", n.time, "action", n.action, "actionParams", n.params, "content", n.content));
            return obj("notifications", a, "pageCount", pageCount(mine.size(), PAGE));
        });

        // ---- follows ----
        on("/service/user/addFollowUser", r -> {
            User u = byShowId(r.need("userShowId"));
            if (u == r.user) throw new ApiError(BAD_PARAM, "不能关注自己");
            if (!s.follows(r.user.id, u.id)) {
                s.follows.add(new int[]{s.id(), r.user.id, u.id});
                s.notify(u, 17, obj("newFanCount", 1, "silence", 0, "title", "新粉丝", "description", r.user.name + "关注了你"));
            }
            return obj();
        });
        on("/service/user/delFollowUser", r -> {
            User u = byShowId(r.need("userShowId"));
            s.follows.removeIf(f -> f[1] == r.user.id && f[2] == u.id);
            if (r.user.contacts.contains(u.id)) unpair(r.user, u); // a friend unfollowed leaves the contacts, as the app drops them
            return obj();
        });
        on("/service/user/getFans", r -> followList(r, 2, 1));
        on("/service/user/getFollows", r -> followList(r, 1, 2));

        // ---- pairing ----
        on("/service/pm/recommendUser", this::recommend);
        on("/service/likeornot", this::likeOrNot);
        on("/service/pm/history", r -> {
            JsonArray a = new JsonArray();
            List<Integer> ids = new ArrayList<>(r.user.decisions.keySet());
            for (int i = ids.size() - 1; i >= 0; i--) {
                User u = s.users.get(ids.get(i));
                a.add(obj("model", s.pair(u, r.user), "type", r.user.decisions.get(u.id) ? "like" : "ignore"));
            }
            return obj("history", a);
        });
        on("/service/pm/getFilterDescription", r -> {
            r.num("type", 0);
            return obj("json", s.filters(r.user));
        });
        on("/service/pm/setFilter", r -> {
            String key = r.need("key"), value = r.str("defaultValue") == null ? "" : r.str("defaultValue").trim();
            if ("showFriend".equals(key)) {
                if (!"true".equals(value) && !"false".equals(value)) throw new ApiError(BAD_PARAM, "参数 defaultValue 错误");
                if ("true".equals(value) && r.user.rennKey == null) throw new ApiError(BIND_RENREN, "请先绑定人人网账号");
                r.user.showFriend = "true".equals(value) ? 1 : 0;
            } else if ("schoolName".equals(key)) {
                if (!value.isEmpty() && school(value) == 0) throw new ApiError(NOT_FOUND, "没有这所学校");
                r.user.schoolFilter = value;
            } else if ("schoolEnable".equals(key)) {
                if ("false".equals(value)) r.user.schoolFilter = "";
            } else {
                throw new ApiError(BAD_PARAM, "未知的筛选项 " + key);
            }
            return obj();
        });
        pub("/service/pm/recFollowUniversity", r -> {
            Map<Integer, Integer> counts = new HashMap<>();
            for (User u : s.users.values()) if (u.schoolId > 0) counts.merge(u.schoolId, 1, Integer::sum);
            List<Integer> ids = new ArrayList<>();
            for (int i = 1; i <= s.schools.length; i++) ids.add(i);
            ids.sort((a, b) -> counts.getOrDefault(b, 0) - counts.getOrDefault(a, 0));
            JsonArray a = new JsonArray();
            for (int id : slice(ids, 0, PAGE)) a.add(obj("id", id, "name", s.schools[id - 1]));
            return obj("universitys", a);
        });
        pub("/service/common/searchUniversity", r -> {
            String name = r.need("name");
            JsonArray a = new JsonArray();
            for (int i = 0; i < s.schools.length; i++) if (s.schools[i].contains(name)) a.add(obj("id", i + 1, "name", s.schools[i]));
            return obj("universitys", a);
        });

        // ---- contacts and messages ----
        on("/service/user/getContactList", r -> {
            JsonArray a = new JsonArray();
            for (int id : r.user.contacts) a.add(s.contact(s.users.get(id), r.user));
            return obj("contacts", a);
        });
        on("/service/user/getContact", r -> obj("contact", s.contact(contactOf(r), r.user)));
        on("/service/user/deleteContact", r -> {
            User u = user(r.needNum("id"));
            if (!r.user.contacts.contains(u.id)) throw new ApiError(NOT_FOUND, "不是你的联系人");
            unpair(r.user, u);
            return obj();
        });
        on("/service/msg/sendToContact", r -> {
            String content = r.need("content");
            User to = contactOf(r);
            int dialog = s.dialogs.get(s.dialogKey(r.user.id, to.id));
            JsonObject m = obj("id", s.id(), "dialogId", dialog, "format", 1, "status", 4, "time", Store.now(), "content", content);
            JsonArray a = new JsonArray();
            a.add(m);
            s.notify(to, 3, obj("messages", a));
            return obj("message", m);
        });
    }

    // ---- handlers ----

    private JsonObject login(Req r) throws ApiError {
        String type = r.need("type");
        User u;
        boolean created = false;
        if ("weixin".equals(type)) {
            String key = r.need("code");
            u = null;
            for (User x : s.users.values()) if (key.equals(x.wxKey)) u = x;
            if (u == null) {
                u = s.newUser();
                u.wxKey = key;
                created = true;
            }
        } else if ("renren".equals(type)) {
            String key = renrenKey(r.need("token"));
            u = renrenUser(key);
            if (u == null) {
                u = s.newUser();
                u.rennKey = key;
                u.rennId = renrenId(key);
                created = true;
            }
        } else {
            throw new ApiError(BAD_PARAM, "不支持的登录方式 " + type);
        }
        u.loginTime = Store.now();
        String device = r.str("deviceId");
        if (!Objects.equals(device, u.device)) // signed in on another device: the earlier one's push client is told
            for (Map.Entry<String, Integer> c : s.pushClients.entrySet())
                if (c.getValue() == u.id) s.notify(u, 8, obj("time", u.loginTime, "description", "你的账号已在其他设备登录")).clientId = c.getKey();
        u.device = device;
        String sid = s.token();
        s.sessions.put(sid, u.id);
        r.setCookie = "sid=" + sid + "; Path=/";
        r.user = u;
        JsonObject res = obj("user", s.me(u));
        if (created) res.addProperty("firstAlertMsg", "推荐给你的人，要显示全部，还是只看人人好友？");
        return res;
    }

    /** The Renren account behind a token: the user id it carries, else its access token. */
    private static String renrenKey(String token) throws ApiError {
        try {
            JsonObject t = JsonParser.parseString(token).getAsJsonObject();
            JsonObject u = t.has("user") && t.get("user").isJsonObject() ? t.getAsJsonObject("user") : null;
            if (u != null) for (Map.Entry<String, JsonElement> e : u.entrySet()) if (!e.getValue().isJsonNull()) return e.getValue().getAsString();
            if (t.has("access_token") && !t.get("access_token").getAsString().isEmpty()) return t.get("access_token").getAsString();
        } catch (RuntimeException e) {
            // falls through to the error
        }
        throw new ApiError(BAD_PARAM, "人人网授权无效");
    }

    private static long renrenId(String key) {
        try {
            return Long.parseLong(key);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private User renrenUser(String key) {
        for (User x : s.users.values()) if (key.equals(x.rennKey)) return x;
        return null;
    }

    private JsonObject newVersion(Req r) throws ApiError {
        int current = r.needNum("versionCode");
        if (!"android".equals(r.need("deviceType"))) throw new ApiError(BAD_PARAM, "不支持的设备类型");
        Store.Version best = null;
        for (Store.Version v : s.versions) if (v.code > current && (best == null || v.code > best.code)) best = v;
        if (best == null) return obj("update", 0);
        return obj("update", 1, "version", version(best));
    }

    static JsonObject version(Store.Version v) {
        return obj("versionCode", v.code, "versionName", v.name, "url", v.url, "description", v.description);
    }

    private JsonObject setting(Req r) throws ApiError {
        User u = r.user;
        if (r.params.containsKey("gender")) {
            int g = r.needNum("gender");
            if (u.gender > 0) throw new ApiError(FORBIDDEN, "性别只能设置一次");
            if (g != 1 && g != 2) throw new ApiError(BAD_PARAM, "性别只能是男或女");
            u.gender = g;
            changed(u, "gender", String.valueOf(g));
        } else if (r.params.containsKey("username")) {
            u.name = r.need("username");
            changed(u, "name", u.name);
        } else if (r.params.containsKey("birthday")) {
            String b = r.need("birthday");
            try {
                if (LocalDate.parse(b).isAfter(LocalDate.now())) throw new ApiError(BAD_PARAM, "生日不能晚于今天");
            } catch (java.time.format.DateTimeParseException e) {
                throw new ApiError(BAD_PARAM, "生日格式应为 yyyy-MM-dd");
            }
            u.birthday = b;
            changed(u, "birthday", b);
            changed(u, "age", Store.age(b));
        } else if (r.params.containsKey("schoolId")) {
            int id = r.needNum("schoolId");
            if (u.schoolId > 0) throw new ApiError(FORBIDDEN, "学校已设置为" + u.school + "，不能修改");
            if (id < 1 || id > s.schools.length) throw new ApiError(NOT_FOUND, "没有这所学校");
            u.schoolId = id;
            u.school = s.schools[id - 1];
            changed(u, "schoolId", String.valueOf(id));
            changed(u, "school", u.school);
        } else {
            throw new ApiError(BAD_PARAM, "没有要修改的设置");
        }
        return obj();
    }

    /** Tells the user's contacts (push type 16) that a profile column changed. */
    private void changed(User u, String key, String value) {
        for (int id : u.contacts) updated(s.users.get(id), u, key, value);
    }

    /** Push type 16: a column of u changed; the app applies "permission" when u is the user itself. */
    private void updated(User to, User u, String key, String value) {
        JsonArray update = new JsonArray();
        update.add(obj("key", key, "value", value));
        s.notify(to, 16, obj("contactId", u.id, "update", update));
    }

    private int school(String name) {
        for (int i = 0; i < s.schools.length; i++) if (s.schools[i].equals(name)) return i + 1;
        return 0;
    }

    private Feed newFeed(User u, int type, String url, int w, int h, String description) {
        Feed f = new Feed();
        f.id = s.id();
        f.userId = u.id;
        f.type = type;
        f.url = url;
        f.width = w;
        f.height = h;
        f.description = description == null ? "" : description;
        f.time = Store.now();
        s.feeds.put(f.id, f);
        for (int[] fo : s.follows)
            if (fo[2] == u.id) s.notify(s.users.get(fo[1]), 1, obj("pictureFeed", 1, "silence", 1));
        return f;
    }

    private JsonObject addPicture(Req r, boolean avatar) throws ApiError {
        User u = r.user;
        Feed f = newFeed(u, 1, r.need("url"), r.num("width", 0), r.num("height", 0), r.str("description"));
        if (avatar) u.pictures.add(0, f.id);
        else u.pictures.add(f.id);
        if (u.pictures.get(0) == f.id) {
            u.avatar = f.url;
            changed(u, "avatar", f.url);
        }
        if (u.pictures.size() == 1) updated(u, u, "permission", s.permission(u).toString()); // the first picture allows replies
        return obj("picture", s.picture(f, u.pictures.indexOf(f.id) + 1));
    }

    private void removeFeed(Feed f) {
        User u = s.users.get(f.userId);
        boolean wasAvatar = !u.pictures.isEmpty() && u.pictures.get(0) == f.id;
        u.pictures.remove(Integer.valueOf(f.id));
        s.feeds.remove(f.id);
        for (Reply x : f.replies) s.replies.remove(x.id);
        s.feedNotes.removeIf(n -> n.feedId == f.id);
        if (wasAvatar) {
            u.avatar = u.pictures.isEmpty() ? "" : s.feeds.get(u.pictures.get(0)).url;
            changed(u, "avatar", u.avatar);
            if (u.pictures.isEmpty()) updated(u, u, "permission", s.permission(u).toString());
        }
    }

    private JsonObject pictureList(User u, int page) {
        return obj("pictures", s.pictures(u, (page - 1) * 12, page * 12), "pageCount", pageCount(u.pictures.size(), 12));
    }

    /** Newest first, below lastId (0 = from the top), without what the viewer hid; tag "6" is everything, others match "#tag" in the text. */
    private List<Feed> visibleFeeds(User viewer, String tag, int lastId) {
        List<Feed> l = new ArrayList<>();
        List<Feed> all = new ArrayList<>(s.feeds.values());
        for (int i = all.size() - 1; i >= 0 && l.size() < PAGE; i--) {
            Feed f = all.get(i);
            if (lastId > 0 && f.id >= lastId) continue;
            if (viewer.hiddenFeeds.contains(f.id) || viewer.hiddenUsers.contains(f.userId)) continue;
            if (tag != null && !"6".equals(tag) && !f.description.contains("#" + tag)) continue;
            l.add(f);
        }
        return l;
    }

    private JsonArray feedArray(List<Feed> l, User viewer) {
        JsonArray a = new JsonArray();
        for (Feed f : l) a.add(s.feed(f, viewer));
        return a;
    }

    private JsonObject like(Req r) throws ApiError {
        Feed f = feed(r.needNum("id"));
        User me = r.user;
        if (r.num("cancel", 0) == 1) {
            f.likes.remove(me.id);
            return obj("likeCount", Store.likeCount(f));
        }
        int add = Math.max(1, r.num("addCount", 1));
        f.likes.merge(me.id, add, Integer::sum);
        User owner = s.users.get(f.userId);
        if (owner != me) {
            int total = add;
            for (FeedNote n : s.feedNotes)
                if (n.type == 1 && n.feedId == f.id && n.fromId == me.id) total += n.likeNum;
            s.feedNotes.removeIf(n -> n.type == 1 && n.feedId == f.id && n.fromId == me.id);
            FeedNote n = feedNote(owner, me, 1, f.id, 0);
            n.likeNum = total;
            s.notify(owner, 14, obj("num", unreadNotes(owner), "title", "收到赞", "description", me.name + "赞了你的照片"));
        }
        return obj("likeCount", Store.likeCount(f));
    }

    private JsonObject reply(Req r) throws ApiError {
        Feed f = feed(r.needNum("feedId"));
        String content = r.need("content");
        int toId = r.num("toId", 0);
        Reply to = toId == 0 ? null : s.replies.get(toId);
        if (toId != 0 && (to == null || to.feedId != f.id)) throw new ApiError(NOT_FOUND, "回复的评论不存在");
        Reply x = new Reply();
        x.id = s.id();
        x.feedId = f.id;
        x.userId = r.user.id;
        x.toId = toId;
        x.floorId = to == null ? x.id : to.floorId;
        x.content = content;
        x.time = Store.now();
        f.replies.add(x);
        s.replies.put(x.id, x);
        List<Integer> told = new ArrayList<>();
        for (int target : new int[]{f.userId, to == null ? 0 : to.userId}) {
            User u = s.users.get(target);
            if (u == null || u == r.user || told.contains(target)) continue;
            told.add(target);
            feedNote(u, r.user, 2, f.id, x.id);
            s.notify(u, 14, obj("num", unreadNotes(u), "title", "收到回复", "description", r.user.name + "：" + content));
        }
        return obj("reply", s.reply(x));
    }

    private FeedNote feedNote(User owner, User from, int type, int feedId, int replyId) {
        FeedNote n = new FeedNote();
        n.id = s.id();
        n.userId = owner.id;
        n.fromId = from.id;
        n.type = type;
        n.feedId = feedId;
        n.replyId = replyId;
        n.time = Store.now();
        s.feedNotes.add(n);
        return n;
    }

    private int unreadNotes(User u) {
        int n = 0;
        for (FeedNote x : s.feedNotes) if (x.userId == u.id && !x.read) n++;
        return n;
    }

    private JsonObject feedNote(FeedNote n, User viewer) {
        User from = s.users.get(n.fromId);
        JsonObject o = obj("id", n.id, "type", n.type, "userId", from.id, "name", from.name, "avatar", from.avatar,
                "time", n.time, "likeNum", n.likeNum);
        Feed f = s.feeds.get(n.feedId);
        if (f != null) o.add("feed", s.feed(f, viewer));
        Reply x = s.replies.get(n.replyId);
        if (x != null) o.add("reply", s.reply(x));
        return o;
    }

    void sysNote(User u, int action, String params, String content) {
        SysNote n = new SysNote();
        n.id = s.id();
        n.userId = u.id;
        n.time = Store.now();
        n.action = action;
        n.params = params;
        n.content = content;
        s.sysNotes.add(n);
        s.notify(u, 18, obj("num", 1, "description", content));
    }

    private JsonObject shareOf(User u, String base) {
        if (u == null) return obj("key", "app", "title", "DoNever", "description", "来DoNever认识新朋友", "url", base);
        String text = "我在DoNever，ID号：" + u.showId + "，来找我吧";
        return obj("key", u.showId, "title", u.name, "description", text, "descriptionForRenren", text,
                "image", u.avatar, "url", base + "/user/home?type=showId&id=" + u.showId);
    }

    private User byShowId(String showId) throws ApiError {
        User u = s.byShowId(showId);
        if (u == null) throw new ApiError(NOT_FOUND, "用户不存在");
        return u;
    }

    /** Fans (side 2 = me as the followed) or follows (side 1), newest first, below lastId. */
    private JsonObject followList(Req r, int mySide, int otherSide) throws ApiError {
        int lastId = r.num("lastId", 0);
        JsonArray a = new JsonArray();
        int last = lastId;
        for (int i = s.follows.size() - 1; i >= 0 && a.size() < PAGE; i--) {
            int[] f = s.follows.get(i);
            if (f[mySide] != r.user.id || (lastId > 0 && f[0] >= lastId)) continue;
            a.add(s.contact(s.users.get(f[otherSide]), r.user));
            last = f[0];
        }
        return obj("users", a, "lastId", last);
    }

    private JsonObject recommend(Req r) throws ApiError {
        User me = r.user;
        try {
            me.lat = Double.parseDouble(r.need("lat"));
            me.lng = Double.parseDouble(r.need("lng"));
            me.located = true;
        } catch (NumberFormatException e) {
            throw new ApiError(BAD_PARAM, "位置参数错误");
        }
        boolean friends = r.num("showFriend", 0) == 1;
        if (friends && me.rennKey == null) throw new ApiError(BIND_RENREN, "只看人人好友需要先绑定人人网账号");
        me.showFriend = friends ? 1 : 0; // the choice the request states is the filter screen's switch
        List<User> l = new ArrayList<>();
        for (User u : s.users.values()) {
            if (u == me || u.pictures.isEmpty() || me.decisions.containsKey(u.id) || me.contacts.contains(u.id)
                    || me.hiddenUsers.contains(u.id)) continue;
            if (me.gender > 0 && u.gender > 0 && me.gender == u.gender) continue;
            if (friends && u.rennKey == null) continue;
            if (!me.schoolFilter.isEmpty() && !me.schoolFilter.equals(u.school)) continue;
            l.add(u);
        }
        l.sort((a, b) -> {
            int fan = Boolean.compare(Boolean.TRUE.equals(b.decisions.get(me.id)), Boolean.TRUE.equals(a.decisions.get(me.id)));
            if (fan != 0) return fan;
            if (a.located && b.located) return Double.compare(Store.distanceKm(a.lat, a.lng, me.lat, me.lng), Store.distanceKm(b.lat, b.lng, me.lat, me.lng));
            return Boolean.compare(b.located, a.located);
        });
        JsonArray a = new JsonArray();
        for (User u : slice(l, 0, PAGE)) a.add(s.pair(u, me));
        return obj("users", a, "viewTip", "还有" + l.size() + "位新朋友等你认识",
                "likeAlertTitle", "喜欢", "likeAlertMessage", "右滑表示喜欢，如果TA也喜欢你，你们就能聊天",
                "nopeAlertTitle", "跳过", "nopeAlertMessage", "左滑表示跳过，跳过的人可以在历史里找回");
    }

    private JsonObject likeOrNot(Req r) throws ApiError {
        User me = r.user, u = user(r.needNum("id"));
        String type = r.need("type");
        if (u == me) throw new ApiError(BAD_PARAM, "不能选择自己");
        if (!"yes".equals(type) && !"no".equals(type)) throw new ApiError(BAD_PARAM, "参数 type 错误");
        boolean like = "yes".equals(type), history = r.num("fromHistory", 0) == 1;
        if (history && !me.decisions.containsKey(u.id)) throw new ApiError(NOT_FOUND, "历史里没有这个人");
        me.decisions.remove(u.id);
        me.decisions.put(u.id, like);
        if (!like) {
            // a like taken back from the history takes me off the cards its push dealt u
            if (history) {
                JsonArray gone = new JsonArray();
                gone.add(me.id);
                s.notify(u, 10, obj("addUsers", new JsonArray(), "deleteIds", gone));
            }
            return obj("paired", 0);
        }
        if (!Boolean.TRUE.equals(u.decisions.get(me.id))) {
            if (!me.pictures.isEmpty()) { // a card needs a picture, as recommendUser deals
                JsonArray add = new JsonArray();
                add.add(s.pair(me, u));
                s.notify(u, 10, obj("addUsers", add));
            }
            s.notify(u, 15, obj("newMeetNum", 1, "silence", 1));
            return obj("paired", 0);
        }
        if (!me.contacts.contains(u.id)) {
            int dialog = s.dialogs.computeIfAbsent(s.dialogKey(me.id, u.id), k -> s.id());
            me.contacts.add(u.id);
            u.contacts.add(me.id);
            for (User[] side : new User[][]{{me, u}, {u, me}}) {
                JsonArray talks = new JsonArray();
                talks.add(s.talk(dialog, side[1], side[0]));
                s.notify(side[0], 4, obj("dialogs", talks));
            }
        }
        return obj("paired", 1);
    }

    private void unpair(User a, User b) {
        a.contacts.remove(b.id);
        b.contacts.remove(a.id);
        if (Boolean.TRUE.equals(a.decisions.get(b.id))) {
            a.decisions.remove(b.id);
            a.decisions.put(b.id, false);
        }
    }

    /** The caller's contact named by id, else by emName. */
    private User contactOf(Req r) throws ApiError {
        int id = r.num("id", r.num("contactId", 0));
        User u = id > 0 ? s.users.get(id) : s.byEmName(r.need("emName"));
        if (u == null || !r.user.contacts.contains(u.id)) throw new ApiError(NOT_FOUND, "不是你的联系人");
        return u;
    }

    private static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
