package de.beldenor.philipp.libro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;

/**
 * Draws a trading card (500x700) from its values: name and IQ on top, the picture, the info text
 * and the four abilities with their IQ, each behind an icon in the two tints. Works on any thread.
 */
public class TradingCardGenerator {

    /** picture may be null: its area is then filled with the border colour. type doesn't change the look. */
    public static Bitmap createCard(Context ctx, String cardName, int totalPower, int borderColor, int backgroundColor, String infoText, ArrayList<String> abilities, ArrayList<Integer> abilitypowers, Bitmap picture, Integer iconTint1, Integer iconTint2, Integer textColor, Integer type) {
        Bitmap card = Bitmap.createBitmap(500, 700, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(borderColor);
        canvas.drawRoundRect(new RectF(0, 0, 500, 700), 30, 30, paint);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(new RectF(16, 16, 484, 684), 20, 20, paint);

        TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(textColor);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextSize(36);
        canvas.drawText(cardName, 36, 66, text);
        text.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(totalPower + "IQ", 464, 66, text);

        Rect pic = new Rect(36, 90, 464, 340);
        paint.setColor(borderColor);
        canvas.drawRect(pic, paint);
        if (picture != null) {
            // centre crop into the picture area
            float scale = Math.max(pic.width() / (float) picture.getWidth(), pic.height() / (float) picture.getHeight());
            int w = (int) (pic.width() / scale), h = (int) (pic.height() / scale);
            int x = (picture.getWidth() - w) / 2, y = (picture.getHeight() - h) / 2;
            canvas.drawBitmap(picture, new Rect(x, y, x + w, y + h), pic, paint);
        }

        text.setTextAlign(Paint.Align.LEFT);
        text.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        text.setTextSize(22);
        StaticLayout info = new StaticLayout(infoText, text, 428, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        canvas.save();
        canvas.translate(36, 352);
        canvas.clipRect(0, 0, 428, 110);
        info.draw(canvas);
        canvas.restore();

        text.setTypeface(Typeface.DEFAULT);
        text.setTextSize(26);
        for (int i = 0; i < abilities.size(); i++) {
            int y = 490 + i * 50;
            paint.setColor(iconTint1);
            canvas.drawCircle(56, y, 18, paint);
            paint.setColor(iconTint2);
            canvas.drawCircle(56, y, 8, paint);
            text.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(abilities.get(i), 88, y + 9, text);
            text.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(abilitypowers.get(i) + "IQ", 464, y + 9, text);
        }
        return card;
    }
}
