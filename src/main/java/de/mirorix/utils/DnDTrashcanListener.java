package de.mirorix.utils;

import android.graphics.Color;
import android.view.View;

import de.mirorix.views.DnDListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link DnDListView.DragPixelListener}. In addition to the {@link DnDListView.DragPixelListener}
 * interface, you may set a <b>trashCanLayout</b>. This layout will be shown, when a dragging is in progress, so you can
 * actively move items to the trashcan or move them to other positions.
 */
public class DnDTrashcanListener implements DnDListView.DragPixelListener
{
    /** Layout to show, when dragging is in progress. */
    private View mTrashCanLayout;
    private int[] mViewLocation;
    private List<DnDListItemMoveListener> mListeners;

    public DnDTrashcanListener(View trashCanLayout)
    {
        mTrashCanLayout = trashCanLayout;
        mViewLocation = new int[2];
        mListeners = new ArrayList<DnDTrashcanListener.DnDListItemMoveListener>();
    }

    public void addDnDListItemMoveListener(DnDListItemMoveListener oListener)
    {
        if (!mListeners.contains(oListener))
        {
            mListeners.add(oListener);
        }
    }
    
    public void removeDnDListItemMoveListener(DnDListItemMoveListener oListener)
    {
    	mListeners.remove(oListener);
    }

    @Override
    public void startDragging(int itemPosition, int x, int y, int rawX, int rawY)
    {
        mTrashCanLayout.setVisibility(View.VISIBLE);
        // The trashcan position is captured only when dragging starts; later moves of the layout
        // are not seen.
        mTrashCanLayout.getLocationOnScreen(mViewLocation);
    }

    @Override
    public void drag(int x, int y, int rawX, int rawY)
    {
        Log.e(getClass(), "vx=" + mViewLocation[0] + " vy=" + mViewLocation[1]);
        Log.e(getClass(), "X=" + rawX + " Y=" + rawY);

        // Check if we have to highlight the trashcan layout
        if (rawY < mViewLocation[1] || rawY > (mViewLocation[1] + mTrashCanLayout.getHeight()))
        {
            mTrashCanLayout.setBackgroundColor(Color.argb(170, 170, 170, 170));
        }
        else
        {
            mTrashCanLayout.setBackgroundColor(Color.argb(200, 255, 50, 50));
        }
    }

    @Override
    public void stopDragging(int itemPositionFrom, int itemPositionTo, int x, int y, int rawX, int rawY)
    {
        mTrashCanLayout.setVisibility(View.INVISIBLE);
        // check for trashcan or swapping entries
        if (rawY < mViewLocation[1] || rawY > (mViewLocation[1] + mTrashCanLayout.getHeight()))
        {
        	// -1 means no target position, so nothing is moved.
        	if (itemPositionTo != -1)
            {
        		for (DnDListItemMoveListener oListener : mListeners)
                {
                	// Null listeners are skipped, though add only rejects duplicates, not null.
                	if(oListener != null)
                	{
                		oListener.onItemMoved(itemPositionFrom, itemPositionTo);
                	}
                }
            }
        }
        else
        {
            for (DnDListItemMoveListener oListener : mListeners)
            {
            	if (oListener != null)
            	{
                	oListener.onItemRemoved(itemPositionFrom);
                }
            }
        }
    }

    public interface DnDListItemMoveListener
    {
        void onItemMoved(int itemPositionFrom, int itemPositionTo);
        void onItemRemoved(int itemPositionFrom);
    }
}
