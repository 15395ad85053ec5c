/*
 * Stats payload: points, current and longest streak, and ranking, all as strings.
 */
package mts.beecoded.domaingame.retrofit;

public class UserStats {
    public String gamePoints;
    public String currentStreak;
    public String longestStreak;
    public String ranking;
}
