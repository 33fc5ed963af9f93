// Replacement of the app's HTTPS backend for tests and the start runner: trading cards, L-Bucks, trades and battles.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import static backend.Backend.check;
import static backend.Backend.list;
import static backend.Backend.name;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.users;

final class Cards {

    static final int BUCKS_ADDED = 10, CARD_PRICE = 30;
    static final long DAY = 24 * 60 * 60 * 1000L;
    static final String[] BATTLE = {"ID", "USER1", "USER2", "USER1CID", "USER2CID", "USER1P", "USER2P", "ROUND", "WINNER", "STARTED", "LAST"};

    /** Card definitions of trading/cards.json by id. */
    static TreeMap<Integer, JSONObject> cards;
    /** Trades by id: id, from, cards {cardID: amount}, useracc. */
    static TreeMap<Integer, JSONObject> trades;
    /** Battles by ID: the fields of BATTLE, LASTMS and PLAYS [{ROUND, USERNAME, CARDID, ATTACKID, BUFFID}]. */
    static TreeMap<Integer, JSONObject> battles;
    static int nextTrade, nextBattle;
    static final Random RANDOM = new Random();

    private Cards() {}

    static void seed() throws JSONException {
        cards = new TreeMap<>();
        for (JSONObject c : list(((JSONObject) Backend.load("www/api/trading/cards.json")).getJSONArray("cards"))) cards.put(c.getInt("id"), c);
        trades = new TreeMap<>();
        battles = new TreeMap<>();
        nextTrade = 1;
        nextBattle = 1;
    }

