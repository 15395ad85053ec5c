/*
 * Question payload; its questionId matches the field getAnswer sends back.
 */
package mts.beecoded.domaingame.retrofit;

public class Question {
    public String closed;
    public String venue;
    public String domain;
    public String questionId;
}
