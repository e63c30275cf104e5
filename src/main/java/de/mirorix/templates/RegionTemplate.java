/*
 * Fills the region template with the region's title and description, using an empty string when
 * the description is null. It only assigns variables and parses no block here.
 */
package de.mirorix.templates;

import android.content.Context;

import de.mirorix.objects.RegionDescription;

import net.sourceforge.jtpl.Template;

public class RegionTemplate extends TemplateBase<RegionDescription> {

    public RegionTemplate(Context context) {
        super(context);
    }

    @Override
    protected String getTemplateFilename() {
        return "regionTemplate.html";
    }

    @Override
    protected void assignData(Template template, RegionDescription data) {
        template.assign("title", data.getTitle());
        template.assign("abstract", data.getDescription() != null ? data.getDescription() : "");
    }

}
