/*
 * Serializable image record holding an id, a thumbnail path, a full path and a selection flag that
 * starts false.
 */
package com.dorteren.cn31360.model;

import java.io.Serializable;

public class ImageItem implements Serializable {
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
