/*
 * A tree node with an id, display text and child nodes, used for lists of selectable values such
 * as sports. Helpers turn the children into dialog item labels and look up any node in the subtree
 * by id.
 */
package de.mirorix.community;

import de.mirorix.views.NamedItemsView;

import java.util.ArrayList;

public class Property {

	private int id;
	private String text;
	/**
	 * Child list, created empty by the constructor.
	 */
	private ArrayList<Property> property;
	
	public Property(int id, String text){
		this.id = id;
		this.text = text;
		property = new ArrayList<Property>();
	}
	
	public void addChild(Property p){
		property.add(p);
	}
	
	public String getText(){
		return text;
	}
	
	public int getId(){
		return id;
	}
	
	public int getChildrenCount(){
		return property != null ? property.size() : 0;
	}
	
	public Property getChild(int i){
		return property.get(i);
	}

    public ArrayList<Property> getChilds() {
        return property != null ? property : new ArrayList<Property>();
    }

    /**
     * Labels come in child order, so index i in the array matches getChild(i).
     */
    public CharSequence[] getChildsAsArray() {

        final CharSequence[] ret = new CharSequence[getChildrenCount()];

        for (int i = 0; i < getChildrenCount(); i++) {
            ret[i] = getChild(i).getText();
        }

        return ret;
    }

    /**
     * Returns null when no node in the subtree has the id or when the node found has null text.
     */
    public NamedItemsView.NamedItem getNamedItemById(final int id) {

        NamedItemsView.NamedItem ret;

        final Property p = getPropertyById(id);

        if (p != null && p.getText() != null) {
            ret = new NamedItemsView.NamedItem(p.getId(), p.getText());
        }
        else {
            ret = null;
        }

        return ret;
    }

    /**
     * Depth-first search that checks the node itself, then each child subtree in order, and
     * returns the first match. For root 1 with children 2 (which has child 5) and 3, a search for
     * 3 checks 1, 2, 5 and then 3.
     */
    private Property getPropertyById(final int id) {
        Property ret;

        if (getId() != id) {

            ret = null;

            for (int i = 0; i < getChildrenCount(); i++) {
                final Property p = getChild(i).getPropertyById(id);

                if (p != null) {
                    ret = p;
                    break;
                }
            }
        }
        else {
            ret = this;
        }

        return ret;
    }
}
