/*
 * Holder for a cloud session's tokens, user id and expiry values.
 */
package com.fendador.coloreyesdk;

class CloudUserInfo {
    public String mAccessToken, mRefreshToken, mUid, mExpirationDate;
    public int mExpirationTime;
}
