/*
 * Builds the ski-resort report page from an HTML template: how slope length splits across
 * difficulties, altitude range, lift count and open share, and per-lift and per-slope detail
 * tables. assignData takes the resort from the tour once and passes it through six assign steps,
 * each of which sets its own template variables and parses its own blocks. The open and closed
 * bars are produced by PercentageView as Base64 strings, and lengths are formatted by
 * intMetersToString. A null resort or missing general data makes the slope and lift sections
 * return early, while altitude still assigns fallback text.
 */
package de.mirorix.templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Skiresort;
import de.mirorix.views.PercentageView;

import java.text.NumberFormat;

import net.sourceforge.jtpl.Template;

public class LiftsTemplate extends TemplateBase<DetailedTourOrPoi> {

    /**
     * Height of every bar, and the full width of the lift and total bars; difficulty bars get a
     * share of this width.
     */
    private static final int PERCENTAGE_VIEW_HEIGHT = 15;
    private static final int PERCENTAGE_VIEW_WIDTH = 70;

    public LiftsTemplate(Context context) {
        super(context);
    }

    @Override
    protected String getTemplateFilename() {
        return "liftsTemplate.html";
    }

    /**
     * Static labels are assigned first and take no resort data, so they are set even when every
     * resort-dependent section returns early.
     */
    @Override
    protected void assignData(Template template, DetailedTourOrPoi data) {
        final Skiresort resort = data.getSkiresort();
        assignStaticStrings(template);
        assignSlopes(template, resort);
        assignAltitude(template, resort);
        assignLifts(template, resort);
        assignDetailedLifts(template, resort);
        assignDetailedSlopes(template, resort);
    }
    
    private void assignStaticStrings(Template template)
    {
        template.assign("Verteilung_Schwierigkeit__gesamt_", getString(R.string.Verteilung_Schwierigkeit__gesamt_));
        template.assign("leicht", getString(R.string.leicht));
        template.assign("mittel", getString(R.string.mittel));
        template.assign("schwer", getString(R.string.schwer));
        template.assign("alle", getString(R.string.alle));
        template.assign("Höhenlage", getString(R.string.Hoehenlage));
        template.assign("Lifte_in_Betrieb__gesamt_", getString(R.string.Lifte_in_Betrieb__gesamt_));
        template.assign("Alle_Lifte_im_Ueberblick", getString(R.string.Alle_Lifte_im_Ueberblick));
        template.assign("Alle_Pisten_im_Ueberblick", getString(R.string.Alle_Pisten_im_Ueberblick));
    }

