/*
 * Fills an HTML profile template with a community user's data: the name, the counts of tours,
 * conditions and comments, the about-me text, favoured sports, qualifications and localized
 * labels. Content is updated only for a non-null user. assignData also records the profile
 * thumbnail, which getTemplateImages then returns for image loading, so assignData has to run
 * before the image list is taken. The name and about-me text are HTML-encoded before they are
 * inserted.
 */
package de.mirorix.community;

import android.content.Context;
import android.text.TextUtils;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.templates.TemplateBaseWithImages;
import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.views.NamedItemsView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.sourceforge.jtpl.Template;

public class MyProfileTemplate extends TemplateBaseWithImages<CommunityUser> {

	/**
	 * Thumbnail of the user's profile image at image_thumbnail_size; it is set only when the user
	 * has an image id.
	 */
	private ImageLoaderManager.TemplateImage mImage;

	public MyProfileTemplate(Context context) {
		super(context);		
	}

	@Override
	protected boolean shouldUpdateContent(CommunityUser newData) {
		return (newData != null);
	}

	@Override
	protected String getTemplateFilename() {
		return "myProfileTemplate.html";	
	}

	@Override
	protected List<ImageLoaderManager.TemplateImage> getTemplateImages() {
		List<ImageLoaderManager.TemplateImage> images = new ArrayList<ImageLoaderManager.TemplateImage>();
		images.add(mImage);
		return images;
	}

	@Override
	protected void assignData(Template template, CommunityUser data) {
		assignStaticStrings(template);
		template.assign("name", htmlEncode(data.getFullName()));
		String imageId = data.getImageId();
		if (imageId != null) {
			mImage = new ImageLoaderManager.TemplateImage(imageId, getContext().getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size), true, "primaryImage");
		}
		template.assign("tourCount", "" + data.getToursCount());
		template.assign("conditionCount", "" + data.getConditionsCount());
		template.assign("commentCount", "" + data.getCommentsCount());
		
		template.assign("aboutme", htmlEncode(data.getAboutMe()));
		
		Vector<NamedItemsView.NamedItem> myActivities = data.getFavouredSports();
		// Splits the list into two columns, and the first column gets the extra item when the
		// count is odd. For 5 items, 2.5 rounds up to 3, giving 3 and 2. For 0 items, both strings
		// stay empty.
		int count = (int) Math.round(myActivities.size()/2.0);	
		String activities1 = "";
		String activities2 = "";
		for (int i = 0; i < count; i++) {
			activities1 += myActivities.get(i).getName() + "<br />";
		}
		for (int i = count; i < myActivities.size(); i++) {
			activities2 += myActivities.get(i).getName() + "<br />";
		}		
		template.assign("activities1", activities1);
		template.assign("activities2", activities2);
		
		Vector<NamedItemsView.NamedItem> myQualifications = data.getQualifications();
		count = (int) Math.round(myQualifications.size()/2.0);
		String qualifications1 = "";
		String qualifications2 = "";
		for (int i = 0; i < count; i++) {
			qualifications1 += myQualifications.get(i).getName() + "<br />";
		}
		for (int i = count; i < myQualifications.size(); i++) {
			qualifications2 += myQualifications.get(i).getName() + "<br />";
		}
		template.assign("qualifications1", qualifications1);
		template.assign("qualifications2", qualifications2);		
	}
	
	/**
	 * Returns null for null input instead of calling TextUtils.htmlEncode.
	 */
	private static String htmlEncode(String text) {
		return (text == null) ? null : TextUtils.htmlEncode(text);
	}
	
	/**
	 * The labels come from string resources, so the template shows them in the app's current
	 * locale.
	 */
	private void assignStaticStrings(Template template) {	
		template.assign("Community", getString(R.string.Community));		
		template.assign("Touren", getString(R.string.Touren));
		template.assign("Aktuelle_Bedingungen",getString(R.string.Aktuelle_Bedingungen));		
		template.assign("Kommentare", getString(R.string.Kommentare));
		template.assign("Fotos", getString(R.string.Fotos));		
		template.assign("Aktivitaeten", getString(R.string.Aktivitaeten));
		template.assign("Qualifikationen", getString(R.string.Qualifikationen));
	}
}
