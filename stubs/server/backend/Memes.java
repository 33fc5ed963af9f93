// Replacement of the app's HTTPS backend for tests and the start runner: memes, likes, comments, follows, user information and chats.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import static backend.Backend.arr;
import static backend.Backend.check;
import static backend.Backend.has;
import static backend.Backend.list;
import static backend.Backend.name;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.users;
import static java.nio.charset.StandardCharsets.ISO_8859_1;

final class Memes {

    static final String DATE = "dd.MM.yyyy HH:mm:ss";

    /** Memes by id: id, publisher, url, description, date. */
    static TreeMap<Integer, JSONObject> memes;
    static Map<Integer, Set<String>> likes;
    /** Comments by cid: cid, pid, publisher, comment, date. */
    static TreeMap<Integer, JSONObject> comments;
    /** Who each user follows. */
    static Map<String, Set<String>> follows;
    /** Chats by id: id, name, isGroup, hasAdmin, members. */
    static TreeMap<Integer, JSONObject> chats;
    /** Chat messages by msgid: msgid, chat, username, type, msg, date. */
    static TreeMap<Integer, JSONObject> messages;
    static int nextMeme, nextComment, nextMessage;

    private Memes() {}

    static void seed() throws JSONException {
        memes = new TreeMap<>();
        likes = new HashMap<>();
        comments = new TreeMap<>();
        follows = new HashMap<>();
        chats = new TreeMap<>();
        messages = new TreeMap<>();
        nextComment = 1;
        nextMessage = 1;
        for (JSONObject m : list((JSONArray) Backend.load("memes.json"))) {
            int id = m.getInt("id");
            memes.put(id, new JSONObject(m, new String[]{"id", "publisher", "url", "description", "date"}));
            likes.put(id, new TreeSet<>());
            for (int i = 0; i < m.getJSONArray("likes").length(); i++) likes.get(id).add(m.getJSONArray("likes").getString(i));
            for (JSONObject c : list(m.getJSONArray("comments"))) comments.put(nextComment, c.put("cid", nextComment++).put("pid", id));
        }
        nextMeme = memes.isEmpty() ? 1 : memes.lastKey() + 1;
        for (JSONObject u : users.values())
            for (int i = 0; i < u.getJSONArray("follows").length(); i++) following(name(u)).add(u.getJSONArray("follows").getString(i));
        for (JSONObject c : list((JSONArray) Backend.load("chats.json"))) {
            chats.put(c.getInt("id"), new JSONObject(c, new String[]{"id", "name", "isGroup", "hasAdmin", "members"}));
            for (JSONObject m : list(c.getJSONArray("messages"))) messages.put(nextMessage, m.put("msgid", nextMessage++).put("chat", c.getInt("id")));
        }
    }