    private void assignSlopes(Template template, Skiresort resort) {
        // Without general data, no slope block is parsed and its variables stay unassigned.
        if (resort == null || resort.getGeneral() == null) {
            return;
        }

        final int totalSlopes = resort.getGeneral().getLengthTotal();
        final int blueSlopes = resort.getGeneral().getBlueSlopesTotal();
        if (blueSlopes > 0) {
            // Share of the total length, truncated by the int cast; for example 3000 blue metres
            // of 12000 total gives 3000 / 120.0 = 25, and 1500 open of those gives 1500 / 30.0 =
            // 50.
            int blueTotalPercent = (int) (blueSlopes / (totalSlopes / 100d));
            int blueOpenPercent = (int) (resort.getGeneral().getBlueSlopesOpen() / (blueSlopes / 100d));
            // Scales the bar width to the difficulty's share using integer division, so 70 * 25 /
            // 100 = 1750 / 100 = 17.
            int blueWidth = PERCENTAGE_VIEW_WIDTH * blueTotalPercent / 100;
            Drawable openDrawable = PercentageView.getGradientDrawable(Color.rgb(80, 149, 200), Color.rgb(65, 136, 187));
            Drawable closedDrawable = PercentageView.getGradientDrawable(Color.rgb(209, 226, 238), Color.rgb(208, 223, 236));
            String blue = PercentageView.getPercentageViewAsBase64(getContext(), blueWidth, PERCENTAGE_VIEW_HEIGHT, openDrawable, closedDrawable, 0, blueOpenPercent, "");
            template.assign("blueSlopes", intMetersToString(blueSlopes));
            template.assign("blueSlopesBase64", blue);
            template.assign("blueWidth", Integer.toString(blueWidth));
            template.assign("blueSlopesOpen", Integer.toString(blueOpenPercent).concat(" % ").concat(getString(R.string.offen)));
            // The block is parsed only when this difficulty has length, so resorts without blue
            // slopes show no blue row; red and black below follow the same pattern with their own
            // colours.
            template.parse("blueSlopes");
        }

        final int redSlopes = resort.getGeneral().getRedSlopesTotal();
        if (redSlopes > 0) {
            int redTotalPercent = (int) (redSlopes / (totalSlopes / 100d));
            int redOpenPercent = (int) (resort.getGeneral().getRedSlopesOpen() / (redSlopes / 100d));
            int redWidth = PERCENTAGE_VIEW_WIDTH * redTotalPercent / 100;
            Drawable openDrawable = PercentageView.getGradientDrawable(Color.rgb(252, 21, 21), Color.rgb(202, 27, 26));
            Drawable closedDrawable = PercentageView.getGradientDrawable(Color.rgb(240, 197, 202), Color.rgb(223, 200, 204));
            String red = PercentageView.getPercentageViewAsBase64(getContext(), redWidth, PERCENTAGE_VIEW_HEIGHT, openDrawable, closedDrawable, 0, redOpenPercent, "");
            template.assign("redSlopes", intMetersToString(redSlopes));
            template.assign("redSlopesBase64", red);
            template.assign("redWidth", Integer.toString(redWidth));
            template.assign("redSlopesOpen", Integer.toString(redOpenPercent).concat(" % ").concat(getString(R.string.offen)));
            template.parse("redSlopes");
        }

        final int blackSlopes = resort.getGeneral().getBlackSlopesTotal();
        if (blackSlopes > 0) {
            int blackTotalPercent = (int) (blackSlopes / (totalSlopes / 100d));
            int blackOpenPercent = (int) (resort.getGeneral().getBlackSlopesOpen() / (blackSlopes / 100d));
            int blackWidth = PERCENTAGE_VIEW_WIDTH * blackTotalPercent / 100;
            Drawable openDrawable = PercentageView.getGradientDrawable(Color.rgb(177, 177, 177), Color.rgb(25, 25, 25));
            Drawable closedDrawable = PercentageView.getGradientDrawable(Color.rgb(200, 206, 208), Color.rgb(208, 211, 214));
            String black = PercentageView.getPercentageViewAsBase64(getContext(), blackWidth, PERCENTAGE_VIEW_HEIGHT, openDrawable, closedDrawable, 0, blackOpenPercent, "");
            template.assign("blackSlopes", intMetersToString(blackSlopes));
            template.assign("blackSlopesBase64", black);
            template.assign("blackWidth", Integer.toString(blackWidth));
            template.assign("blackSlopesOpen", Integer.toString(blackOpenPercent).concat(" % ").concat(getString(R.string.offen)));
            template.parse("blackSlopes");
        }

        // The total bar always uses the full width, and its open percentage comes from the resort
        // itself rather than from the per-difficulty figures above.
        if (totalSlopes > 0) {
            int totalWidth = PERCENTAGE_VIEW_WIDTH;
            int totalOpenPercent = resort.getOpenedSlopesPercentage();
            Drawable openDrawable = PercentageView.getGradientDrawable(Color.rgb(177, 177, 177), Color.rgb(25, 25, 25));
            Drawable closedDrawable = PercentageView.getGradientDrawable(Color.rgb(209, 226, 238), Color.rgb(208, 223, 236));
            String total = PercentageView.getPercentageViewAsBase64(getContext(), totalWidth, PERCENTAGE_VIEW_HEIGHT, openDrawable, closedDrawable, 0, totalOpenPercent, "");
            template.assign("totalSlopes", intMetersToString(totalSlopes));
            template.assign("totalSlopesBase64", total);
            template.assign("totalSlopesOpen", Integer.toString(totalOpenPercent).concat(" % ").concat(getString(R.string.offen)));
            template.parse("totalSlopes");
        }
    }

