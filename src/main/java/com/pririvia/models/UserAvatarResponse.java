package com.pririvia.models;

/**
 * Reply to an avatar upload: where the server keeps the picture.
 */
public class UserAvatarResponse {
    private String urlPath;

    public String getUrlPath() {
        return urlPath;
    }
}
