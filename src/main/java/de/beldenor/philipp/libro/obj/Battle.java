/*
 * Holds the state of one battle between two users as plain fields with getters and setters, filled
 * in once through the constructor. getDiff() works out how far the current time lies past one day
 * after lastActivity. compareTo() orders battles by that value.
 */
package de.beldenor.philipp.libro.obj;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Battle implements Comparable<Battle>{

    /**
     * Stores every value as given. lastActivity must use the "yyyy-MM-dd HH:mm:ss" pattern that
     * getDiff() parses.
     */
    public Battle(int id, String user1, String user2, int user1cid, int user2cid, int user1p, int user2p, int round, String winner, boolean started, String lastActivity, boolean turn, boolean otherturn) {
        this.id = id;
        this.user1 = user1;
        this.user2 = user2;
        this.user1cid = user1cid;
        this.user2cid = user2cid;
        this.user1p = user1p;
        this.user2p = user2p;
        this.round = round;
        this.winner = winner;
        this.started = started;
        this.lastActivity = lastActivity;
        this.turn = turn;
        this.otherturn = otherturn;
    }

    int id;
    String user1;
    String user2;
    int user1cid;
    int user2cid;
    int user1p;
    int user2p;
    int round;
    String winner;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUser1() {
        return user1;
    }

    public void setUser1(String user1) {
        this.user1 = user1;
    }

    public String getUser2() {
        return user2;
    }

    public void setUser2(String user2) {
        this.user2 = user2;
    }

    public int getUser1cid() {
        return user1cid;
    }

    public void setUser1cid(int user1cid) {
        this.user1cid = user1cid;
    }

    public int getUser2cid() {
        return user2cid;
    }

    public void setUser2cid(int user2cid) {
        this.user2cid = user2cid;
    }

    public int getUser1p() {
        return user1p;
    }

    public void setUser1p(int user1p) {
        this.user1p = user1p;
    }

    public int getUser2p() {
        return user2p;
    }

    public void setUser2p(int user2p) {
        this.user2p = user2p;
    }

    public int getRound() {
        return round;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public String getWinner() {
        return winner;
    }

    public void setWinner(String winner) {
        this.winner = winner;
    }

    public String getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(String lastActivity) {
        this.lastActivity = lastActivity;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isTurn() {
        return turn;
    }

    public void setTurn(boolean turn) {
        this.turn = turn;
    }

    public boolean isOtherturn() {
        return otherturn;
    }

    public void setOtherturn(boolean otherturn) {
        this.otherturn = otherturn;
    }

    boolean started;
    String lastActivity;
    boolean turn;
    boolean otherturn;


    /**
     * Parses lastActivity in the default time zone, moves it one day later, and returns the
     * current time minus that moment, in milliseconds. The result is negative until a full day has
     * passed since the last activity and positive after that. For example, activity two hours ago
     * gives 2h − 24h = −22h = −79,200,000.
     */
    public long getDiff() {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date d1 = null;

            try {
                d1 = format.parse(getLastActivity());
            } catch (ParseException e) {
                e.printStackTrace();
            }

        // The one-day shift makes zero fall exactly 24 hours after the last activity, so the sign
        // tells whether that day has passed.
        d1 = new Date(d1.getTime() + TimeUnit.DAYS.toMillis(1));


            Date d2 = new Date();

            return d2.getTime() - d1.getTime();


    }

    /**
     * Sorts by getDiff() ascending. The one-day offset and "now" are the same for both battles, so
     * this works out to the newest lastActivity first. Each call parses the date again and reads
     * the clock.
     */
    @Override
    public int compareTo(Battle battle) {
        if(getDiff() == battle.getDiff())
            return 0;
        else if(getDiff() > battle.getDiff())
            return 1;
        else if(getDiff() < battle.getDiff())
            return -1;
        else
            return 0;
    }
}
