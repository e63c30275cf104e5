package de.mirorix.adapters;

import de.mirorix.application.MyApplication;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.List;

/**
 * List of Elements that belong to one section,
 * contains at least the dummy element for the section item view
 *
 */
public class SectionList {

	private final SectionType mSectionType;
	private final List<TourOrPoi> mElements;

	public SectionList(SectionType sectionType) {
		mSectionType = sectionType;
		mElements = new ArrayList<>();
		// add dummy element for section view
		mElements.add(createSection());
	}

	/**
	 * Returns true only when the section type accepts the object; otherwise the list is unchanged.
	 */
	public boolean add(TourOrPoi object) {

		boolean containsThis = false;
		if (mSectionType.contains(object)) {
			mElements.add(object);
			containsThis = true;
		}
		return containsThis;
	}

	public boolean hasElements() {
		// Greater than one because index 0 is always the section header placeholder.
		return mElements.size() > 1;
	}

	public List<TourOrPoi> getElements() {
		return mElements;
	}

	private TourOrPoi createSection() {

		TourOrPoi section = new TourOrPoi();
		// The header's id and title are both the localized section name, and its type marks it as
		// a header so SectionType.contains rejects it.
		String name = MyApplication.getAppContext().getString(mSectionType.getNameResId());
		section.setTitle(name);
		section.setId(name);
		section.setType(SectionType.SECTION_TYPE);
		return section;

	}
}
