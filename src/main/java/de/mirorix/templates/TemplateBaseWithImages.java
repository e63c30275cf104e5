/*
 * Adds image loading to TemplateBase: once the WebView finishes a page, the images a subclass
 * returns from getTemplateImages are handed to JSTemplateImageLoader.
 */
package de.mirorix.templates;

import android.content.Context;
import android.webkit.WebView;

import de.mirorix.utils.ImageLoaderManager.TemplateImage;

import java.util.List;

import net.sourceforge.jtpl.Template;

public abstract class TemplateBaseWithImages<T> extends TemplateBase<T> {

	protected TemplateBaseWithImages(Context context) {
		super(context);
	}

	@Override
	public void populateTemplate(T newData) {
		if (shouldUpdateContent(newData)) {
			Template template = createTemplate(newData);
			assignData(template, newData);
			mContent = template.out();
		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		// A null or empty list starts no loader, so pages without images skip this step.
		List<TemplateImage> imagesToLoad = getTemplateImages();
		if (imagesToLoad != null && imagesToLoad.size() > 0) {
			new JSTemplateImageLoader(mContext, view, imagesToLoad).load();
		}
	}
	
	protected abstract List<TemplateImage> getTemplateImages();

}
