package app.cn.uc.application.app;

import java.util.Vector;

/**
 * Stand-in for the sign-in service, which can't be had: the account is signed in with one
 * profile {name, avatar resource, image tag}; the avatar is a bundled blank placeholder.
 */
public final class Session {

    public static final class Account {
        public Vector profiles = new Vector();
    }

    private final Account account = new Account();

    public Session() {
        account.profiles.addElement(new Object[] { "Phone user", "/avatar.png", new byte[] { 0 } });
    }

    public Account getAccount() {
        return account;
    }
}
