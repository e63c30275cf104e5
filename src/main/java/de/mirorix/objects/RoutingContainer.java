package de.mirorix.objects;

import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.routing.RoutingResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds the stops of one route plan: routingItems keeps the standard stops, oepnvRoutingItems
 * keeps every entry in display order including public transport legs, and routingResults holds the
 * computed leg between neighbouring standard stops.
 */
public class RoutingContainer {
    private static RoutingContainer unique = null;

    private String objectId;
    private String title;
    /**
     * A leg between standard stops i and i + 1 is stored under the odd key 2i + 1, so stops 0-1
     * use key 1 and stops 2-3 use key 5; key -1 holds the closing leg of a round tour.
     */
    private TreeMap<Integer, RoutingResult> routingResults = new TreeMap<>();
    private Vector<RoutingAddress> routingItems = new Vector<>();
    private Vector<RoutingAddress> oepnvRoutingItems = new Vector<>();
    private TreeMap<Integer, ArrayList<Boolean>> options = new TreeMap<>();

    private int speed, costf;
    private boolean roundTour;

    public RoutingContainer() {
        speed = 0;
        costf = 0;
        roundTour = false;
    }

    /**
     * Lazily creates the shared container; after clear() sets unique to null, the next call builds
     * a fresh, empty one.
     */
    public static RoutingContainer instance() {
        if (unique == null) {
            unique = new RoutingContainer();
        }
        return unique;
    }

    /**
     * Replaces the shared container outright, so callers holding the previous instance keep
     * working on an object no longer returned by instance().
     */
    public static RoutingContainer initInstance(RoutingContainer container) {
        unique = container;
        return unique;
    }

    public void clear() {
        routingResults.clear();
        routingItems.clear();
        oepnvRoutingItems.clear();
        options.clear();
        // Dropping the shared reference makes the next instance() call start empty, while this
        // object stays usable by anyone still holding it.
        unique = null;
        OAApiV1.instance(MyApplication.getAppContext()).removeDetailedGsonFromInternalStorage("temp");
    }

    public void clearResults() {
        routingResults.clear();
    }

    public void putResult(int key, RoutingResult routingResult) {
        routingResults.put(key, routingResult);
    }

    public TreeMap<Integer, RoutingResult> getRoutingResults() {
        return routingResults;
    }

    /**
     * Request the RoutingResult of the Route between two Items
     *
     * @param key the key of the two Items ([ key: key + key + 1 ])
     * @return the routingResult of the route between the two items
     */
    public RoutingResult getResult(int key) {
        return routingResults.get(key);
    }

    public RoutingResult removeResult(int key) {
        return routingResults.remove(key);
    }

    public int getResultSize() {
        return routingResults.size();
    }

    public Collection<RoutingResult> getResultValues() {
        return routingResults.values();
    }

    public void putOption(int key, ArrayList<Boolean> value) {
        options.put(key, value);
    }

    /**
     * Request the OepnvRouting Settings of the Route between two Items
     *
     * @param key the key of the two Items
     * @return the routingSettings selected for the route between the two items
     */
    public ArrayList<Boolean> getOption(int key) {
        return options.get(key);
    }

    public ArrayList<Boolean> removeOption(int key) {
        return options.remove(key);
    }

    public void clearOptions() {
        options.clear();
    }

    /**
     * Adds an Item at the end of the List
     *
     * @param item the AdressItem
     */
    public void addItem(RoutingAddress item) {
        // A null item or a public transport leg goes only into the display list, so routingItems
        // holds just non-null standard stops.
        if (item != null && !item.isOepnvRouting()) {
            routingItems.add(item);
        }
        oepnvRoutingItems.add(item);
    }

    /**
     * Adds an Item at a specific position of the List
     *
     * @param position the position as Integer
     * @param item     the AddressItem
     */
    public void addItem(int position, RoutingAddress item) {
        // Map: position zu positionOfStandardItem
        int pos = getDifferentOepnvPosition(position);

        // Remove Results for the "old" routes
        routingResults.remove(pos - 1 + pos);

        // Re-Route the ResultList
        for (int i = routingItems.size() - 1; i >= pos; i--) {
            // Each leg behind the insert point moves up one slot: key 2i + 1 becomes 2(i + 1) + 1,
            // e.g. key 3 moves to key 5 when i is 1.
            if (i + 1 < routingItems.size()) {
                // Entries are moved from the highest i downward, so each target key has already
                // been moved away.
                RoutingResult rResult = routingResults.remove(i + i + 1);
                routingResults.put(i + 1 + i + 2, rResult);
            }
        }

        if (item != null && !item.isOepnvRouting()) {
            routingItems.add(pos, item);
        }

        // Item in OepnvITems at positon einfuegen
        oepnvRoutingItems.add(position, item);
    }

    public void setItem(int position, RoutingAddress item) {
        // Remove Results for the "old" routes
        routingResults.remove(position - 1 + position);
        routingResults.remove(position + position + 1);

        // Item in StandardItems ersetzen
        routingItems.set(position, item);

        // Item in OEPNV Items ersetzen
        int pos = getDifferentPositonOfOepnv(position);
        oepnvRoutingItems.set(pos, item);
    }

