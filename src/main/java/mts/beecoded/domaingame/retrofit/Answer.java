/*
 * Answer payload: the correct answer, sale price, points, streaks and ranking, all kept as
 * strings.
 */
package mts.beecoded.domaingame.retrofit;

public class Answer {
    public String correctAnswer;
    public String salePrice;
    public String points;
    public String gamePoints;
    public String currentStreak;
    public String longestStreak;
    public String ranking;
}
