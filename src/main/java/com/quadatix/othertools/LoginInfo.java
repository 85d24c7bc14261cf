/*
 * Plain mutable holder of four account strings, built by PublicVals.setLoginInfo in id, name,
 * token, key order.
 */
package com.quadatix.othertools;

public final class LoginInfo {
    public String accountId;
    public String accountName;
    public String accountToken;
    public String accountKey;

    public LoginInfo(String id, String name, String token, String key) {
        this.accountId = id;
        this.accountName = name;
        this.accountToken = token;
        this.accountKey = key;
    }
}
