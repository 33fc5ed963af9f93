// Replacement of the app's HTTPS backend for tests and the start runner: courses, content, timetable, moderation and own vocabulary packs.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import static backend.Backend.arr;
import static backend.Backend.check;
import static backend.Backend.has;
import static backend.Backend.list;
import static backend.Backend.name;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.users;

final class Content {

    static JSONArray courses;
    static JSONObject events;
    static JSONArray tv;
    /** Own vocabulary packs by id: id, owner, name, lang, lastupdated and words [{id, de, voc, suf, notes}]. */
    static TreeMap<Integer, JSONObject> packs;
    static int nextPack, nextWord;

    private Content() {}

    static void seed() throws JSONException {
        courses = (JSONArray) Backend.load("courses.json");
        events = (JSONObject) Backend.load("events.json");
        tv = (JSONArray) Backend.load("tv.json");
        packs = new TreeMap<>();
        nextPack = 1;
        nextWord = 1;
    }

    static void routes() {
        obj("data.php", r -> {
            List<String> kids = Arrays.asList(r.opt("kid").replace(" ", "").split(","));
            JSONArray subjects = new JSONArray();
            for (JSONObject c : list(courses)) {
                if (!kids.contains(String.valueOf(c.getInt("KURS_ID")))) continue;
                for (JSONObject s : list(c.getJSONArray("subjects"))) subjects.put(new JSONObject(s.toString()).put("kursID", c.getInt("KURS_ID")));
            }
            return new JSONObject().put("subjects", subjects).put("events", events).put("timetable", timetable(r.opt("u")));
        });
        arr("whatKurse.php", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject c : list(courses)) a.put(new JSONObject(c, new String[]{"KURS_ID", "NAME", "LEHRER"}));
            return a;
        });
        arr("timetable.php", r -> timetable(r.p("u")));
        obj("editTimetable.php", r -> {
            JSONObject u = r.user();
            int day = r.i("day"), hour = r.i("hour");
            check(day >= 1 && day <= 5);
            List<JSONObject> entries = new ArrayList<>();
            for (JSONObject e : list(u.getJSONArray("timetable").getJSONArray(day - 1))) if (e.getInt("hour") != hour) entries.add(e);
            if (!r.opt("subject").isEmpty())
                entries.add(new JSONObject().put("hour", hour).put("subject", r.opt("subject")).put("room", r.opt("room")).put("teacher", r.opt("teacher")));
            entries.sort(Comparator.comparingInt(e -> e.optInt("hour")));
            u.getJSONArray("timetable").put(day - 1, new JSONArray(entries));
            return ok();
        });
        arr("whatSubjectsMod.php", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject c : moderated(users.get(r.p("u").toLowerCase()))) {
                JSONArray vocs = new JSONArray(), subjects = new JSONArray();
                for (JSONObject s : list(c.getJSONArray("subjects"))) {
                    subjects.put(new JSONObject(s, new String[]{"name", "textColor", "backColor"}));
                    JSONObject v = s.optJSONObject("vokabeln");
                    if (v != null) vocs.put(new JSONObject().put("subjName", s.getString("name")).put("imgURL", v.getString("imgUrl"))
                            .put("textColor", v.getString("textColor")).put("backupColor", v.getString("backupColor")).put("locale", v.getString("locale")));
                }
                a.put(new JSONObject().put("kursID", c.getInt("KURS_ID")).put("name", c.getString("NAME")).put("teacher", c.getString("LEHRER"))
                        .put("vokabeln", vocs).put("subjects", subjects));
            }
            return a;
        });
        Backend.route("moderate_iframe.php", r -> {
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Moderation</title></head><body><h1>Moderation: ")
                    .append(name(r.user())).append("</h1><ul>");
            for (JSONObject c : moderated(r.user())) html.append("<li>").append(c.getString("NAME")).append(" (").append(c.getString("LEHRER")).append(")</li>");
            return html.append("</ul></body></html>").toString();
        }, "<!DOCTYPE html><html><body><p>Kein Zugang.</p></body></html>");
        arr("tvEPG.php", r -> tv);

        arr("userVocPacks.php", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject p : packs.values())
                if (p.getString("owner").equalsIgnoreCase(r.p("u"))) a.put(new JSONObject(p, new String[]{"id", "name", "lang", "lastupdated"}));
            return a;
        });
        arr("userVocPack.php", r -> packs.get(r.i("pid")).getJSONArray("words"));
        obj("createUserVocPack.php", r -> {
            JSONObject p = new JSONObject().put("id", nextPack).put("owner", name(r.user())).put("name", r.p("name")).put("lang", r.p("lang"))
                    .put("words", new JSONArray());
            check(!r.p("name").isEmpty());
            packs.put(nextPack++, p);
            return touch(p).put("id", p.getInt("id"));
        });
        obj("editUserVocPack.php", r -> touch(own(r).put("name", r.p("name")).put("lang", r.p("lang"))));
        obj("deleteUserVocPack.php", r -> {
            packs.remove(own(r).getInt("id"));
            return ok();
        });
        obj("createUserVocPackVoc.php", r -> {
            JSONObject p = own(r);
            p.getJSONArray("words").put(word(r, new JSONObject().put("id", nextWord++)));
            return touch(p);
        });
        obj("editUserVocPackVoc.php", r -> {
            JSONObject p = own(r);
            word(r, p.getJSONArray("words").getJSONObject(index(p, r.i("vid"))));
            return touch(p);
        });
        obj("deleteUserVocPackVoc.php", r -> {
            JSONObject p = own(r);
            p.getJSONArray("words").remove(index(p, r.i("vid")));
            return touch(p);
        });
    }

    /** The user's timetable: always five day arrays. */
    static JSONArray timetable(String name) throws JSONException {
        JSONObject u = users.get(name.toLowerCase());
        return u == null ? new JSONArray("[[],[],[],[],[]]") : u.getJSONArray("timetable");
    }

    static List<JSONObject> moderated(JSONObject user) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        if (user != null) for (JSONObject c : list(courses)) if (has(user.getJSONArray("mods"), c.getInt("KURS_ID"))) l.add(c);
        return l;
    }

    /** The pack pid, which must belong to u. */
    static JSONObject own(Backend.Req r) throws JSONException {
        JSONObject p = packs.get(r.i("pid"));
        check(p != null && p.getString("owner").equals(name(r.user())));
        return p;
    }

    static int index(JSONObject pack, int vid) throws JSONException {
        JSONArray words = pack.getJSONArray("words");
        for (int i = 0; i < words.length(); i++) if (words.getJSONObject(i).getInt("id") == vid) return i;
        throw new IllegalStateException("FAIL");
    }

    static JSONObject word(Backend.Req r, JSONObject w) throws JSONException {
        return w.put("de", r.p("de")).put("voc", r.p("voc")).put("suf", w.optString("suf")).put("notes", r.opt("n"));
    }

    /** Stamps the pack as changed now and answers {msg, update}. */
    static JSONObject touch(JSONObject pack) throws JSONException {
        pack.put("lastupdated", Backend.stamp("yyyy-MM-dd HH:mm:ss"));
        return ok().put("update", pack.getString("lastupdated"));
    }
}