    static void routes() {
        arr("latestMemes.php", r -> page(r, m -> true, 10));
        arr("userMemeFeed.php", r -> {
            String u = r.opt("u").toLowerCase();
            return page(r, m -> m.optString("publisher").equals(u) || following(u).contains(m.optString("publisher")), 10);
        });
        arr("userProfileFeed.php", r -> page(r, m -> m.optString("publisher").equalsIgnoreCase(r.opt("ul")), Integer.MAX_VALUE));
        obj("memeInformation.php", r -> meme(memes.get(r.i("pid")), r.opt("u")).put("msg", "OK"));
        obj("uploadMeme.php", r -> {
            String u = name(r.user()), type = type(r.file);
            check(type != null);
            String url = nextMeme + "." + type;
            if (r.file != null) Backend.uploads.put("/api/memes/" + url, r.file);
            memes.put(nextMeme, new JSONObject().put("id", nextMeme).put("publisher", u).put("url", url).put("description", r.opt("d"))
                    .put("date", Backend.stamp(DATE)));
            likes.put(nextMeme, new TreeSet<>());
            return ok().put("id", nextMeme++);
        });
        obj("likeMeme.php", r -> like(r, true));
        obj("unlikeMeme.php", r -> like(r, false));
        arr("usersLiked.php", r -> names(likes.get(r.i("pid"))));
        arr("memeComments.php", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject c : comments.values())
                if (c.getInt("pid") == r.i("pid")) a.put(new JSONObject(c, new String[]{"cid", "publisher", "comment", "date"}));
            return a;
        });
        obj("commentOnMeme.php", r -> {
            String u = name(r.user());
            check(memes.containsKey(r.i("pid")) && !r.p("c").isEmpty());
            comments.put(nextComment, new JSONObject().put("cid", nextComment).put("pid", r.i("pid")).put("publisher", u).put("comment", r.p("c"))
                    .put("date", Backend.stamp(DATE)));
            nextComment++;
            return ok();
        });
        obj("removeCommentOnMeme.php", r -> {
            String u = name(r.user());
            JSONObject c = comments.get(r.i("cid"));
            check(c != null && c.getString("publisher").equals(u));
            comments.remove(r.i("cid"));
            return ok();
        });
        obj("deleteMeme.php", r -> {
            String u = name(r.user());
            JSONObject m = memes.get(r.i("pid"));
            check(m != null && m.getString("publisher").equals(u));
            memes.remove(r.i("pid"));
            likes.remove(r.i("pid"));
            comments.values().removeIf(c -> c.optInt("pid") == m.optInt("id"));
            Backend.uploads.remove("/api/memes/" + m.getString("url"));
            return ok();
        });
        obj("followUser.php", r -> {
            String u = name(r.user()), uf = r.p("uf").toLowerCase();
            check(users.containsKey(uf) && !uf.equals(u));
            following(u).add(uf);
            return ok();
        });
        obj("unfollowUser.php", r -> {
            following(name(r.user())).remove(r.p("uf").toLowerCase());
            return ok();
        });
        arr("userFollowers.php", r -> names(followers(r.p("u").toLowerCase())));
        arr("userFollowing.php", r -> names(following(r.p("u").toLowerCase())));
        arr("usernames.php", r -> {
            Set<String> found = new TreeSet<>();
            for (String n : users.keySet()) if (n.contains(r.p("us").trim().toLowerCase())) found.add(n);
            return names(found);
        });
        obj("userInformation.php", r -> {
            String u = r.opt("u").toLowerCase(), ul = r.p("ul").toLowerCase();
            JSONObject user = users.get(ul);
            int pubs = 0;
            for (JSONObject m : memes.values()) if (m.getString("publisher").equals(ul)) pubs++;
            return ok().put("pubs", pubs).put("followed", followers(ul).size()).put("following", following(ul).size())
                    .put("isFollowing", following(u).contains(ul)).put("badges", user.getString("badges")).put("ads", user.getInt("ads"));
        });

        arr("chatList.php", r -> {
            String u = name(r.user());
            JSONArray a = new JSONArray();
            for (JSONObject c : chats.values()) {
                if (!has(c.getJSONArray("members"), u)) continue;
                JSONObject chat = new JSONObject(c, new String[]{"id", "name", "isGroup", "hasAdmin"});
                if (!c.getBoolean("isGroup"))
                    for (int i = 0; i < c.getJSONArray("members").length(); i++)
                        if (!c.getJSONArray("members").getString(i).equalsIgnoreCase(u)) chat.put("name", c.getJSONArray("members").getString(i));
                a.put(chat);
            }
            return a;
        });
        arr("chatMessages.php", r -> {
            int chat = member(r);
            int skip = r.q.containsKey("o") ? r.i("o") : 0, limit = r.q.containsKey("l") ? r.i("l") : Integer.MAX_VALUE;
            JSONArray a = new JSONArray();
            for (JSONObject m : messages.descendingMap().values())
                if (m.getInt("chat") == chat && skip-- <= 0 && a.length() < limit)
                    a.put(new JSONObject(m, new String[]{"msgid", "username", "type", "msg", "date"}));
            return a;
        });
        obj("chatSend.php", r -> {
            int chat = member(r);
            check(!r.p("m").isEmpty());
            messages.put(nextMessage, new JSONObject().put("msgid", nextMessage).put("chat", chat).put("username", name(r.user()))
                    .put("type", r.q.getOrDefault("t", "text")).put("msg", r.p("m")).put("date", Backend.stamp(DATE)));
            return ok().put("id", nextMessage++);
        });
    }

    /** The memes the filter takes, newest first, below the id `o` if given, at most `size`. */
    static JSONArray page(Backend.Req r, Predicate<JSONObject> filter, int size) throws JSONException {
        int below = r.q.containsKey("o") ? r.i("o") : Integer.MAX_VALUE;
        JSONArray a = new JSONArray();
        for (JSONObject m : memes.headMap(below, false).descendingMap().values())
            if (a.length() < size && filter.test(m)) a.put(meme(m, r.opt("u")));
        return a;
    }

    /** A meme as the client reads it, with liked for the user u. */
    static JSONObject meme(JSONObject m, String u) throws JSONException {
        int id = m.getInt("id"), count = 0;
        for (JSONObject c : comments.values()) if (c.getInt("pid") == id) count++;
        JSONObject publisher = users.get(m.getString("publisher"));
        return new JSONObject(m, new String[]{"id", "publisher", "url", "description", "date"}).put("comments", count)
                .put("likes", likes.get(id).size()).put("liked", likes.get(id).contains(u.toLowerCase()))
                .put("userbadges", publisher == null ? "" : publisher.getString("badges"));
    }

    static JSONObject like(Backend.Req r, boolean like) throws JSONException {
        String u = name(r.user());
        Set<String> l = likes.get(r.i("pid"));
        if (like) l.add(u);
        else l.remove(u);
        return ok().put("likes", l.size());
    }

    /** jpg, png, gif or mp4 from the file's first bytes; text for no file. */
    static String type(byte[] f) {
        if (f == null) return "text";
        String head = new String(f, 0, Math.min(12, f.length), ISO_8859_1);
        return head.startsWith("\u00ff\u00d8") ? "jpg" : head.startsWith("\u0089PNG") ? "png" : head.startsWith("GIF8") ? "gif"
                : head.startsWith("ftyp", 4) ? "mp4" : null;
    }

    static Set<String> following(String user) {
        return follows.computeIfAbsent(user, k -> new TreeSet<>());
    }

    static Set<String> followers(String user) {
        Set<String> s = new TreeSet<>();
        for (Map.Entry<String, Set<String>> e : follows.entrySet()) if (e.getValue().contains(user)) s.add(e.getKey());
        return s;
    }

    static JSONArray names(Collection<String> names) throws JSONException {
        JSONArray a = new JSONArray();
        for (String n : names) a.put(new JSONObject().put("name", n));
        return a;
    }

    /** The chat c, of which u must be a member. */
    static int member(Backend.Req r) throws JSONException {
        JSONObject c = chats.get(r.i("c"));
        check(c != null && has(c.getJSONArray("members"), name(r.user())));
        return r.i("c");
    }
}
