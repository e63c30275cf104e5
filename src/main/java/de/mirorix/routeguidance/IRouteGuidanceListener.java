/*
 * Callbacks through which guidance logic hands the view map overlays to draw. They also pass the
 * current and next direction with their distances, warnings, summary state and a progress flag.
 */
package de.mirorix.routeguidance;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;

public interface IRouteGuidanceListener {
    public boolean mapAvailable();
    public void drawRoute(PolylineOptions route);
    public void drawBeeline(PolylineOptions beeline);
    public void drawLeg(PolylineOptions leg);
    public void drawCrossings(ArrayList<MarkerOptions> crossings);
    public void drawMyLocation(MarkerOptions markerOptions);
    public void applyDirection(Direction direction);
    public void applyDistance(UnitUtils.IValueWithUnit distance);
    public void applyNextDirection(Direction direction);
    public void applyNextDistance(UnitUtils.IValueWithUnit distance);
    public void applyLeavedRouteWarning(UnitUtils.IValueWithUnit warning);
    public void applyNoGpsWarning();
    public void applyGuidanceState(GuidanceState guidanceState);
    public void showProgress(boolean show);
}
