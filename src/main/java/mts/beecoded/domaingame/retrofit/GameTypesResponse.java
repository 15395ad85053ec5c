/*
 * One entry of the game-types list; its id matches the gameTypeId field that getAnswer sends.
 */
package mts.beecoded.domaingame.retrofit;

public class GameTypesResponse {
    public String name;
    public String description;
    public String timeLimitSeconds;
    public String pointsCorrect;
    public String pointsIncorrect;
    public String id;
}