    private void assignAltitude(Template template, Skiresort resort) {
        int base = 0;
        int top = 0;
        if (resort != null) {
            base = resort.getAltitudeBase();
            top = resort.getAltitudeTop();
        }

        // Zero counts as "no value", so a null resort or an altitude of 0 shows the "no
        // information" text instead of "0 m"; both variables are always assigned.
        if (base != 0) {
            template.assign("AltitudeBase", base + " m");
        } else {
            template.assign("AltitudeBase", getString(R.string.Keine_Angabe));
        }

        if (top != 0) {
            template.assign("AltitudeTop", top + " m");
        } else {
            template.assign("AltitudeTop", getString(R.string.Keine_Angabe));
        }
    }

    private void assignLifts(Template template, Skiresort resort) {
        if (resort == null || resort.getGeneral() == null) {
            return;
        }

        // With the general data present, the lifts block is always parsed, even when the count is
        // zero.
        final int count = resort.getGeneral().getLiftsTotal();
        final int openPercent = resort.getOpenedLiftsPercentage();
        // Only exactly one lift takes the singular word; 0 or 2 and more use the plural.
        if (count == 1) {
            template.assign("LiftsCount", count + " " + getString(R.string.Lift));
        } else {
            template.assign("LiftsCount", count + " " + getString(R.string.Lifte));
        }
        template.assign("LiftsOpen", openPercent + " % " + getString(R.string.offen));

        Drawable openDrawable = PercentageView.getGradientDrawable(Color.rgb(245, 202, 102), Color.rgb(232, 130, 0));
        Drawable closedDrawable = PercentageView.getGradientDrawable(Color.rgb(243, 236, 199), Color.rgb(238, 223, 197));
        String lifts = PercentageView.getPercentageViewAsBase64(getContext(), PERCENTAGE_VIEW_WIDTH, PERCENTAGE_VIEW_HEIGHT, openDrawable, closedDrawable, 0, openPercent, "");
        template.assign("LiftsBase64", lifts);
        template.parse("lifts");
    }

    private void assignDetailedLifts(Template template, Skiresort resort) {
        // With no lifts, the detail block is not parsed and its content variable is never
        // assigned.
        if (resort == null || resort.getLiftCount() <= 0) {
            return;
        }

        String lifts = "";
        // Rows from every lift are joined into one HTML string that fills a single template
        // variable.
        for (int i = 0; i < resort.getLiftCount(); i++) {
            Skiresort.Lift current = resort.getLift(i);
            lifts += createLiftContent(current);
        }

        template.assign("detailedLiftsContent", lifts);
        template.parse("detailedLifts");
    }

    private void assignDetailedSlopes(Template template, Skiresort resort) {
        if (resort == null || resort.getSlopeCount() <= 0) {
            return;
        }

        String slopes = "";
        for (int i = 0; i < resort.getSlopeCount(); i++) {
            Skiresort.Slope current = resort.getSlope(i);
            slopes += createSlopeContent(current);
        }

        template.assign("detailedSlopesContent", slopes);
        template.parse("detailedSlopes");
    }

