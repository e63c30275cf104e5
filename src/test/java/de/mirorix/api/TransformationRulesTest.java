/*
 * Tests TransformationRules, a registry keyed by class that keeps one rule per class. Each rule
 * names the web type to parse and may be limited to identifier prefixes. InternalFSJsonProvider
 * consults these rules when loading, so only identifiers a rule accepts go through the web type's
 * transform; anything else is read as stored.
 */
package de.mirorix.api;

import static de.mirorix.api.ServedObjects.served;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import de.mirorix.objects.CatTree;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.objects.WebTopTipTree;
import de.mirorix.objects.WebTourOrPoi;
import de.mirorix.start.AppTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Which loads a data provider transforms from the web shape, and into what (the rules OAApiV2 registers). */
@RunWith(AppTestRunner.class)
public class TransformationRulesTest {

	@Test
	public void aRuleAppliesToItsClassAndItsIdentifierPrefixes() {
		TransformationRules rules = new TransformationRules();
		// Only identifiers starting with the TOPTIP identifier of TreeType pass this rule, so the
		// toptip tree below matches while the tour tree does not.
		rules.addRule(CatTree.class, new TransformationRules.TransformationRule<CatTree>(WebTopTipTree.class, false)
				.restrictToIdentifierPrefix(TreeType.TOPTIP.getIdentifier()));
		rules.addRule(TourOrPoi.class, new TransformationRules.TransformationRule<TourOrPoi>(WebTourOrPoi.class, true));

		assertTrue(rules.hasApplyingRule(CatTree.class, "toptiptree-full-de"));
		assertFalse(rules.hasApplyingRule(CatTree.class, "tourtree-full-de"));
		// unrestricted: every identifier
		assertTrue(rules.hasApplyingRule(TourOrPoi.class, "details-1101"));
		// A rule is found by the exact class it was added for. A rule for TourOrPoi gives
		// DetailedTourOrPoi no rule, even for an identifier the TourOrPoi rule would accept.
		assertFalse(rules.hasApplyingRule(DetailedTourOrPoi.class, "details-1101"));

		// prefixes add up; none given restores "every identifier"
		TransformationRules.TransformationRule<TourOrPoi> rule = new TransformationRules.TransformationRule<TourOrPoi>(WebTourOrPoi.class, true)
				.restrictToIdentifierPrefix("details-").restrictToIdentifierPrefix("oois-");
		assertTrue(rule.applies("oois-1101") && rule.applies("details-1101"));
		assertFalse(rule.applies("oids-de-801"));
		// Passing a null prefix array lifts the restriction, so the "oids-" identifier the two
		// prefixes rejected now applies.
		assertTrue(rule.restrictToIdentifierPrefix((String[]) null).applies("oids-de-801"));
	}

	@Test
	public void aNewRuleForAClassReplacesTheOldAndRemovingLeavesNone() {
		TransformationRules rules = new TransformationRules();
		rules.addRule(TourOrPoi.class, new TransformationRules.TransformationRule<TourOrPoi>(WebTourOrPoi.class, true).restrictToIdentifierPrefix("details-"));
		TransformationRules.TransformationRule<TourOrPoi> newer = new TransformationRules.TransformationRule<TourOrPoi>(WebTourOrPoi.class, false);
		// The second addRule for the same class overwrites the first. getRule returns that very
		// instance, and its lack of a prefix now accepts identifiers the old rule refused.
		rules.addRule(TourOrPoi.class, newer);
		assertSame(newer, rules.getRule(TourOrPoi.class));
		assertTrue(rules.hasApplyingRule(TourOrPoi.class, "oids-de-801"));
		rules.removeRule(TourOrPoi.class);
		// Once the rule is removed nothing applies, not even an identifier the removed rule
		// accepted.
		assertFalse(rules.hasApplyingRule(TourOrPoi.class, "details-1101"));
	}

	@Test
	public void aProviderTransformsOnlyWhereARuleApplies() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		InternalFSJsonProvider provider = new InternalFSJsonProvider(context);
		// Rules act only while transformation is switched on on the provider.
		provider.setTransformationEnabled(true);
		provider.addTransformationRule(TourOrPoi.class,
				new TransformationRules.TransformationRule<TourOrPoi>(WebTourOrPoi.class, true).restrictToIdentifierPrefix("details-"));

		// an answer of the content API, wrapped as {"data": [ ... ]}
		try (FileOutputStream out = context.openFileOutput("details-1101", Context.MODE_PRIVATE)) {
			// The file is named exactly as the identifier that is loaded, and it holds the raw web
			// shape wrapped in a data array. Only a transform can turn this into a TourOrPoi whose
			// flat getters return the values below.
			out.write(("{\"data\":[{\"id\":\"1101\",\"frontendtype\":\"tour\",\"title\":\"Von der Hungerburg zur Arzler Alm\","
					+ "\"startingPoint\":{\"lat\":47.2866,\"lon\":11.3986},\"regions\":{\"region\":[{\"id\":\"1022201\"},{\"id\":\"1022203\"}]},"
					+ "\"meta\":{\"source\":{\"id\":\"77\"}}}]}").getBytes(StandardCharsets.UTF_8));
		}
		TourOrPoi transformed = provider.loadObject("details-1101", TourOrPoi.class);
		// The source id, the region id list and the latitude come from meta.source.id,
		// regions.region[].id and startingPoint.lat. This shows the object was transformed, not
		// read as it is.
		assertEquals("77", transformed.getSourceId());
		assertEquals(Arrays.asList("1022201", "1022203"), transformed.getRegions());
		assertEquals(47.2866, transformed.getLatitude(), 1e-9);

		// an object the app cached itself is read as it is
		provider.storeObject("cached-1102", served("tour", "1102", "Zirbenweg am Patscherkofel", "", "78", "1022201"));
		TourOrPoi cached = provider.loadObject("cached-1102", TourOrPoi.class);
		assertEquals("1102", cached.getId());
		assertEquals("78", cached.getSourceId());
	}
}
