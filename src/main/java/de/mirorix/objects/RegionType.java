/*
 * Lists the selectable region filters, each bound to a fixed id string returned by getId.
 * RegionAll carries a null id, so getId returns null for it.
 */
package de.mirorix.objects;

public enum RegionType {
	RegionAll(null),
	RegionGermany("1022089"),
	RegionAustria("1022094"),
	RegionSwitzerland("1037953"),
	RegionItaly("1009470"),
	RegionBelgium("1037035"),
	RegionFrance("1009601"),
	RegionIreland("1022091"),
	RegionCanada("1009186"),
	RegionLiechtenstein("1027473"),
	RegionLuxemburg("1019187"),
	RegionNewZealand("1037019"),
	RegionPortugal("1607060"),
	RegionSpain("1029134"),
	RegionCzechRepublic("1044125"),
	RegionHungary("1009922"),
	RegionUsa("1025843");
	
	private String id;
	
	RegionType(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
}
