/*
 * Turns a badge name string into a BadgeType, and each BadgeType pairs that name with a drawable
 * resource to show. The lookup ignores case and takes the first constant whose name matches.
 */
package de.beldenor.philipp.libro.obj;

import androidx.annotation.DrawableRes;

import de.beldenor.philipp.libro.R;

public class Badge {

    public enum BadgeType {
        VERIFIED("verified", R.drawable.verified), EHRENMANN("ehre", R.drawable.ehrenmann),
        MEMES100("100", R.drawable.memes100), MEMES200("200", R.drawable.memes200), MEMES300("300", R.drawable.memes300),
        MEMES400("400", R.drawable.memes400);

        String devName;
        @DrawableRes
        int resID;

        BadgeType(String devName, @DrawableRes int resID) {
            this.devName = devName;
            this.resID = resID;
        }

        public int getResID() {
            return resID;
        }

        public String getDevName() {
            return devName;
        }
    }

    BadgeType type;

    /**
     * Scans the constants in declaration order. If no name matches, or devName is null
     * (equalsIgnoreCase then returns false), type stays null and getType() returns null.
     */
    public Badge(String devName) {
        for(BadgeType t : BadgeType.values()) {
            if(t.getDevName().equalsIgnoreCase(devName)) {
                type = t;
                break;
            }
        }
    }


    public BadgeType getType() {
        return type;
    }
}
