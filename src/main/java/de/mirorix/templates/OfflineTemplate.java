/*
 * Fills the offlineTabTemplate.html template for the offline-saving tab with a tour's title, its
 * distance, and localized labels for distance, tours and the storage description.
 */
package de.mirorix.templates;

import android.content.Context;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.objects.DetailedTourOrPoi;

import net.sourceforge.jtpl.Template;

/**
 * Represents an Offline Tour
 * 
 */
public class OfflineTemplate extends TemplateBase<DetailedTourOrPoi>
{

    public OfflineTemplate(Context context)
    {
        super(context);
    }
    
    @Override
    protected String getTemplateFilename()
    {
        return "offlineTabTemplate.html";
    }

    @Override
    protected void assignData(Template template, DetailedTourOrPoi tour)
    {
        String title = tour.getTitle();
        // When the title is null, no variable at all is assigned, including the labels.
        if(title != null)
        {
            template.assign("title", title);
            String distance = tour.getDistanceString();
            template.assign("distance", distance);
            template.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
            template.assign("Touren", getString(R.string.Touren));
            template.assign("Offline_Speicherung_Beschreibung", getString(R.string._werden_mit_dem_entsprechenden_Kartenausschnitt_gespeichert_und_zum_Merkzettel_hinzugefuegt__Die_Karte_benoetigt_unter_Umstaenden_sehr_viel_Speicherplatz_));
        }
    }
}
