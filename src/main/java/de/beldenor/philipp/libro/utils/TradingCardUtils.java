package de.beldenor.philipp.libro.utils;

import android.content.SharedPreferences;
import android.graphics.Color;

import de.beldenor.philipp.libro.obj.TradingCard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The card definitions of the "tc" preference:
 * {"version":"3","cards":[{"id":1,"cardName":"…","totalPower":120,"borderColor":"#RRGGBB","backgroundColor":"#RRGGBB",
 * "infoText":"…","abilities":["…","…","…","…"],"abilitypowers":[10,20,30,40],"picUrl":"https://…",
 * "iconTint1":"#RRGGBB","iconTint2":"#RRGGBB","textColor":"#RRGGBB","type":1}]}
 */
public final class TradingCardUtils {

    private static final List<TradingCard> tradingCards = new ArrayList<>();

    private TradingCardUtils() {}

    public static List<TradingCard> getTradingCards() {
        return tradingCards;
    }

    /** Replaces the list with the cards stored under "tc"; a broken card ends parsing, the ones before it stay. */
    public static void initTradingCards(SharedPreferences sp) {
        tradingCards.clear();
        try {
            JSONArray cards = new JSONObject(sp.getString("tc", "{}")).getJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) {
                JSONObject c = cards.getJSONObject(i);
                ArrayList<String> abilities = new ArrayList<>();
                ArrayList<Integer> abilitypowers = new ArrayList<>();
                for (int j = 0; j < c.getJSONArray("abilities").length(); j++) {
                    abilities.add(c.getJSONArray("abilities").getString(j));
                    abilitypowers.add(c.getJSONArray("abilitypowers").getInt(j));
                }
                tradingCards.add(new TradingCard(c.getInt("id"), c.getString("cardName"), c.getInt("totalPower"),
                        Color.parseColor(c.getString("borderColor")), Color.parseColor(c.getString("backgroundColor")),
                        c.getString("infoText"), abilities, abilitypowers, c.getString("picUrl"),
                        Color.parseColor(c.getString("iconTint1")), Color.parseColor(c.getString("iconTint2")),
                        Color.parseColor(c.getString("textColor")), c.getInt("type")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** null for an unknown id. */
    public static TradingCard getTradingCardById(int id) {
        for (TradingCard card : tradingCards) {
            if (card.getId() == id) return card;
        }
        return null;
    }
}
