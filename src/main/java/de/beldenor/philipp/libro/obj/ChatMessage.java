/*
 * Holds one chat message: sender, type, content, date, delivery state and ids. A message can be
 * built complete in the constructor or empty and then filled in through setters. The type is
 * looked up from its protocol string, and a date string can be parsed. Sorting a list of messages
 * puts the highest msgID first.
 */
package de.beldenor.philipp.libro.obj;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatMessage implements Comparable<ChatMessage> {

    /**
     * Orders by msgID descending. Messages with ids 5 and 9 sort as 9, then 5, so newer ids come
     * first.
     */
    @Override
    public int compareTo(ChatMessage chatMessage) {
        if(getMsgID() == chatMessage.getMsgID())
            return 0;
        else if(getMsgID() < chatMessage.getMsgID())
            return 1;
        else if(getMsgID() > chatMessage.getMsgID())
            return -1;
        else
            return 0;
    }

    public enum MessageType {
        TEXT("text"), IMAGE("img");

        String protocolName;

        MessageType(String protocolName) {
            this.protocolName = protocolName;
        }

        public String getProtocolName() {
            return protocolName;
        }

        /**
         * Matches the protocol string without regard to case. It returns null when nothing matches
         * or name is null, so callers must handle a null type.
         */
        public static MessageType byProtocolName(String name) {
            for(MessageType t : values()) {
                if(t.protocolName.equalsIgnoreCase(name)) {
                    return t;
                }
            }

            return null;
        }
    }

    public enum MessageState {
        SENT, RECEIVED
    }

    private String username;
    private MessageType type;
    private String content;
    private Date date;
    private MessageState state;
    /**
     * The only field compareTo() looks at.
     */
    private long msgID;
    private long chatID;

    public long getChatID() {
        return chatID;
    }

    public MessageType getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public long getMsgID() {
        return msgID;
    }

    public Date getDate() {
        return date;
    }

    public String getUsername() {
        return username;
    }

    public MessageState getState() {
        return state;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Expects "dd.MM.yyyy HH:mm:ss", a different pattern from the one Battle uses. When parsing
     * fails, the stack trace is printed and the previous date is kept.
     */
    public void setDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        try {
            this.date = format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    public void setMsgID(long msgID) {
        this.msgID = msgID;
    }

    public void setChatID(long chatID) {
        this.chatID = chatID;
    }

    public void setState(MessageState state) {
        this.state = state;
    }

    public ChatMessage(String username, MessageType type, String content, Date date, long msgID, long chatID, MessageState state) {
        this.username = username;

        this.type = type;
        this.content = content;
        this.date = date;
        this.msgID = msgID;
        this.chatID = chatID;
        this.state = state;
    }

    /**
     * Leaves the object fields null and the ids 0 until the setters are called.
     */
    public ChatMessage() {

    }

}
