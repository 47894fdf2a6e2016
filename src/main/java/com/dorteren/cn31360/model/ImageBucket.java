/*
 * Named group of ImageItem entries; count is a separate field and is not derived from imageList.
 */
package com.dorteren.cn31360.model;

import java.util.List;

public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
