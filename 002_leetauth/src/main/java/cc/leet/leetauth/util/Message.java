/*
 * Gives every player-facing text a named accessor over one private lookup, so the keys are written
 * only here; each call asks the handler anew, so texts follow the last reload of its map.
 */
package cc.leet.leetauth.util;

import cc.leet.leetauth.LeetAuth;

/**
 * The texts shown to players, read from the message map under their keys in messages.yml.
 */
public class Message {

    /**
     * With the MessageHandler shown, a key missing from the loaded messages.yml gives null rather
     * than an error.
     */
    private static String get(String key) {
        return LeetAuth.getMessageHandler().getMessage(key);
    }

    public static String authenticate() {
        return get("authenticate");
    }

    public static String userAuthenticated() {
        return get("user-authenticated");
    }

    public static String register() {
        return get("register");
    }

    public static String login() {
        return get("login");
    }

    public static String registered() {
        return get("registered");
    }

    public static String alreadyRegistered() {
        return get("already-registered");
    }

    public static String loggedIn() {
        return get("logged-in");
    }

    public static String wrongPassword() {
        return get("wrong-password");
    }

    public static String notRegistered() {
        return get("not-registered");
    }

    public static String loggedOut() {
        return get("logged-out");
    }

    public static String missingPassword() {
        return get("missing-password");
    }

    public static String playersOnly() {
        return get("players-only");
    }

    public static String serviceError() {
        return get("service-error");
    }
}
