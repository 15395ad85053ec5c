/*
 * User payload returned by registration, authentication and password reset; its email and passHash
 * match the fields later calls send.
 */
package mts.beecoded.domaingame.retrofit;

public class UserInfo {
    public String name;
    public String email;
    public String id;
    public String passHash;
    public String gamePoints;
    public String gameStreak;
    public String joinDate;
    public String lastUpdate;
    public String resetCode;
    public String codeExpires;
}
