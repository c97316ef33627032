package com.telvevio.tv.data;

/**
 * Shared view of movie and series entries; the boxed return types may be null.
 */
public interface VodItem {
    Long getAddedAt();

    String getBackdropUrl();

    String getCategory();

    String getGenre();

    String getKey();

    String getPlot();

    String getPosterUrl();

    Double getRating();

    String getTitle();

    String getYear();
}
