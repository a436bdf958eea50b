package com.jalvedex.game;

/** The player's game session, held by EngineManager.getGameSession(). */
public class GameSession {
}
