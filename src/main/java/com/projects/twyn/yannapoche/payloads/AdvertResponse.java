package com.projects.twyn.yannapoche.payloads;

import com.projects.twyn.yannapoche.models.Advert;

import java.util.List;

/**
 * One page of adverts, with its number and whether the server has another one after it.
 */
public class AdvertResponse {
    private List<Advert> adverts;
    private int page;
    private boolean hasNextPage;

    public List<Advert> getAdverts() {
        return adverts;
    }

    public int getPage() {
        return page;
    }

    public boolean isHasNextPage() {
        return hasNextPage;
    }
}