    static void routes() {
        obj("userCards.php", r -> {
            JSONObject u = r.user(), owned = u.getJSONObject("cards");
            JSONArray a = new JSONArray();
            for (Iterator<String> k = owned.keys(); k.hasNext(); ) {
                String id = k.next();
                a.put(new JSONObject().put("cardID", Integer.parseInt(id)).put("amount", owned.getInt(id)));
            }
            return ok().put("bucks", u.getInt("bucks")).put("cards", a);
        });
        obj("bucksAdd.php", r -> {
            JSONObject u = r.user();
            u.put("bucks", u.getInt("bucks") + BUCKS_ADDED);
            return ok().put("bucks", BUCKS_ADDED);
        });
        obj("bucksRedeem.php", r -> {
            JSONObject u = r.user();
            if (u.getInt("bucks") < CARD_PRICE) return new JSONObject().put("msg", "CNACC");
            List<Integer> prizes = new ArrayList<>();
            for (JSONObject c : cards.values()) if (c.getInt("type") != 0) prizes.add(c.getInt("id"));
            int cid = prizes.get(RANDOM.nextInt(prizes.size()));
            u.put("bucks", u.getInt("bucks") - CARD_PRICE);
            give(u, cid, 1);
            return ok().put("cid", cid);
        });
        obj("newLootcard.php", r -> {
            JSONObject u = r.user();
            int cid = -1;
            for (JSONObject c : cards.values()) if (c.getInt("type") == 0 && cid == -1) cid = c.getInt("id");
            give(u, cid, 1);
            return ok().put("cid", cid);
        });

        obj("newTransaction.php", r -> {
            JSONObject u = r.user(), moved = new JSONObject();
            String[] ids = r.p("ids").split(","), amounts = r.p("amounts").split(",");
            check(ids.length == amounts.length);
            for (int i = 0; i < ids.length; i++) {
                int cid = Integer.parseInt(ids[i].trim()), n = Integer.parseInt(amounts[i].trim());
                check(n > 0 && amount(u, cid) >= n && type(cid) != 0);
                moved.put(String.valueOf(cid), n);
            }
            trades.put(nextTrade, new JSONObject().put("id", nextTrade).put("from", name(u)).put("cards", moved).put("useracc", ""));
            return ok().put("id", nextTrade++);
        });
        obj("checkTransaction.php", r -> {
            JSONObject t = trades.get(r.i("tid"));
            check(t != null && t.getString("from").equals(name(r.user())));
            return ok().put("useracc", t.getString("useracc"));
        });
        obj("redeemTransaction.php", r -> {
            JSONObject u = r.user(), t = trades.get(r.i("tid"));
            check(t != null && t.getString("useracc").isEmpty() && !t.getString("from").equals(name(u)));
            JSONObject from = users.get(t.getString("from")), moved = t.getJSONObject("cards");
            check(from != null);
            for (Iterator<String> k = moved.keys(); k.hasNext(); ) { String id = k.next(); check(amount(from, Integer.parseInt(id)) >= moved.getInt(id)); }
            for (Iterator<String> k = moved.keys(); k.hasNext(); ) {
                String id = k.next();
                give(from, Integer.parseInt(id), -moved.getInt(id));
                give(u, Integer.parseInt(id), moved.getInt(id));
            }
            t.put("useracc", name(u));
            return ok();
        });

        obj("battleList.php", r -> {
            String u = name(r.user());
            JSONArray a = new JSONArray();
            for (JSONObject b : battles.values()) if (u.equals(b.getString("USER1")) || u.equals(b.getString("USER2"))) a.put(view(b, u));
            return ok().put("battles", a);
        });
        obj("battleInvite.php", r -> {
            JSONObject u = r.user(), other = users.get(r.p("i").toLowerCase());
            check(other != null && other != u);
            JSONObject b = new JSONObject().put("ID", nextBattle).put("USER1", name(u)).put("USER2", name(other)).put("USER1CID", r.i("cid"))
                    .put("USER2CID", 0).put("USER1P", 0).put("USER2P", 0).put("ROUND", 1).put("WINNER", "").put("STARTED", 0).put("PLAYS", new JSONArray());
            int cid = owned(u, r.i("cid"), false), aid = attack(b, r), buff = buff(u, r);
            give(u, cid, -1);
            play(b, r, aid, buff);
            battles.put(nextBattle++, b);
            return ok();
        });
        obj("battleAccept.php", r -> {
            JSONObject u = r.user(), b = battle(r);
            check(b.getString("USER2").equals(name(u)) && b.getInt("STARTED") == 0 && !expired(b));
            int cid = owned(u, r.i("cid"), false);
            give(u, cid, -1);
            b.put("USER2CID", cid).put("STARTED", 1).put("LAST", Backend.stamp("yyyy-MM-dd HH:mm:ss")).put("LASTMS", Backend.now());
            return ok();
        });
        obj("battleDoTurn.php", r -> {
            JSONObject u = r.user(), b = battle(r);
            check(view(b, name(u)).getBoolean("TURN") && !expired(b));
            int aid = attack(b, r), buff = buff(u, r);
            play(b, r, aid, buff);
            int round = b.getInt("ROUND");
            JSONObject p1 = played(b, b.getString("USER1"), round), p2 = played(b, b.getString("USER2"), round);
            if (p1 == null || p2 == null) return ok();
            int v1 = value(p1), v2 = value(p2);
            if (v1 != v2) b.put(v1 > v2 ? "USER1P" : "USER2P", b.getInt(v1 > v2 ? "USER1P" : "USER2P") + 1);
            if (round < 4) {
                b.put("ROUND", round + 1);
                return ok();
            }
            int s1 = b.getInt("USER1P"), s2 = b.getInt("USER2P");
            b.put("WINNER", s1 > s2 ? b.getString("USER1") : s2 > s1 ? b.getString("USER2") : "#DRAW#");
            giveBack(b);
            return ok();
        });
        obj("battleCardsUsed.php", r -> {
            String u = name(r.user());
            JSONArray a = new JSONArray();
            for (JSONObject p : list(battle(r).getJSONArray("PLAYS"))) if (p.getString("USERNAME").equals(u)) a.put(new JSONObject().put("ATTACKID", p.getInt("ATTACKID")));
            return ok().put("cards", a);
        });
        obj("battleRoundInfo.php", r -> {
            JSONObject b = battle(r), p1 = played(b, b.getString("USER1"), r.i("r")), p2 = played(b, b.getString("USER2"), r.i("r"));
            check(p1 != null && p2 != null);
            JSONArray a = new JSONArray();
            for (JSONObject p : new JSONObject[]{p1, p2}) {
                a.put(new JSONObject(p, new String[]{"CARDID", "USERNAME", "ATTACKID"}));
                if (p.getInt("BUFFID") != -1) a.put(new JSONObject(p, new String[]{"USERNAME", "ATTACKID"}).put("CARDID", p.getInt("BUFFID")));
            }
            return ok().put("cards", a);
        });
        obj("battleGetCardBack.php", r -> {
            JSONObject u = r.user(), b = battle(r);
            check(expired(b) && b.getString("WINNER").isEmpty() && (b.getInt("STARTED") == 0 || !view(b, name(u)).getBoolean("TURN")));
            giveBack(b);
            battles.remove(b.getInt("ID"));
            return ok();
        });
    }

