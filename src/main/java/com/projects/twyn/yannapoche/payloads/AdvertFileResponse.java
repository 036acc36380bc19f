/*
 * Gson fills the one list from the reply of the advert-files call; the getter returns null when
 * the reply has no advertFiles field.
 */
package com.projects.twyn.yannapoche.payloads;

import com.projects.twyn.yannapoche.models.AdvertFile;

import java.util.List;

/**
 * The pictures of one advert.
 */
public class AdvertFileResponse {
    private List<AdvertFile> advertFiles;

    public List<AdvertFile> getAdvertFiles() {
        return advertFiles;
    }
}
