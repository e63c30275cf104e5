/*
 * Collects route details for a climbing tour. These include climbing, descent and approach lengths
 * as meter strings with int durations, inspection and first-ascent data, wall height, rope and
 * extender notes, belay equipment for stations and intermediate points, exposition and risk
 * potential. The belay flags are not set as whole objects; delegating setters write them onto two
 * BelayProperties instances built with the object. hasValues tells callers whether any route
 * detail was filled in at all.
 */
package de.mirorix.objects;

public class Mountaineering {

	private int climbingLengthDuration;
	private String climbingLengthMeter;
	private int descentDuration;
	private String descentMeter;
	private String dayOfInspection;
	private String firstAscent;
	private String creatorMaintainer;
	private int joinPointDuration;
	private String joinPointMeter;
	private String wallHeight;
	private String ropelength;
	private String longExtender;
	/**
	 * Both belay objects are created eagerly, so the delegating setters and hasValues can call
	 * into them without null checks. No setter replaces either object.
	 */
	private BelayProperties belayStationProperties = new BelayProperties();
    private BelayProperties intermediateBelayProperties = new BelayProperties();
	private Exposition exposition;
    private RiskPotential riskPotential;

	public void setWallHeight(String wallHeight) {
		this.wallHeight = wallHeight;
	}

	public String getWallHeight() {
		return wallHeight;
	}

	public void setJoinPointMeter(String value) {
		joinPointMeter = value;
	}

	public String getJoinPointMeter() {
		return joinPointMeter;
	}

	public void setJoinPointDuration(int value) {
		joinPointDuration = value;
	}

	public int getJoinPointDuration() {
		return joinPointDuration;
	}

	public void setClimbingLengthMeter(String value) {
		climbingLengthMeter = value;
	}

	public String getClimbingLengthMeter() {
		return climbingLengthMeter;
	}

	public void setClimbingLengthDuration(int value) {
		climbingLengthDuration = value;
	}

	public int getClimbingLengthDuration() {
		return climbingLengthDuration;
	}

	public void setDescentMeter(String value) {
		descentMeter = value;
	}

	public String getDescentMeter() {
		return descentMeter;
	}

	public void setDescentDuration(int value) {
		descentDuration = value;
	}

	public int getDescentDuration() {
		return descentDuration;
	}

	public void setDayOfInspection(String value) {
		dayOfInspection = value;
	}

	public String getDayOfInspection() {
		return dayOfInspection;
	}

	public void setFirstAscent(String value) {
		firstAscent = value;
	}

	public String getFirstAscent() {
		return firstAscent;
	}

	public void setCreatorMaintainer(String value) {
		creatorMaintainer = value;
	}

	public String getCreatorMaintainer() {
		return creatorMaintainer;
	}

	public void setRopelength(String value) {
		ropelength = value;
	}

	public String getRopelength() {
		return ropelength;
	}

	public void setLongExtender(String value) {
		longExtender = value;
	}

	public String getLongExtender() {
		return longExtender;
	}

	/**
	 * Each belay setter writes one flag on the station or the intermediate object. The station has
	 * no sporadic-bolt setter, while the intermediate object has one.
	 */
	public void setBelayStationDrillingBolt(boolean value) {
		this.belayStationProperties.setDrillingBolt(value);
	}

	public void setBelayStationMobileSafetyAgent(boolean value) {
        this.belayStationProperties.setMobileSafetyAgent(value);
    }

	public void setBelayStationNormalBolt(boolean value) {
        this.belayStationProperties.setNormalBolt(value);
    }

	public void setBelayStationRedirectionRoping(boolean value) {
		this.belayStationProperties.setRedirectionRoping(value);
	}

	public void setIntermediateBelayDrillingBolt(boolean value) {
		this.intermediateBelayProperties.setDrillingBolt(value);
	}

	public void setIntermediateBelayMobileSafetyAgent(boolean value) {
		this.intermediateBelayProperties.setMobileSafetyAgent(value);
	}

	public void setIntermediateBelayNormalBolt(boolean value) {
		this.intermediateBelayProperties.setNormalBolt(value);
	}

    public void setIntermediateBelaySporadicBolt(boolean value) {
        this.intermediateBelayProperties.setSporadicBolt(value);
    }

	public BelayProperties getBelayStationProperties() {
		return belayStationProperties;
	}

	public BelayProperties getIntermediateBelayProperties() {
		return intermediateBelayProperties;
	}

	public void setExposition(Exposition value) {
		exposition = value;
	}

	public Exposition getExposition() {
		return exposition;
	}

	public void setRiskPotential(RiskPotential value) {
		riskPotential = value;
	}

	/**
	 * Exposes only the key of the risk potential, or null when none was set. hasValues reuses
	 * this, so a RiskPotential with a null key counts as absent.
	 */
	public String getRiskPotentialNumber() {
		return riskPotential != null ? riskPotential.getKey() : null;
	}

	/**
	 * Returns true if any field counts as set: a duration above zero, a non-null string (an empty
	 * string still counts), either belay object reporting a value, a non-null exposition, or a
	 * risk key. dayOfInspection is not among the checked fields, so an object with only that field
	 * set returns false. Example: all durations 0 and all strings null give false, while
	 * descentMeter "" alone gives true.
	 */
	public boolean hasValues() {
		return climbingLengthDuration > 0 || climbingLengthMeter != null || descentDuration > 0 || descentMeter != null || firstAscent != null || creatorMaintainer != null || joinPointDuration > 0 || joinPointMeter != null || wallHeight != null || ropelength != null || longExtender != null || belayStationProperties.hasValue() || intermediateBelayProperties.hasValue() || exposition != null || getRiskPotentialNumber() != null;
	}

}
