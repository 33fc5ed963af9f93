/*
 * Holds the data of one trading card and a Bitmap rendered from it. Every field except id and
 * cachedCard is passed to TradingCardGenerator.createCard. cacheCard() first renders the card at
 * once without its picture, then loads picUrl through Picasso on the main thread. When the picture
 * arrives, it renders the card again with the picture and runs an optional callback. Getters and
 * setters read and write the stored values directly; changing a value does not render the cached
 * bitmap again.
 */
package de.beldenor.philipp.libro.obj;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.beldenor.philipp.libro.TradingCardGenerator;

import java.util.ArrayList;

public class TradingCard {

    private int id;
    private String cardName;
    private int totalPower;
    private int borderColor;
    private int backgroundColor;
    private String infoText;
    private ArrayList<String> abilities;
    private ArrayList<Integer> abilitypowers;
    private String picUrl;
    private Integer iconTint1;
    private Integer iconTint2;
    private Integer textColor;
    /**
     * Null until cacheCard() runs. Because cacheCard() only renders while this is null, later
     * calls do nothing unless it is reset to null through setCachedCard.
     */
    private Bitmap cachedCard;
    private Integer type;

    /**
     * The ability lists are kept by reference, not copied, so changes made by the caller show up
     * here. The int type is boxed into the Integer field.
     */
    public TradingCard(int id, String cardName, int totalPower, int borderColor, int backgroundColor, String infoText, ArrayList<String> abilities, ArrayList<Integer> abilitypowers, String picUrl, Integer iconTint1, Integer iconTint2, Integer textColor, int type) {
        this.id = id;
        this.cardName = cardName;
        this.totalPower = totalPower;
        this.borderColor = borderColor;
        this.backgroundColor = backgroundColor;
        this.infoText = infoText;
        this.abilities = abilities;
        this.abilitypowers = abilitypowers;
        this.picUrl = picUrl;
        this.iconTint1 = iconTint1;
        this.iconTint2 = iconTint2;
        this.textColor = textColor;
        this.type = type;
    }

    // Strong reference to the Picasso target so it is not garbage collected while loading
    private Target t;

    /**
     * The first call sets a picture-less bitmap right away. Once the picture loads, the bitmap is
     * replaced and future runs; a failed load leaves the picture-less version and never runs
     * future. Later calls return at once while cachedCard is set, so they neither reload nor run
     * future.
     */
    public void cacheCard(Context context, Runnable future) {
        if(cachedCard == null) {
            // Passing null as the picture gives getCachedCard() a usable card while the download
            // is still running.
            setCachedCard(TradingCardGenerator.createCard(context, cardName, totalPower, borderColor, backgroundColor, infoText, abilities, abilitypowers, null, iconTint1, iconTint2, textColor, type));
            // Picasso's into(Target) must be called on the main thread, so posting the request
            // lets cacheCard() be called from any thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(picUrl).into(t = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // Runs on the main thread. It replaces the placeholder render with one
                            // that includes the picture, and only then runs the callback.
                            setCachedCard(TradingCardGenerator.createCard(context, cardName, totalPower, borderColor, backgroundColor, infoText, abilities, abilitypowers, bitmap, iconTint1, iconTint2, textColor, type));
                            if(future != null)
                                future.run();
                        }

                        // Nothing happens on failure: the picture-less bitmap stays cached and the
                        // callback is skipped.
                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });
                }
            });
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public int getTotalPower() {
        return totalPower;
    }

    public void setTotalPower(int totalPower) {
        this.totalPower = totalPower;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getInfoText() {
        return infoText;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    public ArrayList<String> getAbilities() {
        return abilities;
    }

    public void setAbilities(ArrayList<String> abilities) {
        this.abilities = abilities;
    }

    public ArrayList<Integer> getAbilitypowers() {
        return abilitypowers;
    }

    public void setAbilitypowers(ArrayList<Integer> abilitypowers) {
        this.abilitypowers = abilitypowers;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public Integer getIconTint1() {
        return iconTint1;
    }

    public void setIconTint1(Integer iconTint1) {
        this.iconTint1 = iconTint1;
    }

    public Integer getIconTint2() {
        return iconTint2;
    }

    public void setIconTint2(Integer iconTint2) {
        this.iconTint2 = iconTint2;
    }

    public Integer getTextColor() {
        return textColor;
    }

    public void setTextColor(Integer textColor) {
        this.textColor = textColor;
    }

    public Bitmap getCachedCard() {
        return cachedCard;
    }

    public void setCachedCard(Bitmap cachedCard) {
        this.cachedCard = cachedCard;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