    public RoutingAddress removeItem(int position) {
        // position is a display position; pos is the matching standard-stop index used for the
        // result keys.
        int pos = getDifferentOepnvPosition(position);

        // Remove Results for the "old" routes
        routingResults.remove(pos - 1 + pos);
        // Removes the legs before and after the stop, keys 2pos - 1 and 2pos + 1; for pos 0 the
        // first key is -1, which also clears the round-tour leg.
        routingResults.remove(pos + pos + 1);

        // Re-Route the ResultList
        for (int i = pos + 1; i < routingItems.size(); i++) {
            // Each later leg moves down one slot, from key 2i + 1 to key 2i - 1, so legs stay
            // keyed by their new stop pair.
            if (i + 1 < routingItems.size()) {
                RoutingResult rResult = routingResults.remove(i + i + 1);
                routingResults.put(i - 1 + i, rResult);
            }
        }

        // Remove Item from List (Standard Item)
        if (oepnvRoutingItems.get(position) != null && !oepnvRoutingItems.get(position).isOepnvRouting()) {
            routingItems.remove(pos);
        }

        // Remove Routing Settings
        options.remove(position);

        // Remove Item from OEPNV-Item List
        return oepnvRoutingItems.remove(position);
    }

    public RoutingAddress removeItemFromMap(int position) {
        // position is a standard-stop index here; pos is the display position of the same stop.
        int pos = getDifferentPositonOfOepnv(position);

        // Remove Results for the "old" routes
        routingResults.remove(position - 1 + position);
        routingResults.remove(position + position + 1);

        // Re-Route the ResultList
        for (int i = position + 1; i < routingItems.size(); i++) {
            if (i + 1 < routingItems.size()) {
                RoutingResult rResult = routingResults.remove(i + i + 1);
                routingResults.put(i - 1 + i, rResult);
            }
        }

        // Remove Routing Settings
        if (pos + 1 < oepnvRoutingItems.size() && oepnvRoutingItems.get(pos + 1) != null && oepnvRoutingItems.get(pos + 1).isOepnvRouting()) {
            oepnvRoutingItems.remove(pos + 1);
            options.remove(pos + 1);
        }
        // Remove Item from OEPNV-Item List
        if (pos < oepnvRoutingItems.size() && oepnvRoutingItems.get(pos) != null) {
            oepnvRoutingItems.remove(pos);
        }
        // After the stop is removed, pos - 1 is the entry just before it; a public transport leg
        // there is removed too.
        if (pos - 1 >= 0 && oepnvRoutingItems.get(pos - 1) != null && oepnvRoutingItems.get(pos - 1).isOepnvRouting()) {
            oepnvRoutingItems.remove(pos - 1);
            options.remove(pos - 1);
        }
        // Remove Item from List (Standard Item)
        if (position < routingItems.size()) {
            return routingItems.remove(position);
        } else {
            return null;
        }
    }

    public void removeOepnvItem(int position) {
        oepnvRoutingItems.remove(position);
    }

    public RoutingAddress getItem(int position) {
        return routingItems.get(position);
    }

    public RoutingAddress getOepnvItem(int position) {
        return oepnvRoutingItems.get(position);
    }

    public Vector<RoutingAddress> getItems() {
        return routingItems;
    }

    public Vector<RoutingAddress> getOepnvItems() {
        return oepnvRoutingItems;
    }

    public int getItemsSize() {
        return routingItems.size();
    }

    public int getOepnvItemsSize() {
        return oepnvRoutingItems.size();
    }

    /**
     * Checks the Result-List for missing Routing Results or routings that should be recalculated
     *
     * @return an ArrayList with missing routes at these entire positions (x, x + 1)
     */
    public ArrayList<Integer> checkResults() {
        ArrayList<Integer> missingRoutes = new ArrayList<>();

        for (int i = 0; i < routingItems.size(); i++) {
            // Stops at the last stop, which has no following stop to form a leg.
            if (i + 1 < routingItems.size()) {
                if (routingResults.get(i + i + 1) == null) {
                    missingRoutes.add(i + i + 1);
                }
            }
        }

        if (roundTour && routingResults.get(-1) == null) {
            missingRoutes.add(-1);
        }

        return missingRoutes;
    }

    /**
     * Returns, for each public transport leg, the standard-stop index it follows: a leg at display
     * index 2 with none before it gives 2 - 1 - 0 = 1.
     */
    public ArrayList<Integer> getPositionsOfOepnvItems() {
        ArrayList<Integer> positions = new ArrayList<>();
        int diff = 0;
        for (int i = 0; i < oepnvRoutingItems.size(); i++) {
            if (oepnvRoutingItems.get(i) != null && oepnvRoutingItems.get(i).isOepnvRouting()) {
                positions.add(i - 1 - diff);
                diff += 1;
            }
        }
        return positions;
    }

    /**
     * Display position to standard index: display 3 with one public transport leg before it gives
     * 2. Reads every entry before oepnvPosition, so it must not exceed the display list size.
     */
    public int getDifferentOepnvPosition(int oepnvPosition) {
        int diff = 0;
        for (int i = 0; i < oepnvPosition; i++) {
            if (oepnvRoutingItems.get(i) != null && oepnvRoutingItems.get(i).isOepnvRouting()) {
                diff += 1;
            }
        }
        return oepnvPosition - diff;
    }

    /**
     * Standard index to display position: each public transport leg following a stop before this
     * one shifts it by one. The list is ascending, so the loop breaks at the first leg that is not
     * before it.
     */
    public int getDifferentPositonOfOepnv(int position) {
        int diff = 0;
        ArrayList<Integer> positions = getPositionsOfOepnvItems();
        for (int i = 0; i < positions.size(); i++) {
            if (position > positions.get(i)) {
                diff += 1;
            } else {
                break;
            }
        }
        return position + diff;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public boolean isRoundTour() {
        return roundTour;
    }

    public void setRoundTour(boolean roundTour) {
        this.roundTour = roundTour;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCostf() {
        return costf;
    }

    public void setCostf(int costf) {
        this.costf = costf;
    }
}
