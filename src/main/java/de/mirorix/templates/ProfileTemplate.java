/*
 * Fills the elevation profile template for a tour or point with title, distance, length, duration,
 * ascent, descent and a profile image. Every block depends on a non-null title, so a missing title
 * leaves the page unfilled. The profile image prepared in assignData is handed back through
 * getTemplateImages, so assignData must run first.
 */
package de.mirorix.templates;

import android.content.Context;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.ElevationProfile;
import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.utils.TimeFormat;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.jtpl.Template;

public class ProfileTemplate extends TemplateBaseWithImages<DetailedTourOrPoi> {

    /**
     * Set only when the data has an elevation profile id, and it keeps its value between calls.
     */
    private ImageLoaderManager.TemplateImage mImage;
    private int mSize;

    public ProfileTemplate(Context context) {
        super(context);
        // Image width in pixels, read once from a dimension resource.
        mSize = context.getResources().getDimensionPixelSize(R.dimen.profile_template_default_width);
    }

    @Override
    protected String getTemplateFilename() {
        return "elevationProfileTemplate.html";
    }

    @Override
    protected void assignData(Template template, DetailedTourOrPoi data) {
        String title = data.getTitle();

        if (title != null) {
            // Block1 kuemmert sich um den Titel und um die Entfernung von hier
            template.assign("title", title);

            String distance = data.getDistanceString();
            template.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
            template.assign("distance", distance);
            template.parse("block1");

            // The length is converted to a value with a unit, and the block is skipped when
            // UnitUtils reports no value.
            UnitUtils.IValueWithUnit length = UnitUtils.getLengthValue(data.getLength());

            // Block2 kuemmert sich um die Strecke
            if (length.hasValue()) {
                template.assign("Strecke", getString(R.string.Strecke));
                template.assign("length", length.getValueWithUnit());
                template.parse("block2");
            }

            // Block3 kuemmert sich um die Dauer
            if (data.getTime() > 0) {
                // Only a positive time is shown, formatted as hours and minutes.
                String time = TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES, data.getTime());
                template.assign("Dauer", getString(R.string.Dauer));
                template.assign("time", time);
                template.parse("block3");
            }

            int ascentInt = data.getAscent();
            int descentInt = data.getDescent();

            // Ascent and descent are hidden together only when both are zero. If one is nonzero
            // both are shown, so 350 and 0 give "350 m" and "0 m".
            String ascent = Integer.toString(ascentInt) + " m";
            String descent = Integer.toString(descentInt) + " m";

            // Beide Ausgaben unterdruecken, wenn beide Werte Null sind
            if (ascentInt == 0 && descentInt == 0) {
                ascent = null;
                descent = null;
            }

            // Block4 muss nur dann ausgegeben werden, wenn ascent und descent beide != null sind
            if (ascent != null && descent != null) {
                template.assign("Aufstieg", getString(R.string.Aufstieg));
                template.assign("ascent", ascent);
                template.assign("Abstieg", getString(R.string.Abstieg));
                template.assign("descent", descent);
                template.parse("block4");
            }

            String imageId;
            ElevationProfile elevationProfile = data.getElevationProfile();
            if (elevationProfile != null) {
                imageId = elevationProfile.getId();
            } else {
                imageId = null;
            }

            if (imageId != null) {
                mImage = new ImageLoaderManager.TemplateImage(imageId, mSize, "imageElevationProfile");
            } else {
                // Without a profile the image id is an empty string, so the variable is still
                // assigned and block5 is always parsed.
                imageId = "";
            }

            template.assign("imageId", imageId);
            template.assign("Profil", getString(R.string.Profil));
            template.parse("block5");
        }
    }

    @Override
    protected List<ImageLoaderManager.TemplateImage> getTemplateImages() {
        List<ImageLoaderManager.TemplateImage> images = new ArrayList<ImageLoaderManager.TemplateImage>();
        // Returns a one-element list holding whatever mImage holds at that moment.
        images.add(mImage);
        return images;
    }

}
