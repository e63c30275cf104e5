/*
 * Turns a list of named entries into one NavigationItem menu sized to the entry count, with one
 * child item per entry carrying its name and URL.
 */
package de.mirorix.objects;

import de.mirorix.navigation.NavigationItem;

import java.util.ArrayList;

public class DynamicMenu {

  /**
   * Must be non-null before getNavigationItem runs, because its size is read without a check.
   */
  private ArrayList<MenuEntry> children;
  
  public NavigationItem getNavigationItem() {
    NavigationItem dynamicMenu = NavigationItem.createMenu(children.size());
    for(int i=0; i<children.size(); i++) {
      MenuEntry entry = children.get(i);
      NavigationItem item = new NavigationItem(entry.getName(),entry.getUrl(),null);
      dynamicMenu.addNavigationItem(item);
    }
    return dynamicMenu;
  }
  
  public class MenuEntry {
    String name;
    String url;
    public String getName() {
      return name;
    }
    public String getUrl() {
      return url;
    }
    
  }
}
