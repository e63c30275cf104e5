package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.AToBActivity;
import de.mirorix.activities.SubmenuNavigationActivity;
import de.mirorix.routing.RoutingNetwork;

import java.util.List;

/** Handles navigation links for the A-to-B route planner. */
public class AToBUri extends NavigationUri {
  
  /**
   * Constructor.
   */
  public AToBUri() {
    super("menu://tourPlannerAToB");
  }
  
  /**
   * Constructor.
   *
   * @param networkName the routing network config name.
   */
  public AToBUri(String networkName) {
    super("menu://tourPlannerAToB/" + networkName);
  }
  
  @Override
  public Intent createIntent(final Context contextFrom, final String headerText,
      final String uri) {
    Intent intent = null;
    
    // With the bare scheme the network is picked from settings; any longer uri carries the network
    // config name after the slash.
    if (uri.equals("menu://tourPlannerAToB")) {
      // Get all networks from settings that are selected for A-to-B route planner
      List<RoutingNetwork> selectedRoutingNetworks = RoutingNetwork.getSelectedNetworks();
      // With no selected network neither branch runs and null is returned, so callers must cope
      // with a null intent.
      if (selectedRoutingNetworks.size() > 1) {
        // Build submenu for choosing routing network
        intent = new Intent(contextFrom, SubmenuNavigationActivity.class);
        intent.putExtra("headerText", headerText);
        // Each submenu entry links back here with the network name appended, so a choice lands in
        // the else branch below.
        intent.putExtra("navigationMenu", createNetworkSelectionMenu(headerText,
            selectedRoutingNetworks));
      } else if (selectedRoutingNetworks.size() == 1) {
        // Open the A-to-B route planner for the selected routing network.
        intent = new Intent(contextFrom, AToBActivity.class);
        intent
            .putExtra("a_to_b_routingnetwork", selectedRoutingNetworks.get(0).getConfigName());
      }
    } else {
      String networkName = uri.replace("menu://tourPlannerAToB/", "");
      // Open the A-to-B route planner for the configured routing network.
      intent = new Intent(contextFrom, AToBActivity.class);
      intent.putExtra("a_to_b_routingnetwork", networkName);
    }
    return intent;
  }
  
  public static NavigationItem createNetworkSelectionMenu(final String title,
      final List<RoutingNetwork> selectedRoutingNetworks) {
    final NavigationItem menuSelectNetwork = new NavigationItem(title, "submenu://"
        + selectedRoutingNetworks.size(), null);
    for (final RoutingNetwork routingNetwork : selectedRoutingNetworks) {
      final NavigationItem menuRoutingNetwork = new NavigationItem(routingNetwork.getHint(),
          "menu://tourPlannerAToB/" + routingNetwork.getConfigName(),
          routingNetwork.getWhiteIconResourceId());
      menuSelectNetwork.addNavigationItem(menuRoutingNetwork);
    }
    return menuSelectNetwork;
  }
}
