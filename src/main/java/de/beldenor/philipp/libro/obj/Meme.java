package de.beldenor.philipp.libro.obj;

import java.util.ArrayList;

/**
 * One meme of a feed. Its natural order is by id, newest (largest id) first.
 */
public class Meme implements Comparable<Meme> {

    public int id;
    public String url;
    public boolean liked;
    public String publisher;
    private String description;
    private String date;
    private int likes;
    private int commentAmount;
    private ArrayList<Badge> badges = new ArrayList<>();

    @Override
    public int compareTo(Meme meme) {
        return Integer.compare(meme.id, id);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** "dd.MM.yyyy HH:mm:ss" */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getCommentAmount() {
        return commentAmount;
    }

    public void setCommentAmount(int commentAmount) {
        this.commentAmount = commentAmount;
    }

    public ArrayList<Badge> getBadges() {
        return badges;
    }

    public void setBadges(ArrayList<Badge> badges) {
        this.badges = badges;
    }

    /** A comment on the meme pid; cid is its own id. */
    public static class Comment {

        private String publisher;
        private int cid;
        private String comment;
        private String date;

        public Comment(int pid, String publisher, int cid, String comment, String date) {
            this.publisher = publisher;
            this.cid = cid;
            this.comment = comment;
            this.date = date;
        }

        public String getPublisher() {
            return publisher;
        }

        public String getComment() {
            return comment;
        }

        /** "dd.MM.yyyy HH:mm:ss" */
        public String getDate() {
            return date;
        }

        public int getCommentID() {
            return cid;
        }
    }
}
