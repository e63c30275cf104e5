/*
 * Serves as the base fragment for editing route options (speed, cost factor, round tour) directly
 * on the shared RoutingContainer. newInstance picks a subclass by menu layout type, and subclasses
 * redraw through updateUI. Every change, including clear, sets a flag that shouldClearResults
 * reports, so callers can discard routes computed with the old options.
 */
package de.mirorix.routing;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.application.MenuLayoutType;
import de.mirorix.objects.RoutingContainer;

public abstract class TourPlanningWayOptionsFragmentBase extends SherlockFragment
{
	protected RoutingContainer mRoutingContainer;
	private boolean mClearResults;
	
	public static TourPlanningWayOptionsFragmentBase newInstance()
	{
	    MenuLayoutType layoutType = MenuLayoutType.getMenuLayoutType();
	    TourPlanningWayOptionsFragmentBase instance;

	    switch (layoutType)
        {
        case ICONGRIDADAC:
            instance = new ADACTourPlanningWayOptionsFragment();    
            break;

        default:
            instance = new DefaultTourPlanningWayOptionsFragment();    
            break;
        }

	    return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mRoutingContainer = RoutingContainer.instance();
		
		// Speed 0 counts as unset and is filled from the selected network, e.g. 20 for Racingbike.
		if(mRoutingContainer.getSpeed() == 0){
			mRoutingContainer.setSpeed(Routing.getSelectedRoutingNetwork().getSpeed());
		}
		
		// Each new fragment starts with no pending changes, whatever an earlier one recorded.
		mClearResults = false;
	}
	
	// abstract methods

    public abstract void updateUI();
	
	// final methods
	
    protected final void setSpeed(int speed)
    {
        mRoutingContainer.setSpeed(speed);
        mClearResults = true;

        updateUI();
    }
    
    protected final void setCostF(int costF)
    {
        mRoutingContainer.setCostf(costF);
        mClearResults = true;

        updateUI();
    }
    
    protected final void setRoundTour(boolean roundTour)
    {
        mRoutingContainer.setRoundTour(roundTour);
        mClearResults = true;

        updateUI();
    }

    /**
     * Resets to the network's default speed, cost factor 0 and no round tour; even when nothing
     * changed, results are marked stale.
     */
    public final void clear()
    {
        mRoutingContainer.setSpeed(Routing.getSelectedRoutingNetwork().getSpeed());
        mRoutingContainer.setCostf(0);
        mRoutingContainer.setRoundTour(false);
        mClearResults = true;

        updateUI();
    }
    
    /**
     * Only reports the flag; discarding results is up to the caller.
     */
    public boolean shouldClearResults()
    {
        return mClearResults;
    }
}
