/*
 * Jackson binds JSON onto these public fields by name, and unknown JSON properties are ignored.
 */
package com.torvarel.kisskiss.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class VkAlbumModel {
    public int Id;
    public int ThumbId;
    public int OwnerId;
    public String Title;
    public String Description;
    public int Updated;
    public int Size;
    public String ThumbSrc;
}
