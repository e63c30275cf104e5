/*
 * Lets the user pick a leaf from a Property tree through a chain of list dialogs. Each dialog
 * lists the children of one node: choosing a node that has children opens a new dialog for it, and
 * choosing a leaf reports its id and text to the OnItemSelectedListener. mDialog tracks the dialog
 * currently shown.
 */
package de.mirorix.community;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.mirorix.views.NamedItemsView;

public class SelectPropertyDialog {
    private Context mContext;
    private int mTitleResId;
    private AlertDialog mDialog;
    private OnItemSelectedListener mListener;

    public SelectPropertyDialog(final Context context, final int titleResId) {
        mContext = context;
        mTitleResId = titleResId;
    }

    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        mListener = listener;
    }

	/**
	 * The root's children become the list items; a root without children shows a dialog with only
	 * the title.
	 */
	public void selectItem(final Property root) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
		.setTitle(mTitleResId)
		.setItems(root.getChildsAsArray(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
                // which is the tapped row index, and it equals the child index because
                // getChildsAsArray keeps child order.
                Property selectedItem = root.getChild(which);

                selectNamedItem(root, selectedItem);
			}
		});

        mDialog = builder.create();
        mDialog.show();
	}

    private void selectNamedItem(Property root, Property selectedItem) {
        // The current dialog is closed before the next one opens, so mDialog always refers to the
        // one on screen.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        // Descend into sub-properties until a leaf is chosen.
        if (selectedItem.getChildrenCount() > 0) {
            selectItem(selectedItem);
        }
        else if (mListener != null) {
            // Without a listener, a chosen leaf is not reported.
            mListener.onItemSelected(new NamedItemsView.NamedItem(selectedItem.getId(), selectedItem.getText()));
        }
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(final NamedItemsView.NamedItem item);
    }
}
