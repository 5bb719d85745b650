/*
 * An account and real name read from the member table, with a display name that falls back to the
 * account.
 */
package com.telbetor.zentao.data;

public class Member {
    private final String account, realname;

    public Member(String account, String realname) {
        this.account = account;
        this.realname = realname;
    }

    public String getAccount() {
        return account;
    }

    /**
     * The real name, or the account when the member has none.
     */
    public String getDisplayName() {
        return realname == null || realname.isEmpty() ? account : realname;
    }
}
