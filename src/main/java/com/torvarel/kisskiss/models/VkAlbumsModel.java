/*
 * Jackson-bound wrapper of a Count and a list of album models; unknown properties are ignored.
 */
package com.torvarel.kisskiss.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class VkAlbumsModel {
    public int Count;
    public List<VkAlbumModel> Items;
}
