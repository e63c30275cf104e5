/*
 * Groups miscellaneous content attributes: two Property lists, each wrapped in its own non-static
 * inner class, plus two free-text fields. Every field has a plain getter and setter with no
 * validation, so any of them may be null.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Misc {

	public class FamilyClassification {
		/**
		 * Both inner classes hold only this list. The getter returns the stored reference, so a
		 * caller that edits the list changes this object.
		 */
		private ArrayList<Property> property;

		public ArrayList<Property> getProperty() {
			return property;
		}
	}

	public class Infogramm {
		private ArrayList<Property> property;

		public ArrayList<Property> getProperty() {
			return property;
		}
	}

	private FamilyClassification familyClassification;
	private Infogramm infogramm;
	private String nordicText;
	private String skiText;

	public String getNordicText() {
		return nordicText;
	}

	public void setNordicText(String nordicText) {
		this.nordicText = nordicText;
	}

	public String getSkiText() {
		return skiText;
	}

	public void setSkiText(String skiText) {
		this.skiText = skiText;
	}

	public Infogramm getInfogramm() {
		return infogramm;
	}

	public void setInfogramm(Infogramm infogramm) {
		this.infogramm = infogramm;
	}

	public FamilyClassification getFamilyClassification() {
		return familyClassification;
	}

	public void setFamilyClassification(FamilyClassification familyClassification) {
		this.familyClassification = familyClassification;
	}

}