    /**
     * Each lift becomes a title row followed by its detail rows; description, timetable and
     * duration rows are left out when their text is empty, while length and type rows are always
     * added.
     */
    private String createLiftContent(Skiresort.Lift lift) {
        String result = createTitleRow(lift.getName(), lift.isOpened());

        if (!lift.getDescription().equals("")) {
            result += createDescriptionRow(lift.getDescription());
        }
        result += createTableRow(getString(R.string.Laenge), intMetersToString(lift.getLength()));
        result += createTableRow(getString(R.string.Art), lift.getCategoryName());

        Skiresort.Lift.Operations operations = lift.getOperations();
        if (!operations.getFirstAscent().equals("")) {
            result += createTableRow(getString(R.string.Erste_Fahrt), operations.getFirstAscent() + " " + getString(R.string.Uhr));
        }
        if (!operations.getLastAscent().equals("")) {
            result += createTableRow(getString(R.string.Letzte_Fahrt), operations.getLastAscent() + " " + getString(R.string.Uhr));
        }
        // The last descent gets its own row only when it differs from the last ascent; with equal
        // times, the ascent row already shows that time.
        if (!operations.getLastDescent().equals("") && !operations.getLastDescent().equals(operations.getLastAscent())) {
            result += createTableRow(getString(R.string.Letzte_Talfahrt), operations.getLastDescent() + " " + getString(R.string.Uhr));
        }
        if (!operations.getDuration().equals("")) {
            result += createTableRow(getString(R.string.Fahrtdauer), operations.getDuration());
        }

        return result;
    }

    private String createSlopeContent(Skiresort.Slope slope) {
        String result = createTitleRow(slope.getName(), slope.isOpened());

        if (!slope.getDescription().equals("")) {
            result += createDescriptionRow(slope.getDescription());
        }
        result += createTableRow(getString(R.string.Laenge), intMetersToString(slope.getLength()));
        if (!slope.getDifficulty().equals("")) {
            result += createTableRow(getString(R.string.Schwierigkeit), slope.getDifficulty());
        }

        // Equipment flags are joined into one row with ", " between them; floodlight and time
        // measurement alone, for example, give those two strings with one separator between them.
        if (slope.hasFloodlight() || slope.hasSnowgun() || slope.hasTimeMeasurement()) {
            String extra = "";
            if (slope.hasFloodlight()) {
                extra += getString(R.string.Flutlicht);
            }
            if (slope.hasSnowgun()) {
                if (!extra.equals("")) {
                    extra += ", ";
                }
                extra += getString(R.string.Beschneiung);
            }
            if (slope.hasTimeMeasurement()) {
                if (!extra.equals("")) {
                    extra += ", ";
                }
                extra += getString(R.string.Zeitmessung);
            }
            result += createTableRow(getString(R.string.Ausstattung), extra);
        }

        return result;
    }

    /**
     * Only the title is HTML-encoded; the open or closed label comes from string resources and is
     * inserted as is.
     */
    private String createTitleRow(String title, boolean opened) {
        return "<tr><td colspan=\"3\">" + TextUtils.htmlEncode(title) + " - " + (opened ? getString(R.string.Offen) : getString(R.string.Geschlossen)) + "</td></tr>";
    }

    private String createDescriptionRow(String description) {
        return "<tr><td width=\"40px\">&nbsp;</td><td colspan=\"2\" style=\"color: #666666;\">" + TextUtils.htmlEncode(description) + "</td></tr>";
    }

    /**
     * The entry is HTML-encoded, but the caption is not, because every caller passes a string
     * resource.
     */
    private String createTableRow(String caption, String entry) {
        return "<tr><td width=\"40px\">&nbsp;</td><td>" + caption + "</td><td style=\"color: #666666;\">" + TextUtils.htmlEncode(entry) + "</td></tr>";
    }

    /**
     * Below 1000 the value is shown whole in metres, so 850 gives "850 m"; from 1000 on it becomes
     * kilometres with at most one decimal in the default locale, so 1500 gives "1.5 km" (or "1,5
     * km"), and 2000 gives "2 km" because the minimum fraction digits is 0.
     */
    private static String intMetersToString(int value) {
        if (value < 1000) {
            return Integer.toString(value).concat(" m");
        } else {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(1);

            double km = value / 1000d;
            return nf.format(km).concat(" km");
        }
    }
}