    static int amount(JSONObject user, int cid) throws JSONException {
        return user.getJSONObject("cards").optInt(String.valueOf(cid));
    }

    static void give(JSONObject user, int cid, int n) throws JSONException {
        if (user == null) return;
        JSONObject owned = user.getJSONObject("cards");
        int a = owned.optInt(String.valueOf(cid)) + n;
        if (a > 0) owned.put(String.valueOf(cid), a);
        else owned.remove(String.valueOf(cid));
    }

    static int type(int cid) throws JSONException {
        return cards.get(cid).getInt("type");
    }

    /** cid, which u must own and which must be a battle card (or a buff card when buff). */
    static int owned(JSONObject u, int cid, boolean buff) throws JSONException {
        check(cards.containsKey(cid) && amount(u, cid) > 0 && type(cid) != 0 && (type(cid) == 5) == buff);
        return cid;
    }

    static int buff(JSONObject u, Backend.Req r) throws JSONException {
        return r.q.containsKey("buid") ? owned(u, r.i("buid"), true) : -1;
    }

    /** aid, which must be 1..4 and not yet used by u in this battle. */
    static int attack(JSONObject b, Backend.Req r) throws JSONException {
        int aid = r.i("aid");
        check(aid >= 1 && aid <= 4);
        for (JSONObject p : list(b.getJSONArray("PLAYS"))) check(!(p.getString("USERNAME").equals(name(r.user())) && p.getInt("ATTACKID") == aid));
        return aid;
    }

    /** Records u's move in the current round; a buff card is used up. */
    static void play(JSONObject b, Backend.Req r, int aid, int buff) throws JSONException {
        String u = name(r.user());
        if (buff != -1) give(r.user(), buff, -1);
        b.getJSONArray("PLAYS").put(new JSONObject().put("ROUND", b.getInt("ROUND")).put("USERNAME", u)
                .put("CARDID", b.getInt(u.equals(b.getString("USER1")) ? "USER1CID" : "USER2CID")).put("ATTACKID", aid).put("BUFFID", buff));
        b.put("LAST", Backend.stamp("yyyy-MM-dd HH:mm:ss")).put("LASTMS", Backend.now());
    }

    static JSONObject played(JSONObject b, String user, int round) throws JSONException {
        for (JSONObject p : list(b.getJSONArray("PLAYS"))) if (p.getInt("ROUND") == round && p.getString("USERNAME").equals(user)) return p;
        return null;
    }

    static int value(JSONObject p) throws JSONException {
        int v = cards.get(p.getInt("CARDID")).getJSONArray("abilitypowers").getInt(p.getInt("ATTACKID") - 1);
        return p.getInt("BUFFID") == -1 ? v : v + cards.get(p.getInt("BUFFID")).getInt("totalPower");
    }

    /** The battle baid, in which u must play. */
    static JSONObject battle(Backend.Req r) throws JSONException {
        JSONObject b = battles.get(r.i("baid"));
        String u = name(r.user());
        check(b != null && (u.equals(b.getString("USER1")) || u.equals(b.getString("USER2"))));
        return b;
    }

    /** The battle as u sees it: TURN while it runs and u has not played this round, OTHERTURN when a round was played before. */
    static JSONObject view(JSONObject b, String u) throws JSONException {
        boolean turn = b.getInt("STARTED") == 1 && b.getString("WINNER").isEmpty() && played(b, u, b.getInt("ROUND")) == null;
        return new JSONObject(b, BATTLE).put("TURN", turn).put("OTHERTURN", turn && b.getInt("ROUND") > 1);
    }

    static boolean expired(JSONObject b) throws JSONException {
        return Backend.now() - b.getLong("LASTMS") > DAY;
    }

    /** The held battle cards go back to their owners. */
    static void giveBack(JSONObject b) throws JSONException {
        give(users.get(b.getString("USER1")), b.getInt("USER1CID"), 1);
        if (b.getInt("STARTED") == 1) give(users.get(b.getString("USER2")), b.getInt("USER2CID"), 1);
    }
}
