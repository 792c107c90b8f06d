package com.torvarel.kisskiss.models;

import java.util.UUID;

/**
 * Body of a message POST. The messageId is chosen by the client and comes back in the answer.
 */
public class SendMessageModel {
    private int matchId;
    private String content;
    private UUID messageId;

    public int getMatchId() {
        return matchId;
    }

    public void setMatchId(int matchId) {
        this.matchId = matchId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public UUID getMessageId() {
        return messageId;
    }

    public void setMessageId(UUID messageId) {
        this.messageId = messageId;
    }
}
