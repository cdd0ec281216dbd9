package com.pririvia.models;

/**
 * The user's referral code.
 */
public class ReferralResponseModel {
    private String referral_code;

    public String getReferral_code() {
        return referral_code;
    }
}
