/*
 * Holds only the key of a risk potential, which Mountaineering exposes as the risk number.
 */
package de.mirorix.objects;

public class RiskPotential {

	String key;
	
	public String getKey() {
		return key;
		
	}
}
