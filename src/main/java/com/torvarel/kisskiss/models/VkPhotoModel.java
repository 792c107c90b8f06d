/*
 * Jackson-bound photo record with up to six URLs, one for each size suffix, plus its size and
 * metadata. getBestPhotoUrl picks the largest URL present.
 */
package com.torvarel.kisskiss.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class VkPhotoModel {
    public int Id;
    public int AlbumId;
    public int OwnerId;
    public String Photo_75;
    public String Photo_130;
    public String Photo_604;
    public String Photo_807;
    public String Photo_1280;
    public String Photo_2560;
    public int Width;
    public int Height;
    public String Text;
    public int Date;

    /**
     * Checks from the 2560 suffix down to 75 and returns the first non-null, non-empty URL. For
     * example, with only Photo_604 and Photo_130 set it returns Photo_604; with none set it
     * returns null.
     */
    public String getBestPhotoUrl(){
        if(isUrlPresent(Photo_2560)) return Photo_2560;
        if(isUrlPresent(Photo_1280)) return Photo_1280;
        if(isUrlPresent(Photo_807)) return Photo_807;
        if(isUrlPresent(Photo_604)) return Photo_604;
        if(isUrlPresent(Photo_130)) return Photo_130;
        if(isUrlPresent(Photo_75)) return Photo_75;

        return null;
    }

    private boolean isUrlPresent(String url){
        // Both null and "" count as absent.
        return url!=null && !url.isEmpty();
    }
}
