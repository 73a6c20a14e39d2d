/*
 * Wraps the message list so Jackson writes and reads it as an object holding it under key "a".
 */
package co.telvanor.magic;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class MessageList {
    @JsonProperty("a")
    public List<MagicMessage> messages;

    public List<MagicMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<MagicMessage> messages) {
        this.messages = messages;
    }
}
