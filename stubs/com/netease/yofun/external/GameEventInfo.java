/*
 * Stand-in for the NetEase Yofun game SDK, not the SDK: a game event, made with its builder.
 */
package com.netease.yofun.external;

public class GameEventInfo {

    final GameEventType eventType;

    private GameEventInfo(GameEventType eventType) {
        this.eventType = eventType;
    }

    public static class GameEventInfoBuilder {

        private GameEventType eventType;

        public GameEventInfoBuilder eventType(GameEventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public GameEventInfo build() {
            return new GameEventInfo(eventType);
        }
    }
}
