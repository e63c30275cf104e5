package de.mirorix.utils;

/**
 * Interface fuer Adapter, welche die PicturePaths fuer eine ImageGallery bereitstellen
 */
public interface IImageHolder {

	/**
	 * Position selects the adapter entry; the descriptions array is read alongside the image paths
	 * for the same position.
	 */
	String[] getCommentImagesForGalleryPager(int position);
	String[] getCommentImageDescriptionsForGalleryPager(int position);

}
