package de.beldenor.philipp.libro.obj;

/**
 * One entry of the chat list. The id is a long because it travels as the "chatID" long extra.
 */
public class Chat {

    private long id;
    private String name;
    private boolean admin;
    private boolean group;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
