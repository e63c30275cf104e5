/*
 * Serves as the base fragment for the tour planning screen, which shows the waypoints of the
 * shared RoutingContainer singleton in a drag-and-drop list. newInstance picks a subclass by menu
 * layout type; subclasses supply the list and trashcan view ids and updateUI. onCreate loads the
 * selectable networks and either installs an action bar network spinner (landscape, several
 * networks) or selects the only network at once. Each list edit follows the same order: change the
 * adapter or container, drop public transport entries when needed, notifyDataSetChanged, then
 * updateUI. Other actions start further activities or call the static Routing methods to calculate
 * or store the tour.
 */
package de.mirorix.routing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.activities.TourPlanningOptionsActivity;
import de.mirorix.activities.TourPlanningSubActivity;
import de.mirorix.activities.TourPlanningWayOptionsActivity;
import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.utils.DnDTrashcanListener;
import de.mirorix.views.DnDListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public abstract class TourPlanningFragmentBase extends SherlockFragment
{
    /**
     * Comes from RoutingNetwork.getSelectedNetworks, so it holds at least one network and is the
     * shared cached list.
     */
    protected List<RoutingNetwork> mAvailableNetworks;
    /**
     * Set to true only once the action bar spinner has been installed.
     */
    protected boolean              mHasActionBarNetworkSelection = false;
    protected DnDListAdapter       mListAdapter;

    public static TourPlanningFragmentBase newInstance()
    {
        MenuLayoutType layoutType = MenuLayoutType.getMenuLayoutType();
        TourPlanningFragmentBase instance;

        switch (layoutType)
        {
        // The ICONGRIDADAC layout gets its own subclass; every other layout type uses the default
        // one.
        case ICONGRIDADAC:
            instance = new ADACTourPlanningFragment();
            break;

        default:
            instance = new DefaultTourPlanningFragment();
            break;
        }

        return instance;
    }

    @Override
    public void onCreate(Bundle instanceState)
    {
        super.onCreate(instanceState);

        this.mAvailableNetworks = RoutingNetwork.getSelectedNetworks();
        this.mListAdapter       = new DnDListAdapter(this);

        // With several networks in portrait, nothing is selected here and the routing network
        // stays as it was.
        if (this.mAvailableNetworks.size() > 1)
        {
            // allow action bar selection of router network in landscape orientation

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                enableActionBarNetworkSelection();
            }
        }
        else
        {
            // we are done here --- only one router network

            networkSelected(this.mAvailableNetworks.get(0));
        }
    }

    /**
     * The spinner items are the networks' hints in list order, so a spinner position is also an
     * index into mAvailableNetworks.
     */
    private void enableActionBarNetworkSelection()
    {
        // Needs the fragment attached to a Sherlock activity with an action bar; in onCreate it
        // already is.
        final ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Build an adapter for the list navigation mode of the ActionBar.
        List<String> networks = new ArrayList<String>();

        for (RoutingNetwork n : this.mAvailableNetworks)
        {
            networks.add(n.getHint());
        }

        // The themed context makes the spinner text match the action bar's theme.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(actionBar.getThemedContext(), android.R.layout.simple_spinner_item, android.R.id.text1, networks);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener()
        {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId)
            {
                // Position maps straight back to the network because the adapter was filled in the
                // same order.
                networkSelected(TourPlanningFragmentBase.this.mAvailableNetworks.get(itemPosition));

                return true;
            }
        });
        
        // Shows the network Routing currently holds instead of defaulting to the first entry.
        actionBar.setSelectedNavigationItem(this.mAvailableNetworks.indexOf(Routing.getSelectedRoutingNetwork()));

        this.mHasActionBarNetworkSelection = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // set up ListView
        setUpListView(view);
    }

    /**
     * The list is rebuilt on every resume, so changes made while another screen was in front are
     * shown on return.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // reset contents
        resetItems();
    }

    // abstract methods

    public abstract void updateUI();

    /**
     * Id of the DnDListView looked up in setUpListView.
     */
    public abstract int getListViewId();

    /**
     * Id of the view that acts as the drag target for deleting items.
     */
    public abstract int getTrashcanViewId();

    private void setUpListView(View rootView)
    {
        DnDListView listView = (DnDListView) rootView.findViewById(getListViewId());
        
        // Cache colour hint 0 is transparent, so the list background shows while scrolling.
        listView.setCacheColorHint(0);
        listView.setDivider(null);
        listView.setAdapter(this.mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View childView, int position, long id)
            {
                showOptions(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Returning true consumes the long press, so no item click fires after it.
                showPreOptionsDialog(position);

                // override event.
                return true;
            }
        });

        // set up trashcan
        View trashCanView = rootView.findViewById(getTrashcanViewId());
        // The trashcan listener gets the drag positions from the list and reports a drop on the
        // trashcan as a removal and any other drop as a move.
        DnDTrashcanListener trashCanListener = new DnDTrashcanListener(trashCanView);

        // events
        trashCanListener.addDnDListItemMoveListener(new DnDTrashcanListener.DnDListItemMoveListener()
        {
            @Override
            public void onItemRemoved(int itemPosition)
            {
                deleteItem(itemPosition);
            }

            @Override
            public void onItemMoved(int fromPosition, int toPosition)
            {
                moveItem(fromPosition, toPosition);
            }
        });

        listView.setDragPixelListener(trashCanListener);
    }

    /**
     * Reloads the adapter's items, redraws the list, then lets the subclass refresh the rest of
     * the screen.
     */
    protected final void resetItems()
    {
        this.mListAdapter.resetItems();
        this.mListAdapter.notifyDataSetChanged();

        updateUI();
    }

    /**
     * Deleting any waypoint also drops all public transport entries before the list is redrawn.
     */
    protected final void deleteItem(int itemPosition)
    {
        this.mListAdapter.deleteItem(itemPosition);
        removeOepnvItems();
        this.mListAdapter.notifyDataSetChanged();

        updateUI();
    }

    protected final void moveItem(int fromPosition, int toPosition)
    {
        this.mListAdapter.moveItem(fromPosition, toPosition);

        // remove all oepv items if there was a change in the ordering of the list.
        if ((fromPosition - toPosition) != 0)
        {
            removeOepnvItems();
        }

        this.mListAdapter.notifyDataSetChanged();

        updateUI();
    }

    /**
     * Walks backwards so that deleting index i does not shift entries not yet checked: with
     * matches at 1 and 3, 3 goes first, then 1. Container indices are used as adapter indices, and
     * the options are cleared once per removed entry.
     */
    private void removeOepnvItems()
    {
        Vector<RoutingAddress> items = RoutingContainer.instance().getOepnvItems();

        for (int i = items.size() - 1; i >= 0; i--)
        {
            if (items.get(i) != null && items.get(i).isOepnvRouting())
            {
                this.mListAdapter.deleteItem(i);
                RoutingContainer.instance().clearOptions();
            }
        }
    }

    /**
     * The container's results are cleared because they were computed for the previous network,
     * then the UI is refreshed.
     */
    protected final void networkSelected(RoutingNetwork network)
    {
        Routing.setSelectedRoutingNetwork(network.getConfigName());

        RoutingContainer.instance().clearResults();

        updateUI();
    }

    protected final void save()
    {
        showSaveRouteDialog();
    }

    public final void showWayOptions()
    {
        Intent routingWayOptionsActivity = new Intent(getActivity(), TourPlanningWayOptionsActivity.class);

        startActivity(routingWayOptionsActivity);
    }

    /**
     * The new object id is the current time in milliseconds, so the next tour gets an id distinct
     * from the cleared one.
     */
    protected final void clear()
    {
        RoutingContainer.instance().clear();
        RoutingContainer.instance().setObjectId(Long.toString(System.currentTimeMillis()));

        resetItems();
    }

    protected final void calculateRoute()
    {
        // Calculation is delegated to Routing with the shared container; this fragment does not
        // update the list here.
        Routing.calculateRouting(getActivity(), RoutingContainer.instance());
    }

    public final void showMap()
    {
        Intent mapActivity = new Intent(getActivity(), GMapActivity.class);
        mapActivity.putExtra("ROUTING_MODE", true);
        mapActivity.putExtra("headerText", AppProperties.getTourPlanningTitle());

        startActivity(mapActivity);
    }

    public final void showDetails()
    {
        // The details screen opens only after storeAsRoutingTour has run this callback, so it sees
        // the stored tour.
        Runnable callback = new Runnable()
        {
            @Override
            public void run()
            {
                Intent detailsActivity = new Intent(getActivity(), DetailsTabActivity.class);

                // An untitled tour is opened as "temp"; a titled one by the container's object id.
                detailsActivity.putExtra("objectId", RoutingContainer.instance().getTitle() == null ? "temp" : RoutingContainer.instance().getObjectId());
                detailsActivity.putExtra("objectType", DetailedTourOrPoiType.routingTour.name());
                detailsActivity.putExtra("fromTourPlanning", true);

                startActivity(detailsActivity);
            }
        };

        Routing.storeAsRoutingTour(getActivity(), RoutingContainer.instance(), callback);
    }
    
    public final void showOepnvOptions(int position)
    {
        Intent optionsActivity = new Intent(getActivity(), TourPlanningOptionsActivity.class);
        optionsActivity.putExtra("position", position);

        startActivity(optionsActivity);        
    }

    protected final void showOptions(int position)
    {
        Intent optionsActivity = new Intent(getActivity(), TourPlanningSubActivity.class);
        optionsActivity.putExtra("ROUTING_LISTPOSITION", position);

        startActivity(optionsActivity);
    }

    /**
     * Menu order matters: item 0 edits, item 1 deletes.
     */
    protected final void showPreOptionsDialog(final int position)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.Optionen))
               .setItems(new CharSequence[] {
                             getString(R.string.Bearbeiten),
                             getString(R.string.Loeschen)
               }, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                if (item == 0)
                {
                    showOptions(position);
                }
                else if (item == 1)
                {
                    deleteItem(position);
                }
            }
        });

        builder.show();
    }

    /**
     * Enabling inserts a public transport marker right after the waypoint, e.g. position 2 puts it
     * at 3. Disabling removes it and one result, refreshes the list, and only then removes the
     * stored option for that position.
     */
    public final void setOepnvEnabled(boolean enabled, int position)
    {
        if (enabled)
        {
            RoutingAddress oepnvItem = new RoutingAddress(Locale.getDefault());

            oepnvItem.setOepnvRouting(true);

            RoutingContainer.instance().addItem(position + 1, oepnvItem);
            resetItems();
        }
        else
        {
            RoutingContainer.instance().removeOepnvItem(position);

            int differentOpnvPosition = RoutingContainer.instance().getDifferentOepnvPosition(position - 1);

            // The result index is twice the position returned by getDifferentOepnvPosition plus
            // one: a returned 2 removes result 5.
            RoutingContainer.instance().removeResult(differentOpnvPosition + differentOpnvPosition + 1);

            resetItems();

            RoutingContainer.instance().removeOption(position);
        }
    }

    private void showSaveRouteDialog()
    {
        // dialog is based on {@link Activity}'s context.

        final Dialog dialog = new Dialog(getActivity());
        dialog.setTitle(getString(R.string.Tourname));
        dialog.setContentView(R.layout.routing_save_dialog);

        final EditText editText = (EditText)dialog.findViewById(R.id.routing_save_dialog_edittext);

        // inject title
        if (RoutingContainer.instance().getTitle() != null)
        {
            // An existing title is prefilled so saving again keeps it unless edited.
            editText.setText(RoutingContainer.instance().getTitle());
        }

        // set up cancel button

        Button buttonCancel = (Button)dialog.findViewById(R.id.routing_save_dialog_btn_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        // set up save button

        Button buttonSave = (Button)dialog.findViewById(R.id.routing_save_dialog_btn_save);
        buttonSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty title shows a toast and leaves the dialog open; nothing is stored.
                if (editText.length() == 0)
                {
                    Toast.makeText(getActivity(), R.string.Bitte_geben_Sie_einen_Titel_ein_, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // accept input
                    RoutingContainer.instance().setTitle(editText.getText().toString());
                    // store routing
                    Routing.storeAsRoutingTour(getActivity(), RoutingContainer.instance());

                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }
}
